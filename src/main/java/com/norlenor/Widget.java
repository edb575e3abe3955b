package com.norlenor;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for components.
 */
public abstract class Widget {
	/** Flag if this component has been activated. */
	protected boolean focusable = false;

	/** The x position of this component. */
	protected int x = 0;

	/** The y position of this component. */
	protected int y = 0;

	/** Flags for a width and height that follow the contents. */
	boolean autoWidth, autoHeight;

	/** The parent contaier of this component. */
	protected LinearPanel parent = null;

	/**
	 * Flag if this component is visible.
	 */
	protected boolean visible = true;

	/**
	 * Accessor for its peer.
	 */
	protected abstract WidgetPeer getPeer();

	/**
	 * x and y keep the offset inside the parent, but the peer gets the absolute position. For
	 * example, a parent peer at (10,20) plus offset (5,5) gives (15,25).
	 */
	public void setPosition(final int parentX, final int parentY) {
		int parentX2 = 0;
		int parentY2 = 0;
		if (parent != null) {
			parentX2 = parent.getPeer().getX();
			parentY2 = parent.getPeer().getY();
		}

		this.x = parentX;
		this.y = parentY;

		getPeer().setPosition(parentX2 + this.x, parentY2 + this.y);
	}

	public void setSize(final int width, final int height) {
		getPeer().setWidth(width);
		getPeer().setHeight(height);

		// The parent lays out again after the peer's size changes, so its layout sees the new
		// size.
		if (parent != null) {
			parent.relayout(this);
		}
	}

	public int getWidth()	{return getPeer().getWidth(); }
	public int getHeight()	{return getPeer().getHeight(); }

	/**
	 * Return the x position of this component.
	 * 
	 * @return The x position.
	 */
	public final int getX() {
		return x;
	}

	/**
	 * Return the y position of this component.
	 * 
	 * @return The y position.
	 */
	public final int getY() {
		return y;
	}

	/**
	 * Activate this component.
	 */
	public final void activate() {
		focusable = true;

		getPeer().setBorderSize(2);
		getPeer().setBorderColor(0xFFFFFF);
	}

	public void setFocused(final boolean focused) {
		// Focus changes are ignored until activate() has run. The border it sets up is also what
		// isSelected() reads as focus.
		if (focusable) {
			if (parent != null) {
				parent.setFocusedChild(this, focused);
			}

			getPeer().setBordered(focused); //show focus
		}
	}

	public final boolean isSelected() {
		if (focusable && getPeer().isBordered()) {
			return true;
		}
		return false;
	}

	int getAbsoluteY() { return getPeer().getY(); }

	final void paint(final Graphics g) {
		getPeer().paint(g);
	}

	boolean handleKeyPressed(final int key) {
		getPeer().scrollByKey(key);
		return false;
	}

	boolean handleKeyReleased(final int key) {
		return false;
	}

} //Widget
