package com.norlenor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A {@link WidgetPeer} which contains other WidgetPeers.
 * 
 */
public class FocusContainer extends WidgetPeer {
	//{{{ Variable definitions
	
	/** The children of this container. */
	public WidgetPeer[] children;

	/** Ticks counted by the scroll animation of a ScrollContent. */
	protected int animTicks;
	
	/** The key used to move the focus to the next child. */
	private int nextKey = -1021;
	
	/** The key used to move the focus to the previous child. */
	private int prevKey = -1021;
	
	/** The index of the currently selected child, or -1 if none is selected. */
	private int selected = -1;
	
	/** The background image, may be null. */
	public Image background;
	
	/** The anchor for the background. */
	public int anchor;
	
	/** Whether the focus wraps around at the ends of the children. */
	private boolean wrap = true;
		
	//}}}
	
	//{{{ Constructors
	/** Basic constructor.
	 * @param newWidth The width of the Container.
	 * @param newHeight The height of the Container. */
	public FocusContainer(int newWidth, int newHeight) {
		// The container is placed at 0,0.
		super(0, 0, newWidth, newHeight, null);
	}
	
	/** Creates a container with an unset size; the arguments are not used.
	 * @param newWidth The width of the Container.
	 * @param newHeight The height of the Container. 
	 * @param newLayoutMode The layout mode of the children.
	 * @param customListener The listener for this Container. */
	public FocusContainer(int newWidth, int newHeight, int newLayoutMode, StateListener customListener) {
		super(0, 0, -1, -1, null);
	}
	//}}}

	//{{{ Layout Methods
	
	/** Adds a widget to the container's children.
	 * @param child The {@link WidgetPeer} to add to this container. */
	public final void addChild(WidgetPeer child) {

		// A child container does not wrap, so its focusNext and focusPrevious return null at its
		// ends and the focus moves on to this container's next child.
		if (child instanceof FocusContainer) {
			((FocusContainer)child).wrap = false;
		}

		// A child with no border of its own takes the container's border. borderSet is put back to
		// false so later container changes still reach it.
		if(!child.borderSet) {
			child.setBorderSize(borderSize);
			child.setBorderColor(borderColor);		
			child.borderSet = false;
		}
		
		// The first child returns here, before the auto-size code, so the container's bounds grow
		// only from the second child on.
		if (children == null) {
			children = new WidgetPeer[1];
			children[0] = child;
			return;
		}
		
		// Grows the bounds to cover the child. Example: x 10, width 50, child at x 5 with width 70
		// gives x 5 and width 55, then 70 to reach the child's right edge at 75.
		if (autoWidth) {
			if (x > child.getX()) {
				width += x-child.getX();
				x = child.getX();
			}
			if (x+width < child.getX()+child.getWidth()) {
				width += child.getX()+child.getWidth()-(x+width);
			}
		}
		
		if (autoHeight) {
			if (y > child.getY()) {
				height += y-child.getY();
				y = child.getY();
			}
			if (y+height < child.getY()+child.getHeight()) {
				height += child.getY()+child.getHeight()-(y+height);
			}
		}
		// The array grows by one element and is copied on every add.
		WidgetPeer[] temp = new WidgetPeer[children.length+1];
		
		System.arraycopy(children, 0, temp, 0, children.length);
		temp[temp.length-1] = child;
		children = temp;
	}
	
	/** Returns the child of this widget at a certain index.
	 * @param index The index of the child to get. 
	 * @return WidgetPeer if children is not null and index is valid,
	 * else null. */
	private WidgetPeer childAt(int index) {
		WidgetPeer toReturn = null;
		if (children != null && index >= 0 && index < children.length) {
			toReturn = (children[index]);
		}
		return toReturn;
	}
	
	/** Selects a child at a certain index. This child will show as border and receive
	 * keyboard events. 
	 * @param index The index of the child to highlight. */
	public final void selectChild(int index) {
		// index must be a valid child index; otherwise childAt returns null and setBordered throws
		// NullPointerException.
		if(selected != -1) {
			childAt(selected).setBordered(false);
		}
		selected = index;
		childAt(index).setBordered(true);
	}
	
	public void move(int x, int y) {
		super.move(x,y);
		
		if (children != null) {
			for (int i=0; i<children.length; i++) {
				// Each child gets the same arguments as the container.
				children[i].move(x,y);
			}
		}
	}
	/** Overrides {@link WidgetPeer#setBorderSize(int)} to also set the
	 * {@link WidgetPeer} children's {@link WidgetPeer#setBorderSize(int) borderSize}. 
	 * @param newBorderSize The newBorderSize of this Container and all of its children. */
	public final void setBorderSize(int newBorderSize) {
		super.setBorderSize(newBorderSize);
		
		for(int i = 0; children != null && i < children.length; i++) {
			if(!children[i].borderSet) {
				children[i].setBorderSize(newBorderSize);
				children[i].borderSet = false;
			}
		}
	}
	/** Overrides {@link WidgetPeer#setBorderColor(int)} to also set the
	 * {@link WidgetPeer} children's {@link WidgetPeer#setBorderColor(int) borderColor} 
	 * @param newBorderColor The newBorderColor of this Container and all of its children. */
	public final void setBorderColor(int newBorderColor) {
		super.setBorderColor(newBorderColor);
		
		for(int i = 0; children != null && i < children.length; i++) {
			if(!children[i].borderSet) {
				children[i].setBorderColor(newBorderColor);
				children[i].borderSet = false;
			}
		}
	}
	/** Overrides {@link WidgetPeer#setBordered(boolean)} to also set the
	 * selected child's {@link WidgetPeer#setBordered(boolean) bordered}.
	 * @param newBordered The newBordered of this Container and its selected child. */
	public final void setBordered(boolean newBordered) {
		super.setBordered(newBordered);
		if (selected >= 0 && selected < children.length)
		children[selected].setBordered(newBordered);
	}
	/** Implements {@link WidgetPeer#layout()}; the children keep their positions. */
	protected void layout() {
	}
	
