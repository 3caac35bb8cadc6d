package com.adobe.csi.core.model;

/**
 * <p>
 * The {@code HostExtension} entry defines an extension identifier for a 
 *    particular host application.
 * </p>
 * <p>
 * This class is compatible with the following hierarchy:
 * <ul>
 * <li>
 * <pre> &lt;HostExtension&gt; </pre>
 * </li>
 * <li>
 * <pre> &lt;/HostExtension&gt; </pre>
 * </li>   
 * </ul>
 * </p>
 */
public class HostExtension extends ModelObject implements Visitable, Cloneable, Comparable<HostExtension> {
    // Attributes
    private String hostExtensionId;
    private int priority;

    // CTOR.
    /**
     * Creates an immutable instance of HostExtension hierarchy with all
     *    required properties specified.
     * 
     * @param id          The extension ID required by the host
     * @param priority    The priority to render the host extension
     * @throw IllegalArgumentException if <pre>id</pre> is null or <pre>priority</pre> is negative
     */
    public HostExtension(final String id, final int priority) {
        // A negative priority is rejected; 0 is the lowest accepted value.
        if (id == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        if (priority < 0) {
            throw new IllegalArgumentException("priority must be >= 0");
        }
        
        this.hostExtensionId = id;
        this.priority = priority;
    }
    
    /**
     * This no-argument constructor leaves the id null, which compareTo would dereference.
     */
    private HostExtension() {
        super();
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
    public HostExtension clone() {
        return new HostExtension(hostExtensionId, priority);
    }
    
    /**
     * Compare current instance to the specifed one. The sorting is
     *    processed after the priority of the item (in descending order).
     *    
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(HostExtension o) {
        int compare = 0;
        // Subtracting other minus this gives descending order, so priority 5 sorts before 2; both
        // values are 0 or more, so the subtraction cannot overflow.
        compare = o.priority - this.priority;
        if (compare == 0) {
            // Entries with equal priority fall back to id order, for example "a" before "b".
            compare = this.hostExtensionId.compareTo(o.hostExtensionId);
        }
        if ((compare == 0) && (!this.equals(o))) {
            // The hash-code tie-break applies only to unequal objects; since id and priority
            // already match at this point, equal() is true and this branch is not reached for
            // valid instances.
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
        if (!(obj instanceof HostExtension)) {
            return false;
        }
        HostExtension other = (HostExtension) obj;
        if (this.hostExtensionId == null) {
            if (other.hostExtensionId != null) {
                return false;
            }
        }
        else if (!this.hostExtensionId.equals(other.hostExtensionId)) {
            return false;
        }
        if (this.priority != other.priority) {
            return false;
        }
        return true;
    }

    /**
     * @return the hostExtensionId
     */
    public String getHostExtensionId() {
        return this.hostExtensionId;
    }
    
    /**
     * @return the priority
     */
    public int getPriority() {
        return this.priority;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.hostExtensionId == null) ? 0 : this.hostExtensionId.hashCode());
        // Priority is added as is, so priority 0 and 1 change the hash by exactly 1.
        result = prime * result + this.priority;
        return result;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("Extension={");
        buffer.append("Id=" + this.hostExtensionId + ";");
        buffer.append("Priority=" + this.priority + ";");
        buffer.append("}");
        
        return buffer.toString();
    }
}
