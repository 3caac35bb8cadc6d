package com.adobe.csi.core.model;

import java.util.Set;
import java.util.TreeSet;

/**
 * <p>
 * The immutable class {@code ExtensionDispatchInfo} enables to build a model representing an indexing configiration
 *    in order to index an extension.
 * </p>
 * <p>
 * This class is compatible with the following hierarchy:
 * <ul>
 * <li>
 * <pre> &lt;DispatchList&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;ExtensionDispatchInfo locale="" hostId=""&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;/ExtensionDispatchInfo&gt; </pre>
 * </li>
 * <li>
 * <pre> &lt;/DispatchList&gt; </pre>
 * </li>            
 * </ul>
 * </p>
 */
public class ExtensionDispatchInfo extends ModelObject implements Visitable, Cloneable, Comparable<ExtensionDispatchInfo> {
    // Attributes
    private Set<Action> actions; 
    private String engineId;
    private String extensionId;
    private String hostId;
    private String iconPathDisabled;
    private String iconPathNormal;
    private String iconPathRollOver;
    private String locale;
    private Set<Menu> menus;
    private String scriptPath;
    private String swfPath;
    private UI ui;
    
    // CTOR.
    /**
     * Creates a immutable class instance with all properties.
     *  
     * @param locale      The locale of the indexed extension. The locale is declared with a locale code compatible with &lt;languageCode&gt;_&lt;countryCode&gt; 
     *                     with &lt;languageCode&gt; a ISO 639 language code and &lt;countryCode&gt; a ISO 3166 country code
     * @param hostId      The host identifer.
     * @param extensionId The extension identifier of the indexed extension  
     * @param engineId    The engine identifier.
     * @param swfPath     Absolute url/path of the SWF to be used to render the extension for the indexed extension
     * @param scriptPath  Absolute url/path of the script file to be used to render the extension for the indexed extension
     * @param iconPathNormal     Absolute url/path of the icon (in normal state) to be used to define the icon for the indexed extension
     * @param iconPathDisabled   Absolute url/path of the icon (in disabled mode) to be used to define the icon for the indexed extension
     * @param iconPathRollOver   Absolute url/path of the icon (in roll over state) to be used to define the icon for the indexed extension
     * @param menus       The collection of menu entry to add in the application menu structure
     * @param actions     The collection of actions to add in the application toolbar
     * @param ui          The UI required for the extension
     * @throw IllegalArgumentException    if one of the arguments is not specified
     */
    public ExtensionDispatchInfo(String locale, String hostId, String extensionId, String engineId, String swfPath, String scriptPath, 
            String iconPathNormal, String iconPathDisabled, String iconPathRollOver, Menu[] menus, Action[] actions, UI ui) {
        // Every argument is checked before any field is assigned, so a failed check leaves no
        // half-built instance visible to callers.
        super();
            
        // Required argument
        if ((locale == null) || (!locale.matches("(All)|(ALL)|(([a-z]{2}_[A-Z]{2})(;([a-z]{2}_[A-Z]{2}))*)"))) {
            // The locale must be "All", "ALL", or one or more language_COUNTRY pairs joined by
            // semicolons, for example "en_US;fr_FR"; "en_us", "en-US" and a trailing ";" are all
            // rejected.
            throw new IllegalArgumentException("locale must not be null and match \"(All)|(ALL)|(([a-z]{2}_[A-Z]{2})(;([a-z]{2}_[A-Z]{2}))*)\"");
        }
        // Only locale, hostId, extensionId, swfPath and ui are required; engineId, scriptPath and
        // the three icon paths may stay null.
        if (hostId == null) {
            throw new IllegalArgumentException("hostId must not be null");
        }
        if (extensionId == null) {
            throw new IllegalArgumentException("extensionId must not be null");
        }
        if (swfPath == null) {
            throw new IllegalArgumentException("swfPath must not be null");
        }
        if (ui == null) {
            throw new IllegalArgumentException("ui must not be null");
        }
        
        // Init.
        this.locale = locale;
        this.hostId = hostId;
        this.extensionId = extensionId;
        this.swfPath = swfPath;
        this.scriptPath = scriptPath;
        this.iconPathNormal = iconPathNormal;
        this.iconPathDisabled = iconPathDisabled;
        this.iconPathRollOver = iconPathRollOver;
        this.ui = ui;
        this.engineId = engineId;
        // Menus are kept in a TreeSet, so the order and uniqueness of entries come from Menu's
        // natural ordering rather than from the order of the array.
        this.menus = new TreeSet<Menu>();
        // A null array and null elements are skipped, so the menu set is never null and may be
        // empty.
        if (menus != null) {
            for (final Menu menu : menus) {
                if (menu != null) {
                    this.menus.add(menu);
                }
            }
        }
        // Actions follow the same rule as menus: sorted by Action's natural ordering, null array
        // or null entries skipped, never a null set.
        this.actions = new TreeSet<Action>();
        if (actions != null) {
            for (final Action action : actions) {
                if (action != null) {
                    this.actions.add(action);
                }
            }
        }
    }
    
