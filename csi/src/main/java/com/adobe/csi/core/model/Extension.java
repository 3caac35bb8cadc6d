/*
 * Holds one extension entry of the manifest: a required id, the minimum PlugPlug version, name and
 * type strings, and optional Player and Preferences children. No method changes the fields after
 * construction. clone copies the child objects, and equals and hashCode cover all six fields, so
 * two extensions match only when every part matches. compareTo sorts by id, and accept passes the
 * object to a Visitor, which reaches the children through the getters.
 */
package com.adobe.csi.core.model;

import java.util.Objects;

/**
 * An extension that the manifest indexes.
 * 
 * <pre> &lt;Extension Id="..." MinPlugPlugVersion="..."&gt;&lt;Name/&gt;&lt;Player/&gt;&lt;Type/&gt;&lt;Preferences/&gt;&lt;/Extension&gt; </pre>
 */
public class Extension extends ModelObject implements Visitable, Cloneable, Comparable<Extension> {

    private String extensionId;
    private String minPlugPlugVersion;
    private String name;
    private Player player;
    private Preferences preferences;
    private String type;

    /**
     * All but the id may be null.
     * 
     * @throw IllegalArgumentException if id is null.
     */
    public Extension(final String id, final String minPlugPlugVersion, final String name, final Player player,
                     final String type, final Preferences preferences) {
        // Only the id is checked; the other five values, the children included, are stored exactly
        // as given, null allowed.
        if (id == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        this.extensionId = id;
        this.minPlugPlugVersion = minPlugPlugVersion;
        this.name = name;
        this.player = player;
        this.type = type;
        this.preferences = preferences;
    }

    @Override
    public void accept(final Visitor visitor) throws DomainModelException {
        visitor.visit(this);
    }

    /**
     * Player and preferences are cloned rather than shared, with a null child staying null, so the
     * copy gets its own child objects while the strings, being immutable, are shared.
     */
    @Override
    public Extension clone() {
        return new Extension(this.extensionId, this.minPlugPlugVersion, this.name,
                this.player != null ? this.player.clone() : null, this.type,
                this.preferences != null ? this.preferences.clone() : null);
    }

    /**
     * Sorts by id; when the ids are equal but any other field differs, the result falls back to
     * the hash codes, so compareTo returns 0 only for equal extensions.
     */
    @Override
    public int compareTo(final Extension o) {
        int compare = this.extensionId.compareTo(o.extensionId);
        if ((compare == 0) && (!this.equals(o))) {
            compare = (this.hashCode() < o.hashCode()) ? -1 : 1;
        }
        return compare;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Extension)) {
            return false;
        }
        final Extension other = (Extension) obj;
        return this.extensionId.equals(other.extensionId)
                && Objects.equals(this.minPlugPlugVersion, other.minPlugPlugVersion)
                && Objects.equals(this.name, other.name) && Objects.equals(this.player, other.player)
                && Objects.equals(this.type, other.type) && Objects.equals(this.preferences, other.preferences);
    }

    public String getExtensionId() {
        return this.extensionId;
    }

    public String getMinPlugPlugVersion() {
        return this.minPlugPlugVersion;
    }

    public String getName() {
        return this.name;
    }

    public Player getPlayer() {
        return this.player;
    }

    public Preferences getPreferences() {
        return this.preferences;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.extensionId, this.minPlugPlugVersion, this.name, this.player, this.type,
                this.preferences);
    }

    /**
     * The preferences part is appended without a label and relies on its own toString to name
     * itself.
     */
    @Override
    public String toString() {
        return "Extension={Id=" + this.extensionId + ";MinPlugPlugVersion=" + this.minPlugPlugVersion + ";Name="
                + this.name + ";Player=" + this.player + ";Type=" + this.type + ";" + this.preferences + ";}";
    }
}
