package com.adobe.csi.core.model;

import java.util.Set;
import java.util.TreeSet;

/**
 * <p>
 * The {@code Extensions} configuration listed all extensions that should be indexexed
 *    with the CSI configuration.
 * </p>
 * <p>
 * This class is compatible with the following hierarchy:
 * <ul>
 * <li>
 * <pre> &lt;Extensions&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;Extension&gt; </pre>
 * </li>
 * <li>
 * <pre>     &lt;/Extension&gt; </pre>
 * </li>            
 * <li>
 * <pre> &lt;/Extensions&gt; </pre>
 * </li>            
 * </ul>
 * </p>
 */
public class Extensions extends ModelObject implements Visitable, Cloneable {
    // Attributes
    private final Set<Extension> extensions;
    
    // CTOR.
    /**
     * Creates a default instance of {@code Extensions} with an empty
     *    extension list.
     */
    public Extensions() {
        // Passing null produces an empty extension set.
        this(null);
    }
    
    /**
     * Creates an instance of {@code Extensions} with the specified 
     *    extension entries.
     * 
     * @param extensions  The extensions to add.
     */    
    public Extensions(final Extension[] extensions) {
        super();
        
        // The set is ordered and deduplicated by Extension's natural ordering, not by the order of
        // the array.
        this.extensions = new TreeSet<Extension>();
        if (extensions != null) {
            for (final Extension extension : extensions) {
                if (extension != null) {
                    // Null entries in the array are skipped, but a null passed directly to
                    // addExtension throws.
                    this.addExtension(extension);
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
     * Adds an extension to the current list.
     * 
     * @param extension  The extension to add to the current list.
     * @throw IllegalArgumentException if <pre>extension</pre> specified is null
     */    
    public void addExtension(final Extension extension) {
        if (extension == null) {
            throw new IllegalArgumentException("extension must not be null");
        }
        
        // Whether a duplicate is dropped depends on Extension.compareTo returning 0.
        this.extensions.add(extension);
    }
    
    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Extensions clone() {
        // Each extension is deep-copied with its own clone before the new collection is built.
        final Extension[] extensions = new Extension[this.extensions.size()];
        int i = 0;
        for (final Extension extension : this.extensions) {
            extensions[i++] = extension.clone();
        }      
        return new Extensions(extensions);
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
        if (!(obj instanceof Extensions)) {
            return false;
        }
        Extensions other = (Extensions) obj;
        if (this.extensions == null) {
            if (other.extensions != null) {
                return false;
            }
        }
        else if (!this.extensions.equals(other.extensions)) {
            return false;
        }
        return true;
    }
    
    /**
     * @return the extension collection.
     */    
    public Extension[] getExtensions() {
        // The returned array is new on each call, but it holds the same Extension instances as the
        // set.
        return this.extensions.toArray(new Extension[this.extensions.size()]); 
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.extensions == null) ? 0 : this.extensions.hashCode());
        return result;
    }

    /**
     * Removes an extension from the current list.
     * 
     * @param extension  The extension to remove from the current list.
     * @throw IllegalArgumentException if <pre>extension</pre> specified is null
     */       
    public void removeExtension(final Extension extension) {
        if (extension == null) {
            throw new IllegalArgumentException("extension must not be null");
        }
        
        // Removal matches by compareTo, so an entry is removed only if compareTo returns 0 against
        // the argument.
        this.extensions.remove(extension);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("Extensions={");
        // The output wraps the list as "Extensions={Extensions={...};}".
        buffer.append("Extensions={");
        for (final Extension extension : this.extensions) {
            buffer.append(extension);
            buffer.append(";");
        }
        buffer.append("};");
        buffer.append("}");
        
        return buffer.toString();
    }
}