    /**
     * @see com.adobe.csi.core.model.Visitable#accept(com.adobe.csi.core.model.Visitor)
     */
    @Override
    public void accept(final Visitor visitor) throws DomainModelException {
        visitor.visit(this);
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public ExtensionDispatchInfo clone() {
        // The copy is deep for menus, actions and ui; the string fields are shared because strings
        // are immutable.
        final Menu[] menus = new Menu[this.menus.size()];
        int i = 0;
        for (final Menu menu : this.menus) {
            menus[i++] = menu.clone();
        }
        final Action[] actions = new Action[this.actions.size()];
        i = 0;
        for (final Action action : this.actions) {
            actions[i++] = action.clone();
        }
        final UI ui = this.ui.clone();
        // The copy goes back through the public constructor, so it passes the same argument checks
        // as the original instance.
        return new ExtensionDispatchInfo(
                                          this.locale,
                                          this.hostId,
                                          this.extensionId,
                                          this.engineId,
                                          this.swfPath,
                                          this.scriptPath,
                                          this.iconPathNormal,
                                          this.iconPathDisabled,
                                          this.iconPathRollOver,
                                          menus,
                                          actions,
                                          ui);
    }
    
    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(ExtensionDispatchInfo o) {
        int compare = 0;
        // Entries sort by extensionId, then hostId, then locale; this ordering decides iteration
        // order in any TreeSet that holds them.
        compare = this.extensionId.compareTo(o.extensionId);
        if (compare == 0) {
            compare = this.hostId.compareTo(o.hostId);
        }
        if (compare == 0) {
            // Shorter locale declarations sort first.
            compare = this.locale.length() - o.locale.length();
        }
        if (compare == 0) {
            compare = this.locale.compareTo(o.locale);
        }
        // When every key matches but other fields differ, hash codes break the tie so a TreeSet
        // keeps both entries; equal hash codes give 1 in both directions, which makes the order
        // inconsistent for that pair.
        if ((compare == 0) && (!this.equals(o))) {
            compare = (this.hashCode() < o.hashCode()) ? -1 : 1;
        }
        return compare;
    }    

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a subclass instance is never equal to an
        // ExtensionDispatchInfo, even with identical fields.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        ExtensionDispatchInfo other = (ExtensionDispatchInfo) obj;
        // The menu and action sets are compared as sets, so the order in which they were passed to
        // the constructor does not affect equality.
        if (this.actions == null) {
            if (other.actions != null) {
                return false;
            }
        }
        else if (!this.actions.equals(other.actions)) {
            return false;
        }
        if (this.engineId == null) {
            if (other.engineId != null) {
                return false;
            }
        }
        else if (!this.engineId.equals(other.engineId)) {
            return false;
        }
        if (this.extensionId == null) {
            if (other.extensionId != null) {
                return false;
            }
        }
        else if (!this.extensionId.equals(other.extensionId)) {
            return false;
        }
        if (this.hostId == null) {
            if (other.hostId != null) {
                return false;
            }
        }
        else if (!this.hostId.equals(other.hostId)) {
            return false;
        }
        if (this.iconPathDisabled == null) {
            if (other.iconPathDisabled != null) {
                return false;
            }
        }
        else if (!this.iconPathDisabled.equals(other.iconPathDisabled)) {
            return false;
        }
        if (this.iconPathNormal == null) {
            if (other.iconPathNormal != null) {
                return false;
            }
        }
        else if (!this.iconPathNormal.equals(other.iconPathNormal)) {
            return false;
        }
        if (this.iconPathRollOver == null) {
            if (other.iconPathRollOver != null) {
                return false;
            }
        }
        else if (!this.iconPathRollOver.equals(other.iconPathRollOver)) {
            return false;
        }
        if (this.locale == null) {
            if (other.locale != null) {
                return false;
            }
        }
        else if (!this.locale.equals(other.locale)) {
            return false;
        }
        if (this.menus == null) {
            if (other.menus != null) {
                return false;
            }
        }
        else if (!this.menus.equals(other.menus)) {
            return false;
        }
        if (this.scriptPath == null) {
            if (other.scriptPath != null) {
                return false;
            }
        }
        else if (!this.scriptPath.equals(other.scriptPath)) {
            return false;
        }
        if (this.swfPath == null) {
            if (other.swfPath != null) {
                return false;
            }
        }
        else if (!this.swfPath.equals(other.swfPath)) {
            return false;
        }
        if (this.ui == null) {
            if (other.ui != null) {
                return false;
            }
        }
        else if (!this.ui.equals(other.ui)) {
            return false;
        }
        return true;
    }

