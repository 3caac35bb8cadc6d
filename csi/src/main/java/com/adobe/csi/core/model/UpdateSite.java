package com.adobe.csi.core.model;

/**
 * The update site a manifest was received from: its url, the time to live
 * of the received data and its ETag.
 * 
 * <pre> &lt;UpdateSite url="..." ttl="..." ETag="..."/&gt; </pre>
 */
public class UpdateSite extends ModelObject implements Visitable, Cloneable {

    private String eTag;
    private long ttl;
    private String url;

    /**
     * @param url   The update site url, "" for none.
     * @param ttl   The time to live.
     * @param eTag  The ETag of the received data, "" for none.
     * @throw IllegalArgumentException if url or eTag is null.
     */
    public UpdateSite(final String url, final long ttl, final String eTag) {
        // equals and hashCode call methods on url and eTag with no null checks. Rejecting null
        // here keeps them from throwing, and "" stands for none.
        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        }
        if (eTag == null) {
            throw new IllegalArgumentException("eTag must not be null");
        }
        this.url = url;
        this.ttl = ttl;
        this.eTag = eTag;
    }

    @Override
    public void accept(final Visitor visitor) throws DomainModelException {
        visitor.visit(this);
    }

    @Override
    public UpdateSite clone() {
        // Going through the constructor keeps the null checks. Strings are immutable, so sharing
        // them still gives an independent copy.
        return new UpdateSite(this.url, this.ttl, this.eTag);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so no separate null test is needed. A subclass instance
        // with the same values also compares equal.
        if (!(obj instanceof UpdateSite)) {
            return false;
        }
        final UpdateSite other = (UpdateSite) obj;
        return this.url.equals(other.url) && this.ttl == other.ttl && this.eTag.equals(other.eTag);
    }

    public String getETag() {
        return this.eTag;
    }

    public long getTtl() {
        return this.ttl;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.url.hashCode();
        // Folds the two halves of the long, as Long.hashCode does, so equal ttl values give equal
        // hashes.
        result = prime * result + (int) (this.ttl ^ (this.ttl >>> 32));
        result = prime * result + this.eTag.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "UpdateSite={url=" + this.url + ";ttl=" + this.ttl + ";ETag=" + this.eTag + ";}";
    }
}
