/*
 * Describes how an extension's UI is shown: its type, whether it is visible, an optional initial
 * geometry and optional minimum and maximum sizes. The nested Size holds the width and height used
 * for both size bounds; it is not visitable, so a visitor reads it through the UI getters. clone
 * copies the geometry and both sizes, and equals and hashCode compare all five fields with
 * null-aware checks.
 */
package com.adobe.csi.core.model;

import java.util.Objects;

/**
 * Domain model representation of the UI element of a dispatch info.
 * 
 * <pre> &lt;UI&gt;&lt;Type/&gt;&lt;Visible/&gt;&lt;InitialGeometry/&gt;&lt;MinSize/&gt;&lt;MaxSize/&gt;&lt;/UI&gt; </pre>
 */
public class UI extends ModelObject implements Visitable, Cloneable {

	/**
	 * A width and a height, as in <code>&lt;MinSize Width="..." Height="..."/&gt;</code>.
	 */
	public static class Size implements Cloneable {

		private int height;
		private int width;

		public Size(final int width, final int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public Size clone() {
			return new Size(width, height);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof Size))
				return false;
			Size other = (Size) obj;
			return width == other.width && height == other.height;
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

		@Override
		public int hashCode() {
			// Width 100 and height 50 give 100*31+50 = 3150; equal sizes always hash alike since
			// both fields are used.
			return width * 31 + height;
		}

		@Override
		public String toString() {
			return "Size={Width=" + width + ";Height=" + height + ";}";
		}
	}

	/**
	 * The UI types; toString gives the XML value.
	 */
	public static enum Type {
		Panel, Modeless, ModalDialog
	}

	private InitialGeometry initialGeometry;
	private UI.Size maxSize;
	private UI.Size minSize;
	private UI.Type type;
	private boolean visible;

	/**
	 * All but visible may be null.
	 */
	public UI(final InitialGeometry initialGeometry, final UI.Size minSize, final UI.Size maxSize, final UI.Type type,
			final boolean visible) {
		this.initialGeometry = initialGeometry;
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.type = type;
		this.visible = visible;
	}

	@Override
	public void accept(final Visitor visitor) throws DomainModelException {
		visitor.visit(this);
	}

	@Override
	public UI clone() {
		// Geometry and sizes are copied so the clone owns its own objects; the enum type and the
		// boolean are carried over as values.
		return new UI(initialGeometry != null ? initialGeometry.clone() : null, minSize != null ? minSize.clone()
				: null, maxSize != null ? maxSize.clone() : null, type, visible);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof UI))
			return false;
		UI other = (UI) obj;
		// Any of the three object fields may be null, hence Objects.equals; type is an enum and is
		// compared by identity.
		return Objects.equals(initialGeometry, other.initialGeometry) && Objects.equals(minSize, other.minSize)
				&& Objects.equals(maxSize, other.maxSize) && type == other.type && visible == other.visible;
	}

	public InitialGeometry getInitialGeometry() {
		return initialGeometry;
	}

	public UI.Size getMaxSize() {
		return maxSize;
	}

	public UI.Size getMinSize() {
		return minSize;
	}

	public UI.Type getType() {
		return type;
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public int hashCode() {
		return Objects.hash(initialGeometry, minSize, maxSize, type, visible);
	}

	@Override
	public String toString() {
		// Geometry appears through its own toString, which already names itself, while the sizes
		// get MinSize= and MaxSize= labels.
		return "UI={Type=" + type + ";Visible=" + visible + ";" + initialGeometry + ";MinSize=" + minSize
				+ ";MaxSize=" + maxSize + ";}";
	}
}
