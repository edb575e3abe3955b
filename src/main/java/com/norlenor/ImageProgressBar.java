/*
 * Draws a bar built from images. A track image is tiled between two end caps, and a fill segment
 * is drawn over it. The fill's length is progress as a share of total, and its place along the bar
 * is position minus offset as a share of total minus progress. setValues stores the four numbers
 * and paintContent reads them on each paint. The constructor records image heights as the cap and
 * fill-end sizes and calls layout, which sizes the bar across from its widest or tallest image.
 * With no tile image the fill is a plain black rectangle.
 */
package com.norlenor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageProgressBar extends WidgetPeer
{
	private Image firstCap;
	private Image lastCap;
	private int firstCapSize;
	private int lastCapSize;
	private int fillStartSize;
	private int fillEndSize;
	private Image fillStart;
	private Image fillTile;
	private Image fillEnd;
	private Image track;
	int offset;
	int total;
	int position;
	int progress;
	private int maxSize;
	private boolean vertical;
	
	public final void setVisible(boolean value)
	{
		visible = value;
	}

	public ImageProgressBar(Image start, Image end, Image endFill, Image tileFill, Image startFill, Image bg)
	{
		firstCap = null;
		lastCap = null;
		firstCapSize = 0;
		lastCapSize = 0;
		fillStartSize = 0;
		fillEndSize = 0;
		fillStart = null;
		fillTile = null;
		fillEnd = null;
		track = null;
		maxSize = 0;
		vertical = true;
		// The start image becomes lastCap, drawn at the bottom or left, and the end image becomes
		// firstCap, drawn at the top or right.
		lastCap = start;
		firstCap = end;
		fillStart = startFill;
		fillTile = tileFill;
		fillEnd = endFill;
		track = bg;
		// Cap and fill-end sizes are image heights taken once here, and paintContent uses them as
		// lengths along the bar in both orientations.
		if (firstCap != null)
			firstCapSize = firstCap.getHeight();
		if (lastCap != null)
			lastCapSize = lastCap.getHeight();
		if (fillStart != null)
			fillStartSize = fillStart.getHeight();
		if (fillEnd != null)
			fillEndSize = fillEnd.getHeight();
		layout();
	}

	/**
	 * Sets width (vertical with autoWidth) or else height (with autoHeight) to the largest
	 * matching dimension among the six images. maxSize persists between calls and is only raised,
	 * so a later call never yields a smaller size than an earlier one.
	 */
	protected final void layout()
	{
		if (vertical && autoWidth)
		{
			if (firstCap != null)
				maxSize = Math.max(firstCap.getWidth(), maxSize);
			if (lastCap != null)
				maxSize = Math.max(lastCap.getWidth(), maxSize);
			if (fillStart != null)
				maxSize = Math.max(fillStart.getWidth(), maxSize);
			if (fillTile != null)
				maxSize = Math.max(fillTile.getWidth(), maxSize);
			if (fillEnd != null)
				maxSize = Math.max(fillEnd.getWidth(), maxSize);
			if (track != null)
				maxSize = Math.max(track.getWidth(), maxSize);
			width = maxSize;
		} else
		if (autoHeight)
		{
			if (firstCap != null)
				maxSize = Math.max(firstCap.getHeight(), maxSize);
			if (lastCap != null)
				maxSize = Math.max(lastCap.getHeight(), maxSize);
			if (fillStart != null)
				maxSize = Math.max(fillStart.getHeight(), maxSize);
			if (fillTile != null)
				maxSize = Math.max(fillTile.getHeight(), maxSize);
			if (fillEnd != null)
				maxSize = Math.max(fillEnd.getHeight(), maxSize);
			if (track != null)
				maxSize = Math.max(track.getHeight(), maxSize);
			height = maxSize;
		}
	}

	public final void scrollByKey(int key)
	{
	}

	protected final void paintContent(Graphics g)
	{
		// A total of 0 would divide by zero below, and -1 also skips drawing entirely.
		if (total == 0 || total == -1)
			return;
		int barSize;
		if (vertical)
			barSize = height;
		else
			barSize = width;
		int offsetPercent;
		// Offset as a percentage of the room left for the fill. Example: position 30, offset 10,
		// total 100, progress 60 gives 20 * 100 / 40 = 50. Only negative results are clamped, and
		// when progress reaches total the offset is 0.
		if (total > progress)
			offsetPercent = ((position - offset) * 100) / (total - progress);
		else
			offsetPercent = 0;
		int percent = (progress * 100) / total;
		if (offsetPercent < 0)
			offsetPercent = 0;
		if (percent > 100)
			percent = 100;
		// At 100 percent or more the method returns before drawing anything, the track included.
		if (percent >= 100)
			return;
		int fillOffset;
		if (vertical)
		{
			if (track != null)
			{
				// Whole track tiles are drawn from just past the first cap while each still ends
				// before the last cap, then one piece is cut to the space left. Example: height
				// 100, caps 10 each, tile 30 draws tiles at 10 and 40, then a 20-pixel piece at
				// 70.
				int startPos = y + firstCapSize;
				for (; startPos + track.getHeight() <= y + height - lastCapSize; startPos += track.getHeight())
					DrawUtils.drawImageRegion(g, track, 0, 0, track.getWidth(), track.getHeight(), 0, x + width / 2, startPos, Graphics.TOP | Graphics.HCENTER);

				if (startPos < y + height - lastCapSize)
					DrawUtils.drawImageRegion(g, track, 0, 0, track.getWidth(), (y + height - lastCapSize) - startPos, 0, x + width / 2, startPos, Graphics.TOP | Graphics.HCENTER);
			}
			// Caps are drawn after the track, so they sit over its ends.
			if (firstCap != null)
				DrawUtils.drawImageRegion(g, firstCap, 0, 0, firstCap.getWidth(), firstCap.getHeight(), 0, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
			if (lastCap != null)
				DrawUtils.drawImageRegion(g, lastCap, 0, 0, lastCap.getWidth(), lastCap.getHeight(), 0, x + width / 2, y + height, Graphics.BOTTOM | Graphics.HCENTER);
		} else
		{
			if (track != null)
			{
				int startPos = x + firstCapSize;
				for (; startPos + track.getWidth() <= x + width - lastCapSize; startPos += track.getWidth())
					DrawUtils.drawImageRegion(g, track, 0, 0, track.getWidth(), track.getHeight(), 0, startPos, y + height / 2, Graphics.VCENTER | Graphics.LEFT);

				if (startPos < x + width - lastCapSize)
					DrawUtils.drawImageRegion(g, track, 0, 0, (x + width - lastCapSize) - startPos, track.getHeight(), 0, startPos, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
			}
			if (firstCap != null)
				DrawUtils.drawImageRegion(g, firstCap, 0, 0, firstCap.getWidth(), firstCap.getHeight(), 0, x + width, y + height / 2, Graphics.VCENTER | Graphics.RIGHT);
			if (lastCap != null)
				DrawUtils.drawImageRegion(g, lastCap, 0, 0, lastCap.getWidth(), lastCap.getHeight(), 0, x, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
		}
		// length of the filled part, then its offset from the bar start
		int fillSize = (barSize - firstCapSize - lastCapSize) * percent / 100;
		// Keeps room for both fill end pieces, so they do not overlap even at a tiny percent.
		if (fillSize < fillEndSize + fillStartSize)
			fillSize = fillEndSize + fillStartSize;
		// Fill start measured from the bar start. Example: barSize 100, caps 10 each, percent 40,
		// offsetPercent 50 gives fillSize 32 and (100 - 32 - 20) * 50 / 100 + 10 = 34.
		fillOffset = (barSize - fillSize - firstCapSize - lastCapSize) * offsetPercent / 100 + firstCapSize;
		if (vertical)
		{
			int fillingPos;
			// Without a tile image the whole fill span is a black rectangle across the full bar
			// width.
			if (fillTile == null)
			{
				g.setColor(0);
				g.fillRect(x, y + fillOffset, width, fillSize);
			} else
			{
				// Tiles cover the span between the fill start and fill end pieces, and the last
				// tile is clipped as for the track. The pieces are then drawn on top.
				fillingPos = y + fillOffset + fillStartSize;
				for (; fillingPos + fillTile.getHeight() <= (y + fillOffset + fillSize) - fillEndSize; fillingPos += fillTile.getHeight())
					DrawUtils.drawImageRegion(g, fillTile, 0, 0, fillTile.getWidth(), fillTile.getHeight(), 0, x + width / 2, fillingPos, Graphics.TOP | Graphics.HCENTER);

				if (fillingPos < (y + fillOffset + fillSize) - fillEndSize)
					DrawUtils.drawImageRegion(g, fillTile, 0, 0, fillTile.getWidth(), (y + fillOffset + fillSize) - fillEndSize - fillingPos, 0, x + width / 2, fillingPos, Graphics.TOP | Graphics.HCENTER);
			}
			if (fillStart != null)
				DrawUtils.drawImageRegion(g, fillStart, 0, 0, fillStart.getWidth(), fillStart.getHeight(), 0, x + width / 2, y + fillOffset, Graphics.TOP | Graphics.HCENTER);
			if (fillEnd != null)
				DrawUtils.drawImageRegion(g, fillEnd, 0, 0, fillEnd.getWidth(), fillEnd.getHeight(), 0, x + width / 2, (y + fillOffset + fillSize) - fillEndSize, Graphics.TOP | Graphics.HCENTER);
		} else
		{
			int fillingPos;
			if (fillTile == null)
			{
				g.setColor(0);
				g.fillRect(x + fillOffset, y, fillSize, height);
			} else
			{
				fillingPos = x + fillOffset + fillStartSize;
				for (; fillingPos + fillTile.getWidth() <= (x + fillOffset + fillSize) - fillEndSize; fillingPos += fillTile.getWidth())
					DrawUtils.drawImageRegion(g, fillTile, 0, 0, fillTile.getWidth(), fillTile.getHeight(), 0, fillingPos, y + height / 2, Graphics.VCENTER | Graphics.LEFT);

				if (fillingPos < (x + fillOffset + fillSize) - fillEndSize)
					DrawUtils.drawImageRegion(g, fillTile, 0, 0, (x + fillOffset + fillSize) - fillEndSize - fillingPos, fillTile.getHeight(), 0, fillingPos, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
			}
			if (fillStart != null)
				DrawUtils.drawImageRegion(g, fillStart, 0, 0, fillStart.getWidth(), fillStart.getHeight(), 0, x + fillOffset, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
			if (fillEnd != null)
				DrawUtils.drawImageRegion(g, fillEnd, 0, 0, fillEnd.getWidth(), fillEnd.getHeight(), 0, (x + fillOffset + fillSize) - fillEndSize, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
		}
	}

	public final void update()
	{
	}

	/**
	 * Only stores the values, which take effect on the next paintContent.
	 */
	public final void setValues(int position, int progress, int offset, int total)
	{
		this.position = position;
		this.progress = progress;
		this.offset = offset;
		this.total = total;
	}
}
