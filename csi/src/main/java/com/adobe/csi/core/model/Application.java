/*
 * Holds one application entry of the manifest: a required id plus a name and major and minor
 * versions, all kept as strings. No method changes the fields after construction, so clone just
 * builds a new object from the same values. Equals and hashCode cover all four fields, while
 * compareTo sorts by id first. accept hands the object to the matching visit overload of a
 * Visitor.
 */
package com.adobe.csi.core.model;

import java.util.Objects;

/**
 * An application (host) that the manifest indexes.
 * 
 * <pre> &lt;Application Id="..."&gt;&lt;Name/&gt;&lt;MajorVersion/&gt;&lt;MinorVersion/&gt;&lt;/Application&gt; </pre>
 */
public class Application extends ModelObject implements Visitable, Cloneable, Comparable<Application> {

    private String applicationId;
    private String majorVersion;
    private String minorVersion;
    private String name;

    /**
     * @throw IllegalArgumentException if id is null.
     */
    public Application(final String id, final String name, final String majorVersion, final String minorVersion) {
        // The id is the one required field; equals, compareTo and hashCode read it without a null
        // check, while the other three fields go through null-aware helpers.
        if (id == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        this.applicationId = id;
        this.name = name;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    @Override
    public void accept(final Visitor visitor) throws DomainModelException {
        visitor.visit(this);
    }

    @Override
    public Application clone() {
        return new Application(this.applicationId, this.name, this.majorVersion, this.minorVersion);
    }

    /**
     * Orders by id alone when the ids differ, e.g. ids "a" and "b" give a negative result whatever
     * the other fields hold; when two ids match but name or versions differ, the hash codes break
     * the tie so that only equal objects compare as 0.
     */
    @Override
    public int compareTo(final Application o) {
        int compare = this.applicationId.compareTo(o.applicationId);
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
        if (!(obj instanceof Application)) {
            return false;
        }
        final Application other = (Application) obj;
        return this.applicationId.equals(other.applicationId) && Objects.equals(this.name, other.name)
                && Objects.equals(this.majorVersion, other.majorVersion)
                && Objects.equals(this.minorVersion, other.minorVersion);
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public String getMajorVersion() {
        return this.majorVersion;
    }

    public String getMinorVersion() {
        return this.minorVersion;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.applicationId, this.name, this.majorVersion, this.minorVersion);
    }

    @Override
    public String toString() {
        return "Application={Id=" + this.applicationId + ";Name=" + this.name + ";MajorVersion=" + this.majorVersion
                + ";MinorVersion=" + this.minorVersion + ";}";
    }
}