	//}}}
	
	//{{{ MIDlet methods
	
	protected void paintContent(Graphics g) {
		if (background!=null) {
			tileImage(g,background,x,y,width,height,0);
		}
		for (int i=0; children!=null && i<children.length; i++) {
			children[i].paint(g);
		}
	}

	/** Override {@link WidgetPeer#update()} and call each child's update function as well. */
	public void update() {			
		if (children != null) for (int i=0; i<children.length && children != null; i++) {
			{
				children[i].update();
			}
		}
	}
	
	/** Moves the focus when {@link #nextKey} or {@link #prevKey} is pressed,
	 * else passes the key to the selected child.
	 * @param keyCode The constant of the Canvas keypress. */
	public void scrollByKey(int keyCode) {
		if (nextKey==keyCode) {
			focusNext();
		} else if (prevKey == keyCode) {
			focusPrevious();
		} else {
			// Other keys go to the selected child and are ignored when none is selected.
			if (selected != -1) {
				children[selected].scrollByKey(keyCode);
			}
		}
	}
	
	/**
	 * Moves the focus forward and returns the newly focused leaf widget, or null at the end when
	 * wrap is off. A selected child container is asked first, so focus runs through its children
	 * before leaving it.
	 */
	private WidgetPeer focusNext() {
		WidgetPeer next;
		next = null;
		
		// if no items then return
		if (children==null || children.length==0 || selected >= children.length) {
			return null;
		} 
		
		// if item is selected, remove its selection
		if (selected>=0 && selected < children.length-1 || selected == children.length-1 && wrap) {
			children[selected].setBordered(false);
		}
		
		boolean selectNext;

		// step forward at once unless a container is selected
		selectNext = (selected == -1 || (selected >= 0 && selected < children.length && !(children[selected] instanceof FocusContainer)));
		
		// go through children until new one is found.
		// containers are searched recursively
		while (true) {
			if (selectNext) {
				selected++;
				selectNext = false;
			} else {
				if (next!=null || selected >= children.length) {
					break;
				}
				
				// Invisible children are skipped.
				if(!children[selected].visible) {
					selectNext = true;
					continue;
				}
				if (children[selected] instanceof FocusContainer) {
					// A nested container with nothing left ahead returns null; its selection is
					// reset and the search moves on to the next child.
					next = ((FocusContainer)children[selected]).focusNext();
					if (next == null) {
						((FocusContainer)children[selected]).selected = -1;
						selectNext = true;
					}
					continue;
				} else {
					next = children[selected];
					continue;
				}
			}
		}
		
		// when the end of the list is reached, set the selection to
		// children 0 if wrap
		if (selected >= children.length) {
			// With wrap, child 0 is bordered as it stands, with no visibility check and without
			// descending into it if it is a container.
			if (wrap) {
				selected = 0;
				next = children[0];
			} else selected--;
		}
		
		// set effect on selected item
		if (next != null) {
			next.setBordered(true);
		}

		return next;
	}
	
	/**
	 * Moves the focus backward and returns the newly focused widget, or null at the start when
	 * wrap is off.
	 */
	private WidgetPeer focusPrevious() {
		WidgetPeer prev;
		prev = null;
		
		// if no items then return
		if (children==null || children.length==0 || selected < 0) {
			// A container with nothing selected yields null; the parent handles that case by
			// entering it at its last child.
			return null;
		} 
		
		// if item is selected, remove its selection
		if (selected>0 && selected < children.length || selected == 0 && wrap) {
			
			children[selected].setBordered(false);
		}
		
		// step back at once unless a container is selected
		if (selected >= 0 && selected < children.length && !(children[selected] instanceof FocusContainer)) {
			// A selected container stays selected, so its own focus can move back first.
			selected--;
		}
		
		// go through children until new one is found.
		// containers are searched recursively
		while (prev==null && selected >= 0) {
			if(!children[selected].visible) {
				selected--;
				continue;
			}
			if (children[selected] instanceof FocusContainer) {
				FocusContainer container = (FocusContainer)children[selected];
				// Entering a container from behind selects its last child directly, without a
				// visibility check.
				if (container.selected == -1) {
					container.selected = container.children.length-1;
					prev = container.children[container.selected];
					prev.setBordered(true);
				} else {
					prev = container.focusPrevious();
				}
				if (prev == null) {
					((FocusContainer)children[selected]).selected = -1;
					selected--;
				} 
				continue;
			} else {
				prev = children[selected];
			}
		}
		
		// when the start of the list is reached, set the selection to
		// the last child if wrap
		if (selected == -1) {
			if (wrap) {
				// Wrapping to a last child that is a container enters it at its own last child.
				selected = children.length-1;
				if (children[children.length-1] instanceof FocusContainer) {
					FocusContainer last = (FocusContainer)children[selected];
					last.selected = last.children.length-1;
					prev = last.children[last.selected];
					prev.setBordered(true);
				} else {
					prev = children[children.length-1];
				}
			} else selected++;
		}
				
		// set effect on selected item
		if (prev != null) {
			prev.setBordered(true);
		}
		
		return prev;
	}
	//}}}
		
}
