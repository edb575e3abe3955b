package com.norlenor;

import javax.microedition.lcdui.Image;

final class IconLabelItem extends Widget {
	
	private FocusContainer container;
	
	private TiledImage iconSprite, contentSprite, textboxSprite;
	private TextInput placeholder;
	
	TextInput label;
	StringBuffer text;
	
	public IconLabelItem(ItemSpec contentSpec, String label) {
		boolean right = (contentSpec.index == 0);
		Image frameImage = ImageResources.loadImage(155);
		Image textboxImage = ImageResources.loadImage(right ? 153 : 152);
		
		int labelX = 0, textboxX = 0;
		if (right) {
			textboxX = frameImage.getWidth();
			// The label is 94 wide, so this puts its right edge on the textbox's right edge. With
			// an icon 40 wide and a textbox 200 wide, the label spans 146..240.
			labelX = textboxX + textboxImage.getWidth() - 94;
		}
		
		container = new FocusContainer(0, 0);
		text = new StringBuffer(label);
		textboxSprite = new TiledImage(textboxImage);// Textbox
		textboxSprite.setX(textboxX);
		
		this.label = new TextInput(labelX, 0, 94, textboxImage.getHeight(), null, label, 2);
		this.label.setAlignment(48);
		if (right) {
			this.label.setFont(MainView.smallFont);
			
		} else {
			this.label.setFont(MainView.largeFont);
		}
		
		// In the right layout the icon frame comes first; otherwise it follows the textbox.
		int iconX = right ? 0 : textboxSprite.getWidth();//X position
		iconSprite = new TiledImage(frameImage);// Icon frame
		iconSprite.setPosition(iconX, (textboxImage.getHeight() - frameImage.getHeight()) / 2);
		
		int iconOffsetX = 0;
		int iconOffsetY = 0;
		// Without an icon, the frame image is drawn again as content and placeholder text covers
		// the frame.
		Image iconContent = frameImage;
		if (contentSpec.icon != null) {
			// Centres the icon in its frame. A 32-pixel icon in a 40-pixel frame is offset by 4.
			iconOffsetX = (iconSprite.getWidth() - contentSpec.icon.getWidth()) / 2;
			iconOffsetY = (iconSprite.getHeight() - contentSpec.icon.getHeight()) / 2;
			iconContent = contentSpec.icon;
		} else {
			placeholder = new TextInput(iconSprite.getX(), iconSprite.getY(), iconSprite.getWidth(), iconSprite.getHeight(), null, contentSpec.text, 2);
			placeholder.setAlignment(48);
			placeholder.setFont(ChatForm.placeholderFont);
			placeholder.resetScroll();
		}
		contentSprite = new TiledImage(iconContent);// Icon to put in the frame
		contentSprite.setPosition(iconSprite.getX() + iconOffsetX, iconSprite.getY() + iconOffsetY);
		
		container.addChild(iconSprite);
		container.addChild(textboxSprite);
		container.addChild(contentSprite);
		if (contentSpec.icon == null) {
			container.addChild(placeholder);
		}
		container.addChild(this.label);
		// Width is the frame plus the textbox; height is the taller of the two.
		container.setWidth(iconSprite.getWidth() + textboxSprite.getWidth());
		container.setHeight(Math.max(iconSprite.getHeight(), textboxSprite.getHeight()));
	}//end constructor
	
	protected final WidgetPeer getPeer() { return container; }
}//end class IconLabelItem
