package com.norlenor;

import javax.microedition.lcdui.Image;

/**<P>
 *		Basically this a screen that implements vertical scrolling. If the contents of
 *	the screen do not fill the entire screen, then nothing... if they do, scroll.</P>
 **/
public class ScrollScreen extends LinearPanel {
	/*************************************************************************************
	 *							static final constants									 								 *
	 *************************************************************************************/
	
	/** Border color for the content border **/
	static final int BORDER_COLOR = 0xFFFFFF;
												/////////////////////////////////////////////////////////
	
	/*************************************************************************************
	 *								instance variables													 							 *
	 *************************************************************************************/
	private ImageProgressBar scrollImages;// the image progress bar who is the scroll bar
	 
												/////////////////////////////////////////////////////////
	
	/**
	 *		Builds the scroll bar from its images and creates the scrolling canvas
	 *	with a white border of size 2.
	 **/
	public ScrollScreen() {
		// Width follows the contents. The six loaded images become the scroll bar, which the
		// content viewport draws at its right edge.
		autoWidth = true;
		Image scrollTrack = ImageResources.loadImage(139);
		Image scrollPlane = ImageResources.loadImage(137);
		Image scrollPole = ImageResources.loadImage(135);
		Image scrollPill = ImageResources.loadImage(136);
		Image scrollUp = ImageResources.loadImage(138);
		Image scrollDown = ImageResources.loadImage(140);
		scrollImages = new ImageProgressBar(scrollUp, scrollDown, scrollPill, scrollPlane, scrollPole, scrollTrack);
		canvas = new ScrollContent(scrollImages);
		canvas.setBorderSize(2);
		canvas.setBorderColor(BORDER_COLOR);
	}//end constructor
/////////////////////////////////////////////////////////
	
	/** getContent() */
	final ScrollContent getContent() {
		return (ScrollContent)getPeer();
	}

	/**
	 *		Updates this and then scrolls the content vertically by the difference
	 *	between its height and the space it has above.
	 **/
	public void update() {
		// Superize and gather the scroll content
		canvas.update();
		ScrollContent content = (ScrollContent)getPeer();
		// With a visible height of 200 and contents 300 high, excessHeight() is 100 and the
		// amount is -100. A negative amount moves the contents only while they sit above the top
		// of the visible area, and never past that top.
		content.scrollBy(-(content.getHeight() - content.excessHeight()), true);
	}// end update()
/////////////////////////////////////////////////////////
	
	/** Moves this and scrolls the content the same way as {@link #update()} */
	public final void setPosition(int nx, int ny) {
		super.setPosition(nx, ny);
		
		ScrollContent content = (ScrollContent)getPeer();
		// Repeats the correction from update() so the contents are re-clamped against the visible
		// area after every move.
		content.scrollBy(-(content.getHeight() - content.excessHeight()), true);
	}// end setPosition(int,int)
/////////////////////////////////////////////////////////
	
	/**	getAbsoluteY() */
	final int getAbsoluteY() {
		return getPeer().getY();
	}//end getAbsoluteY()
/////////////////////////////////////////////////////////

	/** setSize(int,int) */
	public final void setSize(int w, int h) {
		super.setSize(w, h);
	}// end setSize(int,int)
/////////////////////////////////////////////////////////
	
	/**	getHeight() */
	public final int getHeight() {
		return getPeer().getHeight();
	}//end getHeight()
/////////////////////////////////////////////////////////
	
	/**	getWidth() */
	public final int getWidth() {
		return getPeer().getWidth();
	}//end getWidth()
/////////////////////////////////////////////////////////
	
