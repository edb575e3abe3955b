package com.norlenor;

import javax.microedition.lcdui.Graphics;

/**<P>
 *		The scrolling viewport of a {@link ScrollScreen}. It keeps the bounds of the
 *	visible area apart from the bounds of its contents and draws a scroll bar at
 *	the right edge of the visible area.</P>
 **/
public final class ScrollContent extends FocusContainer {
	/*************************************************************************************
	 *								instance variables													 							 *
	 *************************************************************************************/
	int contentX = 0,// Bounds of the visible area
			contentY = 0,
			contentWidth = 0,
			contentHeight = 0;
	/**
	 * Scroll bar drawn by paintContent() and placed by layout(). It may be null, in which case
	 * scrolling reserves no width.
	 */
	private ImageProgressBar scrollBar = null;// the scroll bar
	private ImageProgressBar spareScrollBar = null;
												/////////////////////////////////////////////////////////
	
	private int animSteps = 0;
	private int animRemaining = 0;
	private boolean animVertical = true;
	
	/**
	 *		Creates the viewport with a visible area of 500 by 500 at the origin.
	 *	@param bar	the scroll bar to draw
	 **/
	public ScrollContent(ImageProgressBar bar) {
		super(0, 0, 0, null);
		contentX = contentY = 0;
		// The visible area starts at 500 by 500 until setWidth() or setHeight() change it.
		contentWidth = contentHeight = 500;
		
		scrollBar = bar;
		spareScrollBar = null;
		
		// Finalize the layout
		layout();
	}// end constructor
/////////////////////////////////////////////////////////		
	
	/**
	 *		Places the scroll bar at the right edge of the visible area.
	 **/
	protected final void layout() {
		if(scrollBar != null) {
			scrollBar.y = contentY;
			scrollBar.height = contentHeight;
			// Right-aligned inside the visible area, so the scroll bar's width must be set before
			// layout() runs.
			scrollBar.x = contentX + contentWidth - scrollBar.width;
		}//end scroll bar != null
	}// end layout()
/////////////////////////////////////////////////////////

	/**
	 *		Attempts to scroll this by relative amount in one dimension. The contents
	 *	are not moved past the edges of the visible area; the scroll bar's width is
	 *	left free on the right.
	 *	@param amount	the amount to scroll
	 *	@param vertical	a value indicating if this vertical (true) or not
	 **/
	public final void scrollBy(int amount, boolean vertical) {
		// A positive amount moves the contents up while their bottom lies below the visible
		// bottom. With visible 0..200, contents at 0 with height 300 and amount 150, newY becomes
		// -150, clamped to -100 so the bottoms meet.
		int size = (scrollBar != null) ? scrollBar.width : 0,
				newX = x, newY = y;
		if(vertical) {
			if(amount > 0) {
				if(newY + height > contentY + contentHeight)
					if((newY -= amount) + height < contentY + contentHeight)
						newY = contentY + contentHeight - height;
			} else if(newY < contentY)
				if((newY -= amount) > contentY)
					newY = contentY;
		} else {
			if(amount > 0) {
				if(newX + width > contentX + contentWidth - size)
					if((newX -= amount) + width < contentX + contentWidth - size)
						newX = contentX + contentWidth - width - size;
			} else if(newX < contentX)
				if((newX -= amount) > contentX)
					newX = contentX;
		}// end if(vertical) else (horizontal)
		
		// Calls the inherited move(), not the override, so only the contents shift and the visible
		// area stays put.
		super.move(newX - x, newY - y);
	}// end scrollBy(int,boolean)
/////////////////////////////////////////////////////////
	
	/** Moves this together with its visible area */
	public final void move(int x0, int y0) {
		// Shifts the contents and the visible area together, then re-places the scroll bar.
		super.move(x0, y0);
		contentX += x0;
		contentY += y0;
		layout();
	}//end move(int,int)
/////////////////////////////////////////////////////////
	
	/** setX(int) */
	public final void setX(int x) { setPosition(x, contentY); }
	
	/**	getX() */
	public final int getX() { return contentX; }
/////////////////////////////////////////////////////////
	
	/** setY(int) */
	public final void setY(int y) { setPosition(contentX, y); }
	
	/**	getY() */
	public final int getY() { return contentY; }
/////////////////////////////////////////////////////////
	
	/**	getWidth() */
	public final int getWidth() { return contentWidth; }
	
	/**	getHeight() */
	public final int getHeight() { return contentHeight; }
	public final int excessWidth() {
		// How far the contents exceed the visible width. It is negative when they are narrower.
		return width - contentWidth;
	}// end excessWidth()
	public final boolean canScrollDown() {
		if (y + height > contentY + contentHeight)
			return true;
		else
			return false;
	}// end canScrollDown()
	
	public final boolean canScrollUp() {
		if (y < contentY)
			return true;
		else
			return false;
	}// end canScrollUp()
	
	public final int excessHeight() {
		// How far the contents exceed the visible height. With contents 300 and view 200 it is
		// 100.
		return height - contentHeight;
	}// end excessHeight()
	
	// setWidth(int)
	public final void setWidth(int width) { contentWidth = width; layout(); }
	// setHeight
	public final void setHeight(int height) { contentHeight = height; layout(); }
/////////////////////////////////////////////////////////
	
	/**
	 *		Paints the contents of this and then the scroll bar, after passing it the
	 *	current scroll position and the visible area.
	 **/
	protected final void paintContent(Graphics g) {
		/////////////////////////////////////////////////////////
		// Superize first
		super.paintContent(g);
		
		// Now draw me.
		if(scrollBar != null) {
			scrollBar.setValues(y, height, contentY, contentHeight);
			scrollBar.paint(g);
		}// end if(scrollBar != null)
	}// end paintContent(Graphics)
/////////////////////////////////////////////////////////
	
	/**
	 *		Updates this and, while a scroll animation is pending, scrolls one step
	 *	whenever the tick counter reaches zero.
	 **/
	public final void update() {
		super.update();
		
		if(animSteps != 0) {
			animTicks++;
			if(animTicks == 0) {
				// Each step takes an even share of what remains, so the steps always add up. For
				// 100 over 3 steps: 33, 33, then 34.
				int animate = animRemaining / animSteps;
				
				scrollBy(animate, animVertical);
				
				// Shift the animation
				animRemaining -= animate;
				animSteps--;
				
				animTicks = 0;
			}// end if(time to step?)
		}//end if(animSteps != 0)
	}// end update()
/////////////////////////////////////////////////////////
	
	// Key codes: -1 up, -2 down, -3 left, -4 right
	public final void scrollByKey(int scrollDirection) {
		// Vertical and horizontal checks are independent. Horizontal steps also use a fifth of
		// contentHeight.
		if (scrollDirection == -2)
			scrollBy(contentHeight / 5, true);
		else if (scrollDirection == -1)
			scrollBy(-contentHeight / 5, true);
		if (scrollDirection == -4)
			scrollBy(contentHeight / 5, false);
		else if (scrollDirection == -3)
			scrollBy(-contentHeight / 5, false);
	}

}//end class ScrollContent
