/*
 * Shows a TextInput as the only child added to the inherited content, optionally with an image as
 * its icon. The constructor sizes the text item to the image, or leaves the size as -1 when there
 * is no image. adjustWidth and layoutVertical later fit the item to a 240-pixel-wide area, with a
 * border margin counted only when content has no background.
 */
package com.norlenor;

import javax.microedition.lcdui.Image;

public class TextItemWidget extends ImageItem
{
	protected TextInput textItem;
	
	public final void setDefaultLayout()
	{
		textItem.setAlignment(33);
	}

	public TextItemWidget(Image image)
	{
		this("",image);
	}

	/**
	 * Uses image 145 as the default icon.
	 */
	public TextItemWidget(String s)
	{
		this(s, ImageResources.loadImage(145));
	}

	public TextItemWidget(String s, Image image)
	{
		autoWidth = false;
		int width = -1;
		int height = -1;
		textItem = new TextInput(s);
		// Without an image, the text item is inset by the border size, and a negative border
		// counts as none; with an image, no position is set here.
		if(image != null)
		{
			width = image.getWidth();
			height = image.getHeight();
		} else
		if(0 > content.getBorderSize())
			textItem.setPosition(x, y);
		else
			textItem.setPosition(x + content.getBorderSize(), y);
		textItem.setAlignment(48);
		textItem.setFont(MainView.defaultFont);
		textItem.resetScroll();
		textItem.setSize(width, height);
		if(image != null)
			textItem.setIcon(image);
		content.addChild(textItem);
		content.setWidth(textItem.getWidth());
		content.setHeight(textItem.getHeight());
	}


	public final void setFont(BitmapFont newFont)
	{
		textItem.setFont(newFont);
	}

	public final void setText(String s)
	{
		textItem.setText(s);
	}

	public final String getText()
	{
		return textItem.getText();
	}

	public void clearImage()
	{
		textItem.setIcon(null);
		if(0 > content.getBorderSize())
		{
			textItem.setPosition(x, y);
			return;
		} else
		{
			textItem.setPosition(x + content.getBorderSize(), y);
			return;
		}
	}

	public final void resetStyle()
	{
		// semi-transparent white
		textItem.backgroundColor = 0x99FFFFFF;
	}

	/**
	 * Resizes the widget and then gives the text item the same size, so the two stay matched.
	 */
	public final void setSize(int newWidth, int newHeight)
	{
		super.setSize(newWidth, newHeight);
		textItem.setWidth(newWidth);
		textItem.setHeight(newHeight);
	}

	/**
	 * Example without an icon: image 139 is 10 pixels wide and the border is 2, so the text width
	 * is 240 - 20 - 4 = 216. After updateLayout, content takes the text item's size and is centred
	 * at x = (240 - 216) / 2 = 12.
	 */
	public void adjustWidth()
	{
		autoHeight = false;

		Image barImage = ImageResources.loadImage(139);
		int padding = barImage.getWidth();

		int borderMargin = 0;
		if (content.background == null) {
			if (0 > content.getBorderSize()) {
				borderMargin = 0;
			} else {
				borderMargin = content.getBorderSize();
			}
		}

		// An icon fixes the width to the icon's own width, so the padding and margin are not used.
		Image textImage = textItem.getIcon();
		if (textImage != null) {
			textItem.setWidth(textImage.getWidth());
			content.setWidth(textImage.getWidth());
		} else {
			textItem.setWidth(240 - (padding * 2) - (borderMargin *2));
			textItem.updateLayout();
			content.setWidth(textItem.getWidth());
			content.setHeight(textItem.getHeight());
		}
		
		super.setPosition(((240 - content.getWidth()) / 2), y);

	}
	
	
	/**
	 * Example with a border of 3 and no background: the text width is 234 and the widget height is
	 * the text height plus 6. The widget is placed at x equal to the width of image 139.
	 */
	public final void layoutVertical()
	{
		autoHeight = false;
		Image barImage = ImageResources.loadImage(139);
		int padding = barImage.getWidth();
		
		int borderMargin = 0;
		if (content.background == null)
		{
			if (0 > content.getBorderSize()) {
				borderMargin = 0;
			} else {
				borderMargin = content.getBorderSize();
			}
		}
		
		textItem.setWidth(240 - borderMargin - borderMargin);
		
		textItem.updateLayout();
		
		super.setSize(textItem.getWidth(), (textItem.getHeight() + borderMargin + borderMargin));
		super.setPosition(padding, y);
		
	}
}
