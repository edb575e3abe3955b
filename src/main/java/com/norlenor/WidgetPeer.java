package com.norlenor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**<P>
 *		A widget is an object which can be drawn and be interacted with. It has a
 *	position, a size, an optional background color and an optional border.</P>
 **/
public abstract class WidgetPeer {
	/**
	 * Bounds of this in painting coordinates. ScrollContent treats them as the bounds of its
	 * contents.
	 */
	protected int x = 0,
								y = 0,// The Y of this
								
								width = 0,// The width and height of this
								height = 0;
	boolean autoWidth = true,// A value indicating if the width and height of this is automatic or manually set
								autoHeight = true;
	protected boolean visible = true;// A value indicating if this is visible
	/**
	 * Bit flags for the border sides. ALL_BORDER has all four bits set.
	 */
	private static final int TOP_BORDER = 0x08,// The border side codes....
													BOTTOM_BORDER = 0x04,
													RIGHT_BORDER = 0x02,
													LEFT_BORDER = 0x01,
													ALL_BORDER = 0x0F;
	private byte borderSides = ALL_BORDER;// The borders that will be drawn...
	protected int borderSize = 0;// A value indicating the size of the border on this.
	protected int borderColor = 0;
	public int backgroundColor = -1;// The background color of this (Not set = -1)
	protected boolean bordered = false;// A value indicating if this is "bordered" ie, will draw a border around itself
	boolean borderSet = false;
	public StateListener listener = null;// The StateListener who will hear of events that originate from this
	/************************************************************************************************
	 *																															 *
	 *										Constructors 																  			 *
	 *																															 *
	 ************************************************************************************************/
	/** Default constructor */
	protected WidgetPeer() {}
	
	/**
	 *		Creates this with the given bounds and listener. A width or height of -1
	 *	marks that dimension as automatic.
	 **/
	protected WidgetPeer(int px, int py, int pwidth, int pheight, StateListener plistener) {
		// Cache
		x = px;
		y = py;
		width = pwidth;
		// A size of -1 marks that dimension as automatic and is also stored as the size itself.
		autoWidth = pwidth == -1;
		height = pheight;
		autoHeight = pheight == -1;
		listener = plistener;
	}//end public access constructor
	/********************************************************
	 *							Position/size accessed										*
	 ********************************************************/
	
