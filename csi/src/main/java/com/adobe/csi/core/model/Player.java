package com.adobe.csi.core.model;

import java.util.Objects;

/**
 * The player an extension runs in.
 * 
 * <pre> &lt;Player Type="..." Version="..."/&gt; </pre>
 */
public class Player extends ModelObject implements Visitable, Cloneable {

    /**
     * The player types; toString gives the XML value.
     */
    public static enum Type {
        /**
         * The constant names are the XML values, so renaming one changes its XML value.
         */
        SWFL, AuthPlay
    }

    private Player.Type type;
    private String version;

    /**
     * @param type     The player type, null when unknown.
     * @param version  The player version.
     */
    public Player(final Player.Type type, final String version) {
        // Neither argument is checked; both may be null.
        this.type = type;
        this.version = version;
    }

    @Override
    public void accept(final Visitor visitor) throws DomainModelException {
        visitor.visit(this);
    }

    @Override
    public Player clone() {
        return new Player(this.type, this.version);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Player)) {
            return false;
        }
        final Player other = (Player) obj;
        // Types are compared with == because enum constants are single instances; the version may
        // be null.
        return this.type == other.type && Objects.equals(this.version, other.version);
    }

    public Player.Type getType() {
        return this.type;
    }

    public String getVersion() {
        return this.version;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.version);
    }

    @Override
    public String toString() {
        return "Player={Type=" + this.type + ";Version=" + this.version + ";}";
    }
}
