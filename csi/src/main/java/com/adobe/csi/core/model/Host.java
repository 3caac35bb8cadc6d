/*
 * Models one host id with an ordered set of HostExtension entries, kept in a TreeSet so iteration
 * follows HostExtension ordering (higher priority first, then id). The constructor validates its
 * input and fills the set through addHostExtension. clone rebuilds the host from cloned entries
 * through that same constructor. mergeHostExtension, called from ExtensionList.mergeHost, grows
 * the set only with extension ids it does not yet hold.
 */
package com.adobe.csi.core.model;

import java.util.Set;
import java.util.TreeSet;

/**
 * <p>
 * The host entry defines an identifier to reference several host extension.
 * </p>
 * <p>
 * This class is compatible with the following hierarchy:
 * <ul>
 * <li>
 * <pre> &lt;Host&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;Extension&gt; </pre>
 * </li>   
 * <li>
 * <pre>     &lt;/Extension&gt; </pre>
 * </li>   
 * <li>
 * <pre> &lt;/Host&gt; </pre>
 * </li>       
 * </ul>
 * </p>
 */
public class Host extends ModelObject implements Visitable, Cloneable, Comparable<Host> {
    // Attributes
    private Set<HostExtension> extensions;
    private String hostId;
    
    // CTOR.
    /**
     * Creates an immutable instance of Host with all
     *    required properties specified.
     * 
     * @param extensions  The extension collection
     * @param id          The ID of the host applpication
     * @throw IllegalArgumentException if <pre>id</pre> or <pre>extensions</pre> specified are null
     */
    public Host(final String id, final HostExtension[] extensions) {
        if (id == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        // Only the first element is tested for null; later nulls are skipped by the loop below, so
        // {ext, null} is accepted and yields a one-entry set, while {null, ext} is rejected.
        if ((extensions == null) || (extensions.length < 1) || (extensions[0] == null)) {
            throw new IllegalArgumentException("hostExtensions must not be null and at least one hostExtension must be specified");
        }
        
        this.hostId = id;
        this.extensions = new TreeSet<HostExtension>();
        for (final HostExtension extension : extensions) {
            if (extension != null) {
                this.addHostExtension(extension);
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
    public Host clone() {
        final HostExtension[] extensions = new HostExtension[this.extensions.size()];
        int i = 0;
        for (final HostExtension extension : this.extensions) {
            extensions[i++] = extension.clone();
        }      
        // Going through the public constructor re-runs its checks, so if removeHostExtension has
        // emptied the set, the empty array makes clone throw IllegalArgumentException.
        return new Host(this.hostId, extensions);
    }
    
    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Host o) {
        int compare = 0;
        // Hosts with the same id but different extension sets compare to 0 here; the hash-code
        // tie-break below then orders them, so a TreeSet of hosts keeps both, and only equal hosts
        // compare as 0.
        compare = this.hostId.compareTo(o.hostId);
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
        if (!(obj instanceof Host)) {
            return false;
        }
        Host other = (Host) obj;
        if (this.extensions == null) {
            if (other.extensions != null) {
                return false;
            }
        }
        else if (!this.extensions.equals(other.extensions)) {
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
        return true;
    }
    
    /**
     * @return the HostApplication extensions.
     */
    public HostExtension[] getHostExtensions() {
        return this.extensions.toArray(new HostExtension[this.extensions.size()]);
    }
    
    /**
     * @return theID of the host application.
     */    
    public String getHostId() {
        return this.hostId;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses exactly the fields compared in equals, so equal hosts share a hash; compareTo
        // relies on this when breaking ties.
        result = prime * result + ((this.extensions == null) ? 0 : this.extensions.hashCode());
        result = prime * result + ((this.hostId == null) ? 0 : this.hostId.hashCode());
        return result;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("Host={");
        buffer.append("Id=" + this.hostId + ";");
        buffer.append("Extension={");
        for (final HostExtension extension : this.extensions) {
            buffer.append(extension.toString());
            buffer.append(";");
        }
        buffer.append("};");
        buffer.append("}");
        
        return buffer.toString();
    }
    
    // Utility methods
    private Host() {
        // Leaves both fields null, which is why equals and hashCode test each field for null.
        super();
    }
    
    void mergeHostExtension(final HostExtension extension) {
        boolean contains = false;
        for (final HostExtension existingExtension : this.extensions) {
            // Matching is by extension id alone: with an existing ("x", 5), an incoming ("x", 1)
            // is dropped and the priority stays 5, while ("y", 1) is added.
            if (existingExtension.getHostExtensionId().equals(extension.getHostExtensionId())) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            this.addHostExtension(extension);
        }
    }
    
    void removeHostExtension(final HostExtension extension) {
        if (extension == null) {
            throw new IllegalArgumentException("hostExtension must not be null");
        }
        
        // TreeSet.remove finds its element through compareTo, which returns 0 only for an equal
        // entry, so both id and priority must match for anything to be removed.
        this.extensions.remove(extension);
    }
    
    private void addHostExtension(final HostExtension extension) {
        if (extension == null) {
            throw new IllegalArgumentException("hostExtension must not be null");
        }
        
        // TreeSet.add uses compareTo, so an entry equal to an existing one (same id and priority)
        // is not stored twice, while the same id with another priority is kept as a second entry.
        this.extensions.add(extension);        
    }
}