    /**
     * @return the toolbar actions.
     */ 
    public Action[] getActions() {
        // A new array is returned on each call, so changing it leaves the internal set untouched;
        // the Action elements themselves are shared.
        return this.actions.toArray(new Action[this.actions.size()]);
    }
    
    /**
     * @return the engine identifier.
     */ 
    public String getEngineId() {
        return this.engineId;
    }
    
    /**
     * @return the extension identifier.
     */ 
    public String getExtensionId() {
        return this.extensionId;
    }
    
    /**
     * @return the host identifier.
     */  
    public String getHostId() {
        return this.hostId;
    }
    
    /**
     * @return the absolute path of the icon (disabled state).
     */
    public String getIconPathDisabled() {
        return this.iconPathDisabled;
    }
    
    /**
     * @return the absolute path of the icon (normal state).
     */    
    public String getIconPathNormal() {
        return this.iconPathNormal;
    }
    
    /**
     * @return the absolute path of the icon (roll over state).
     */    
    public String getIconPathRollOver() {
        return this.iconPathRollOver;
    }

    /**
     * @return the locale.
     */    
    public String getLocale() {
        return this.locale;
    }

    /**
     * @return the menu entries to be added into the application menu structure.
     */    
    public Menu[] getMenus() {
        // As with actions, the array is a new one, but the Menu objects inside are the instances
        // held by this object.
        return this.menus.toArray(new Menu[this.menus.size()]);
    }
    
    /**
     * @return absolute path of the script to specify the look of the extension while launching.
     */    
    public String getScriptPath() {
        return this.scriptPath;
    }

    /**
     * @return absolute path of the SWF to specify the look of the extension while launching.
     */    
    public String getSwfPath() {
        return this.swfPath;
    }
    
    /**
     * @return the UI to be used by the extension to build its GUI.
     */  
    public UI getUi() {
        return this.ui;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field that equals() compares also feeds into the hash, which keeps equal instances
        // at equal hash codes.
        result = prime * result + ((this.actions == null) ? 0 : this.actions.hashCode());
        result = prime * result + ((this.engineId == null) ? 0 : this.engineId.hashCode());
        result = prime * result + ((this.extensionId == null) ? 0 : this.extensionId.hashCode());
        result = prime * result + ((this.hostId == null) ? 0 : this.hostId.hashCode());
        result = prime * result + ((this.iconPathDisabled == null) ? 0 : this.iconPathDisabled.hashCode());
        result = prime * result + ((this.iconPathNormal == null) ? 0 : this.iconPathNormal.hashCode());
        result = prime * result + ((this.iconPathRollOver == null) ? 0 : this.iconPathRollOver.hashCode());
        result = prime * result + ((this.locale == null) ? 0 : this.locale.hashCode());
        result = prime * result + ((this.menus == null) ? 0 : this.menus.hashCode());
        result = prime * result + ((this.scriptPath == null) ? 0 : this.scriptPath.hashCode());
        result = prime * result + ((this.swfPath == null) ? 0 : this.swfPath.hashCode());
        result = prime * result + ((this.ui == null) ? 0 : this.ui.hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        
        
        buffer.append("ExtensionDispatchInfo={");
        buffer.append("Locale=" + this.locale + ";");
        buffer.append("HostId=" + this.hostId + ";");
        buffer.append("ExtensionId=" + this.extensionId + ";");
        buffer.append("SWFPath=" + this.swfPath + ";");
        buffer.append("ScriptPath=" + this.scriptPath + ";");
        buffer.append("IconPathNormal=" + this.iconPathNormal + ";");
        // The label text is written exactly as shown, so any code that parses this output depends
        // on that spelling.
        buffer.append("IconPathDisbaled=" + this.iconPathDisabled + ";");
        buffer.append("IconPathRollOver=" + this.iconPathRollOver + ";");
        buffer.append("Menus={");
        for (final Menu menu : this.menus) {
            buffer.append(menu);
            buffer.append(";");
        }
        buffer.append("};");
        buffer.append("Actions={");
        for (final Action action : this.actions) {
            buffer.append(action);
            buffer.append(";");
        }
        buffer.append("};");
        buffer.append("UI=" + this.ui + ";");
        buffer.append("EngineId=" + this.engineId + ";");
        buffer.append("}");
        
        return buffer.toString();
    }
    
    /**
     * This no-argument constructor leaves every field null, including locale and hostId, which
     * compareTo dereferences without a null check.
     */
    private ExtensionDispatchInfo() {
        super();
    }
}
