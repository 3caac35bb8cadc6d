package com.adobe.csi.core.model;

import java.util.Set;
import java.util.TreeSet;

/**
 * <p>
 * The extensionList configuration provides a way to match hostId/extension
 *    namespace for a particular extension provider.
 * </p>
 * <p>
 * This class is compatible with the following hierarchy:
 * <ul>
 * <li>
 * <pre> &lt;ExtensionList&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;Host&gt; </pre>
 * </li>
 * <li>
 * <pre>         &lt;Extension&gt; </pre>
 * </li>
 * <li>
 * <pre>         &lt;/Extension&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;/Host&gt; </pre>
 * </li>
 * <li>
 * <pre> &lt;/ExtensionList&gt; </pre>
 * </li>            
 * </ul>
 * </p>
 */
public class ExtensionList extends ModelObject implements Visitable, Cloneable {
    // Attributes    
    private final Set<Host> hosts;
    
    // CTOR.
    /**
     * Creates a default instance of {@code ExtensionList} with an empty
     *    host list.
     */    
    public ExtensionList() {
       // Passing null produces an empty host set, because the other constructor skips a null
       // array.
       this(null);
    }
    
    /**
     * Creates an instance of {@code ExtensionList} with the specified 
     *    host entries.
     * 
     * @param hosts  The host IDs to index for an extension.
     */    
    public ExtensionList(final Host[] hosts) {
        super();
        
        // Hosts are ordered by Host.compareTo, which sorts by hostId first.
        this.hosts = new TreeSet<Host>();
        if (hosts != null) {
            for (final Host host : hosts) {
                if (host != null) {
                    // Null entries are skipped here on purpose, while a direct call to addHost
                    // with null throws.
                    this.addHost(host);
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
     * Adds a host to the current list.
     * 
     * @param host  The host to add to the current list.
     * @throw IllegalArgumentException if <pre>host</pre> specified is null
     */  
    public void addHost(final Host host) {
        if (host == null) {
            throw new IllegalArgumentException("host must not be null");
        }
        
        // TreeSet uses compareTo for membership, and Host.compareTo returns 0 only for equal
        // hosts, so two hosts with the same id but different extensions are both kept.
        this.hosts.add(host);
    }
    
    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public ExtensionList clone() {
        final Host[] hosts = new Host[this.hosts.size()];
        int i = 0;
        for (final Host host : this.hosts) {
            hosts[i++] = host.clone();
        }
        return new ExtensionList(hosts);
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
        // Here instanceof is used rather than an exact class test, so an ExtensionList subclass
        // can be equal to a plain ExtensionList.
        if (!(obj instanceof ExtensionList)) {
            return false;
        }
        ExtensionList other = (ExtensionList) obj;
        if (this.hosts == null) {
            if (other.hosts != null) {
                return false;
            }
        }
        else if (!this.hosts.equals(other.hosts)) {
            return false;
        }
        return true;
    }
    
    /**
     * @return the hosts.
     */
    public Host[] getHosts() {
        // A new array is returned, but the Host objects inside it are the live instances that
        // mergeHost updates.
        return this.hosts.toArray(new Host[this.hosts.size()]);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.hosts == null) ? 0 : this.hosts.hashCode());
        return result;
    }

    /**
     * Removes a host from the current list.
     * 
     * @param host  The host to remove from the current list.
     * @throw IllegalArgumentException if <pre>host</pre> specified is null
     */  
    public void removeHost(final Host host) {
        if (host == null) {
            throw new IllegalArgumentException("host must not be null");
        }
        
        // Removal uses compareTo, so only a host equal in both id and extensions is removed.
        this.hosts.remove(host);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("ExtensionList={");
        buffer.append("Hosts={");
        for (final Host host : this.hosts) {
            buffer.append(host);
            buffer.append(";");
        }
        buffer.append("};");
        buffer.append("}");
        
        return buffer.toString();
    }  
    
    /**
     * A host whose id is already present adds its extensions to the existing host instead of being
     * added a second time; a null host throws NullPointerException at getHostId.
     */
    void mergeHost(final Host host) {
        // Check if the list already contains that host.
        boolean merged = false;
        for (final Host existingHost : this.hosts) {
            if (existingHost.getHostId().equals(host.getHostId())) {
                for (final HostExtension hostExtension : host.getHostExtensions()) {
                    // The existing host is changed in place, so its hash code changes while it
                    // sits in the TreeSet.
                    existingHost.mergeHostExtension(hostExtension);
                }
                merged = true;
                break;
            }
        } 
        if (!merged) {
            // A host is added only when no existing host has the same hostId.
            this.addHost(host);
        }
    }
}