	/**	handleKeyPressed(int) */
	boolean handleKeyPressed(int keyMask) {
		boolean didWork = false;
		Widget focused;
		
		// If the focused item wants to handle the event, let it. The index of the item will not change
		if((focused = getFocused()) != null)
			didWork = focused.handleKeyPressed(keyMask);
		
		// If the focused item didnt handle the key event, take appropriate action
		// Key codes: -1 up, -2 down, -3 left, -4 right
		int vOff = -1;
		// Only the four arrow codes are handled here. Any other key returns whatever the focused
		// item reported.
		if(!didWork && (keyMask == -1 || keyMask == -3 || keyMask == -2 || keyMask == -4)) {
			boolean forward = (keyMask == -2 || keyMask == -4);
			ScrollContent content = (ScrollContent)getPeer();
			Widget next = findFocusable(forward, false);
			
			if(next != null) {
				// Offset of next from the top of the view; zero when it lies inside the view
				vOff = next.getAbsoluteY() - content.getY();
				// With next at 250, view top 100, next height 40 and view height 200, vOff is 150
				// + 40 - 200 = -10, clamped to 0, so focus moves. An item above the top keeps a
				// negative vOff, and no next keeps -1; both fall through to scrolling.
				if(vOff > 0) {
					vOff += next.getHeight() - content.getHeight();
					if(vOff < 0)
						vOff = 0;
				}// end if(vOff > 0)

				// Call LinearPanel to handle the focus
				if(vOff == 0) {
					// Focus moves only when the next item fits wholly inside the visible area.
					didWork = super.moveFocus(forward, false);
				}// end if(!didWork)
			}// end if(next != null)
			
			// If the focus was not moved, scroll the canvas instead
			if(vOff != 0) {	
				// A step is a fifth of the canvas height, 40 for a height of 200. didWork reports
				// whether scrolling in that direction was possible at all.
				if(keyMask == -1 && (content.excessWidth() < content.getHeight())) {
					if((didWork = content.canScrollUp()) == true)
						content.scrollBy(-canvas.getHeight() / 5, true);
				} else if(keyMask == -2 && (content.excessHeight() != 0)) {
					if((didWork = content.canScrollDown()) == true)
						content.scrollBy(canvas.getHeight() / 5, true);
				}// end if(down works?)
			}// end if(didnt work?)
		}// end if(up or down)
		
		return didWork;
	}//end handleKeyPressed(int)
	/////////////////////////////////////////////////////////
	
	/** layoutChild(Widget,Widget) : @Override : Covers for the canvas */
	public final void layoutChild(Widget child, Widget previous) {
		// Starts from the peer's position. Alignment then sets the cross axis, and a previous
		// child sets the stacking axis.
		int newx = getPeer().getX(), newy = getPeer().getY();
		
		// orientation: 0 horizontal, 1 vertical; alignment: 0 centered, 2 at the end
 		if (orientation == 0) {
			if (alignment == 0) {
				// A centred child larger than twice alignOffset passes its overhang to shift().
				// With offset 30 and child 100, the shift is 20 and newy lies 20 above the peer.
				if (child.getHeight() > 2 * alignOffset && alignOffset > 0)
					shift(0, child.getHeight() / 2 - alignOffset);
				
				newy += alignOffset - child.getHeight() / 2;
			} else if (alignment == 2) {
				if (child.getHeight() > alignOffset && alignOffset > 0)
					shift(0, child.getHeight() - alignOffset);
				
				newy += alignOffset - child.getHeight();
			}
		} else if (orientation == 1) {
			if (alignment == 0) {
				if (child.getWidth() > 2 * alignOffset && alignOffset > 0)
					shift(child.getWidth() / 2 - alignOffset, 0);
				
				newx += alignOffset - child.getWidth() / 2;
			} else if (alignment == 2) {
				if (child.getWidth() > alignOffset && alignOffset > 0)
					shift(child.getWidth() - alignOffset, 0);
				
				newx += alignOffset - child.getWidth();
			}
		}
		
		// The stacking axis is always taken from the previous child's far edge plus spacing, so
		// only the first child keeps the peer's coordinate there.
		if (previous != null) {
			if (orientation == 0)
				newx = previous.getPeer().getX() + previous.getPeer().getWidth() + spacing;
			else if (orientation == 1)
				newy = previous.getPeer().getY() + previous.getPeer().getHeight() + spacing;
		}
		
		child.getPeer().setPosition(newx, newy);
	}//end layoutChild(Widget,Widget)
	/////////////////////////////////////////////////////////
	
}//end class ScrollScreen
