/*
 * Holds the starting width, height and x, y position of a UI window as four ints, with value
 * equality over all four and a clone that copies them.
 */
package com.adobe.csi.core.model;

/**
 * Domain model representation of the InitialGeometry element of a UI.
 * 
 * <pre> &lt;InitialGeometry Width="..." Height="..." X="..." Y="..."/&gt; </pre>
 */
public class InitialGeometry extends ModelObject implements Visitable, Cloneable {

	private int height;
	private int width;
	private int x;
	private int y;

	public InitialGeometry(final int width, final int height, final int x, final int y) {
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
	}

	@Override
	public void accept(final Visitor visitor) throws DomainModelException {
		visitor.visit(this);
	}

	@Override
	public InitialGeometry clone() {
		return new InitialGeometry(width, height, x, y);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof InitialGeometry))
			return false;
		InitialGeometry other = (InitialGeometry) obj;
		return width == other.width && height == other.height && x == other.x && y == other.y;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/**
	 * Folds the fields in the order width, height, x, y with factor 31, wrapping silently on int
	 * overflow; width 2, height 3, x 0, y 1 gives ((2*31+3)*31+0)*31+1 = 62466.
	 */
	@Override
	public int hashCode() {
		return ((width * 31 + height) * 31 + x) * 31 + y;
	}

	@Override
	public String toString() {
		return "InitialGeometry={Width=" + width + ";Height=" + height + ";X=" + x + ";Y=" + y + ";}";
	}
}