	/*
	 * Setters of the position go through setPosition
	 */
	public void setX(int px) { setPosition(px, y); }
	public int getX() { return x; }
	public void setY(int py) { setPosition(x, py); }
	public int getY() { return y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	/**
	 * Every size change runs layout(), so setSize() runs it twice.
	 */
	public void setWidth(int width) { autoWidth = (width == -1); this.width = width; layout(); }
	public void setHeight(int height) { autoHeight = (height == -1); this.height = height; layout(); }
	public final void setSize(int pwidth, int pheight) { setWidth(pwidth); setHeight(pheight); }
	
	/********************************************************
	 *						Modification																*
	 ********************************************************/
	// Visibility
	public final boolean isVisible() { return visible; }
	public void setVisible(boolean value) { visible = value; }
	
	// Border
	public final int getBorderSize() { return borderSize; }
	/**
	 * borderSet is raised before the check, so a negative value still sets it while leaving
	 * borderSize unchanged.
	 */
	public void setBorderSize(int value) { borderSet = true; if (value < 0) throw new IllegalArgumentException("Border size cannot be negative!"); borderSize = value; }
	public void setBorderColor(int value) { borderSet = true; borderColor = value; }
	public final boolean isBordered() { return bordered; }
	public void setBordered(boolean value) { bordered = value; }
	
	//Layout
	public void move(int ox, int oy) { x += ox; y += oy; layout(); }
	/**
	 * Every position change goes through move(), so a subclass overriding move() sees all of them,
	 * including setX() and setY().
	 */
	public final void setPosition(int px, int py) { move(px - x, py - y); }
	
	// Listener
	public final void notifyListener(boolean value) {
		if (listener != null)
			listener.onStateChanged(this, value);
	}
	
	
	/********************************************************
	 *			Drawing and updating functionality									*
	 ********************************************************/
	/**
	 *		Paints the background and border of this and then its contents, clipped
	 *	to its bounds. For a {@link ScrollContent} the background and border are drawn
	 *	around its content area.
	 *	@param g	the graphics context to paint on
	 **/
	public final void paint(Graphics g) {
		if (!visible)
			return;
		//Store the previous state of the contexts
		/////////////////////////////////////////////////////////
		
		int px = 0, py = 0, pwidth = 0, pheight = 0;
		// A ScrollContent paints its background, border and clip over the visible area, not its
		// contents. Its bounds are swapped out here and must be put back on every exit path.
		if (this instanceof ScrollContent) {
			// Store and modify the peer's coords to the content coords
			ScrollContent sc = (ScrollContent)this;
			px = sc.x; sc.x = sc.contentX;// Store x and write contentX
			py = sc.y; sc.y = sc.contentY;// Store y and write contentY
			pwidth = sc.width; sc.width = sc.contentWidth;// Store width and write contentWidth
			pheight = sc.height; sc.height = sc.contentHeight;// Store height and write contentHeight
		}// end if
		
		// 
		int color = g.getColor(),
				clipx = g.getClipX(), clipy = g.getClipY(),
				clipw = g.getClipWidth(), cliph = g.getClipHeight();
		
		// Ensure they are visible. return
		if(x > clipx + clipw || y > clipy + cliph ||
				x + width < clipx || y + height < clipy) {
			// Reached when the bounds lie wholly outside the clip. Strict comparisons mean a
			// widget touching the clip edge still paints. A ScrollContent gets its bounds back.
			if (this instanceof ScrollContent) {
				x = px;
				y = py;
				width = pwidth;
				height = pheight;
			}
			return;
		}

		// Set the new clip
		int newx = Math.max(x, clipx), newr = Math.min(x + width, clipx + clipw);
		// The clip becomes the intersection of the bounds and the caller's clip. For x 10, width
		// 100 and clip 0..50, it is 10..50.
		int newy = Math.max(y, clipy), newb = Math.min(y + height, clipy + cliph);
		g.setClip(newx, newy, newr - newx, newb - newy);
		/////////////////////////////////////////////////////////
		
		// Paint the border... before its contents
		boolean border = bordered && borderSize != 0;
		/////////////////////////////////////////////////////////
		
		int arcw = 0, arch = 0;
		if (borderSides == ALL_BORDER) {
			if (width < 0)
				arcw = width;
			if (height < 0)
				arch = height;
		}//end if
		
		if(backgroundColor != -1) {// If a background is set, draw it
			g.setColor(backgroundColor);
			if(borderSides == ALL_BORDER && arcw > 0 && arch > 0)
				DrawUtils.fillRoundRect(g, x, y, width, height, arcw, arch);
			else
				g.fillRect(x, y, width, height);
		}// end if
		
		if(!border) {
			if(!bordered) {
			}
		} else {
			// With border true both branches are taken, so these are always borderColor and
			// borderSize.
			int color2 = 0;
			int size2 = 0;
			if(border) {
				color2 = borderColor;
				size2 = borderSize;
			}
			g.setColor(color2);
			/////////////////////////////////////////////////////////
			
			
			if(borderSides == ALL_BORDER && arcw > 0 && arch > 0) {
				DrawUtils.drawRoundRect(g, x, y, width - 1, height - 1, arcw, arch);
				
				while(--size2 > 0) {
					DrawUtils.drawRoundRect(g, x + size2, y + size2,
																width - 1 - (size2 << 1), height - 1 - (size2 << 1),
																arcw - (size2 << 1), arch - (size2 << 1));
					DrawUtils.drawRoundRect(g, x + size2, y + size2,
																width - 1 - (size2 << 1), height - 1 - (size2 << 1),
																arcw - (size2 << 1) + 2, arch - (size2 << 1) + 2);
				}// end while(size>0)
			} else {
				// Each side is a filled strip borderSize thick inside the bounds. Where two sides
				// meet, the corner is painted twice.
				if((borderSides & TOP_BORDER) == TOP_BORDER)
					g.fillRect(x, y, width, size2);
				if((borderSides & BOTTOM_BORDER) == BOTTOM_BORDER)
					g.fillRect(x, y + height - size2, width, size2);
				if((borderSides & RIGHT_BORDER) == RIGHT_BORDER)
					g.fillRect(x + width - size2, y, size2, height);
				if((borderSides & LEFT_BORDER) == LEFT_BORDER)
					g.fillRect(x, y, size2, height);
			}// end if(all borders?) else (single sides)
		}// end if(border?) else(!bordered)
		/////////////////////////////////////////////////////////
		
		// Find where the border ends and apply it as a clip to our children
		int bx = (bordered) ? borderSize : 0,
				by = (bordered) ? borderSize : 0;
		
		// Set the new clip
		newx = Math.max(newx, x + bx); newr = Math.min(newr, x + width - bx);
		// Children are clipped inside the border. With x 10, width 100 and border 2, they paint
		// within 12..108. An unbordered widget gives its children the full area.
		newy = Math.max(newy, y + by); newb = Math.min(newb, y + height - by);
		g.setClip(newx, newy, newr - newx, newb - newy);
		
		// Restore the stored coords before painting the contents
		if (this instanceof ScrollContent) {
			// Restored before paintContent() so the contents and scroll bar see the scrolled
			// coordinates, not the visible area.
			x = px;
			y = py;
			width = pwidth;
			height = pheight;
		}
			
		// Contents paint under the reduced clip. The caller's clip and colour are put back
		// afterwards, so siblings are unaffected.
		paintContent(g);
		
		// Restore context state
		g.setClip(clipx, clipy, clipw, cliph);
		g.setColor(color);
	}//end paint(Graphics)
	/********************************************************
	 *					Layout of this itself														*
	 ********************************************************/

	/**
	 *		Updates the layout of this after its position or size changed.
	 **/
	protected abstract void layout();
	
	/**
	 *		Paints/draws the contents of this.
	 *	@param g						the graphics context to paint on
	 **/
	protected abstract void paintContent(Graphics g);
	/********************************************************
	 *					Modification																*
	 ********************************************************/
	/**
	 *		Commands this widget to update any operations that are running, such as
	 *	animating the interface.
	 **/
	public abstract void update();
	/********************************************************
	 *								View																			*
	 ********************************************************/
	/**
	 *		Commands this widget to scroll its view in the direction of the given key.
	 *	@param scrollDirection	the key code indicating the desired direction to scroll
	 **/
	public abstract void scrollByKey(int scrollDirection);
	/********************************************************
	 *							Utility																		*
	 ********************************************************/
	/**
	 *		Draws an image in a tiled pattern within the referenced rectangle.
	 *	@param g				the graphics context to effect
	 *	@param image		the image to draw in a tiled pattern
	 *	@param rx				the left most co-ordinate in g's orientation of the rectangle to
	 *									paint into
	 *	@param ry				the top most co-ordinate in g's orientation of the rectangle to
	 *									paint into
	 *	@param rw				the width of the rectangle to paint into
	 *	@param rh				the height of the rectangle to paint into
	 *	@param transform	one of {@link Sprite}'s {@code TRANS_} constants to be
	 *										applied to each each new drawn image. See {@link DrawUtils#drawImageRegion(Graphics, Image, int, int, int, int, int, int, int, int)}
	 *										({@code g, img, 0, 0, img.getWidth, img.getHeight, trans, rx, ry, anchor})
	 **/
	public static void tileImage(Graphics g, Image image, int rx, int ry, int rw, int rh, int transform) {
		int sizeX = 0, sizeY = 0;
		
		/////////////////////////////////////////////////////////
		// Ensure that the clip is set
		int oldx = g.getClipX(), oldy = g.getClipY();
		int oldw = g.getClipWidth(), oldh = g.getClipHeight();
		// The tiling rectangle is intersected with the current clip. Tiles running past its right
		// or bottom edge are cut off there.
		int leftx = (rx > oldx) ? rx : oldx;
		int rightx = (rx + rw < oldx + oldw) ? rx + rw : oldx + oldw;
		int topy = (ry > oldy) ? ry : oldy;
		int bottomy = (ry + rh < oldy + oldh) ? ry + rh : oldy + oldh;
		g.setClip(leftx, topy, rightx - leftx, bottomy - topy);
		/////////////////////////////////////////////////////////
		
		if(image != null) {
			// Calculate the size of the tiles as the image if not transformed, else the
			// dimensions swap
			sizeX = image.getWidth();
			sizeY = image.getHeight();
			// Tile size is measured after the transform, so rotations by 90 or 270 swap width and
			// height.
			if(transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270
									|| transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
				sizeX = image.getHeight();
				sizeY = image.getWidth();
			}// end if(transposed?)
			
			int y = ry;
			// The do-while always draws at least one row, even when rh is zero or negative. The
			// inner loop draws nothing when rw is not positive.
			do {
				for(int x = rx; x < rx + rw; x += sizeX) {
					DrawUtils.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.LEFT | Graphics.TOP);
				}// end for(x -> width)
			} while((y += sizeY) < ry + rh);
		}// end if(image != null)
		/////////////////////////////////////////////////////////
		
		// Restore the old clip
		g.setClip(oldx, oldy, oldw, oldh);
	}//end tileImage(Graphics, Image, int, int, int, int, int)

}//end class WidgetPeer
