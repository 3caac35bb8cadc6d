package com.adobe.csi.core.model;

/**
 * <p>
 * The CSI mainfest is a dedicated configuration set that 
 *    indexes a set of Adobe extensions.
 * </p>
 * <p>
 * This class is compatible with the following hierarchy:
 * <ul>
 * <li>
 * <pre> &lt;?xml ...&gt; </pre>
 * </li>
 * <li>
 * <pre> &lt;Manifest&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;UpdateSite&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;/UpdateSite&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;Extensions&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;/Extensions&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;Applications&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;/Applications&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;ExtensionList&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;/ExtensionList&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;DispatchList&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;/DispatchList&gt; </pre>
 * </li>
 * <li>
 * <pre> &lt;/Manifest&gt; </pre>
 * </li>
 * </ul>
 * </p>
 */
public class Manifest extends ModelObject implements Visitable, Cloneable {
    // Inner classes
    /**
     * The Version enum identifies a Manifest version in order to 
     *    be compatible with a syntax.
     */
    public static enum Version {
        /**
         * The value returned by toString is the text form of the version, here "1.4".
         */
        V_1_4("1.4");
        
        private String toString; 
        private Version(final String toString) {
            this.toString = toString;
        }
        
        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return this.toString;
        }
    }
    
    // Attributes
    private Applications applications;
    private DispatchList dispatchList;
    private ExtensionList extensionList;
    private Extensions extensions;
    private UpdateSite updateSite;
    private Manifest.Version version;

    // CTOR.
    /**
     * The constructor fills in the manifest information.
     * 
     * @param version           The configuration version.
     * @param updateSite        The configuration dedicated to an update site.
     * @param extensions        The extension collection
     * @param applications      The list of applications to index and to match.
     * @param extensionList     The list list for a test a host/application namespace for an extension.
     * @param dispatchList      The extension indexing information
     * @throw IllegalArgumentException if one of the specified parameter is null.
     */    
    public Manifest(final Manifest.Version version, final UpdateSite updateSite, final Extensions extensions, final Applications applications,
                     final ExtensionList extensionList, final DispatchList dispatchList) {
        // All six parts are required; an empty part must be passed as an empty object, never as
        // null.
        super();
        // Precondition
        if (version == null) {
            throw new IllegalArgumentException("version must not be null");
        }
        if (updateSite == null) {
            throw new IllegalArgumentException("updateSite must not be null");
        }
        if (extensions == null) {
            throw new IllegalArgumentException("extensions must not be null");
        }
        if (applications == null) {
            throw new IllegalArgumentException("applications must not be null");
        }
        if (extensionList == null) {
            throw new IllegalArgumentException("extensionList must not be null");
        }
        if (dispatchList == null) {
            throw new IllegalArgumentException("dispatchList must not be null");
        }

        this.version = version;
        this.updateSite = updateSite;
        this.extensions = extensions;
        this.applications = applications;
        this.extensionList = extensionList;
        this.dispatchList = dispatchList;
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
    public Manifest clone() {
        // The version enum and updateSite are shared between the copy and the original, while the
        // four collections are deep-copied.
        return new Manifest(this.version,
                             this.updateSite,
                             this.extensions.clone(),
                             this.applications.clone(),
                             this.extensionList.clone(),
                             this.dispatchList.clone());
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
        // Exact class comparison keeps equality symmetric with subclasses: a subclass instance
        // never equals a Manifest.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final Manifest other = (Manifest) obj;
        if (this.applications == null) {
            if (other.applications != null) {
                return false;
            }
        }
        else if (!this.applications.equals(other.applications)) {
            return false;
        }
        if (this.dispatchList == null) {
            if (other.dispatchList != null) {
                return false;
            }
        }
        else if (!this.dispatchList.equals(other.dispatchList)) {
            return false;
        }
        if (this.extensionList == null) {
            if (other.extensionList != null) {
                return false;
            }
        }
        else if (!this.extensionList.equals(other.extensionList)) {
            return false;
        }
        if (this.extensions == null) {
            if (other.extensions != null) {
                return false;
            }
        }
        else if (!this.extensions.equals(other.extensions)) {
            return false;
        }
        if (this.updateSite == null) {
            if (other.updateSite != null) {
                return false;
            }
        }
        else if (!this.updateSite.equals(other.updateSite)) {
            return false;
        }
        if (this.version == null) {
            if (other.version != null) {
                return false;
            }
        }
        else if (!this.version.equals(other.version)) {
            return false;
        }
        return true;
    }

    /**
     * @return the applications.
     */
    public Applications getApplications() {
        // The getters return the internal objects, not copies, so changes made through them, for
        // example addHost, change this manifest.
        return this.applications;
    }

    /**
     * @return the dispatchList.
     */    
    public DispatchList getDispatchList() {
        return this.dispatchList;
    }
    
    /**
     * @return the extensionList.
     */    
    public ExtensionList getExtensionList() {
        return this.extensionList;
    }
    
    /**
     * @return the extensions.
     */    
    public Extensions getExtensions() {
        return this.extensions;
    }
    
    /**
     * @return the update site data.
     */  
    public UpdateSite getUpdateSite() {
        return this.updateSite;
    }
    
    /**
     * @return the version of the manifest.
     */
    public Manifest.Version  getVersion() {
        return this.version;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.applications == null) ? 0 : this.applications.hashCode());
        result = prime * result + ((this.dispatchList == null) ? 0 : this.dispatchList.hashCode());
        result = prime * result + ((this.extensionList == null) ? 0 : this.extensionList.hashCode());
        result = prime * result + ((this.extensions == null) ? 0 : this.extensions.hashCode());
        result = prime * result + ((this.updateSite == null) ? 0 : this.updateSite.hashCode());
        // An enum's hashCode is identity-based, so this hash can differ from one JVM run to
        // another; it must not be persisted.
        result = prime * result + ((this.version == null) ? 0 : this.version.hashCode());
        return result;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();

        // Only the version and the extensions are printed; applications, lists and the update site
        // are left out of this text.
        buffer.append("Manifest={");
        buffer.append("Version=" + this.version + ";");
        buffer.append("Extensions=" + this.extensions + ";");
        buffer.append("}");
        
        return buffer.toString();
    }

    // Utility methods
    private Manifest() {
        super();
    }
}
