package com.norlenor;

import javax.microedition.lcdui.Image;

final class IconLabelItem extends Widget {
	
	private FocusContainer container;
	
	private TiledImage iconSprite, contentSprite, arrowSprite;
	private TextInput placeholder;
	
	TextInput label;
	StringBuffer text;
	
	public IconLabelItem(ItemSpec contentSpec, String label) {
		boolean right = (contentSpec.index == 0);
		Image bitsy = ImageResources.loadImage(155);
		Image mainCanvas = ImageResources.loadImage(right ? 153 : 152);
		
		int right_width = 0, left_width = 0;
		if (right) {
			left_width = bitsy.getWidth();
			// The label is 94 wide, so this puts its right edge on the canvas's right edge. With
			// an icon 40 wide and a canvas 200 wide, the label spans 146..240.
			right_width = left_width + mainCanvas.getWidth() - 94;
		}
		
		container = new FocusContainer(0, 0);
		text = new StringBuffer(label);
		arrowSprite = new TiledImage(mainCanvas);// Textbox
		arrowSprite.setX(left_width);
		
		this.label = new TextInput(right_width, 0, 94, mainCanvas.getHeight(), null, label, 2);
		this.label.setAlignment(48);
		if (right) {
			this.label.setFont(MainView.smallFont);
			
		} else {
			this.label.setFont(MainView.largeFont);
		}
		
		// In the right layout the icon frame comes first; otherwise it follows the canvas.
		int iconMinigame_x = right ? 0 : arrowSprite.getWidth();//X position
		iconSprite = new TiledImage(bitsy);// Icon frame
		iconSprite.setPosition(iconMinigame_x, (mainCanvas.getHeight() - bitsy.getHeight()) / 2);
		
		int subIcon_offset_x = 0;
		int subIcon_offset_y = 0;
		// Without an icon, the frame image is drawn again as content and placeholder text covers
		// the frame.
		Image subIcon_content = bitsy;
		if (contentSpec.icon != null) {
			// Centres the icon in its frame. A 32-pixel icon in a 40-pixel frame is offset by 4.
			subIcon_offset_x = (iconSprite.getWidth() - contentSpec.icon.getWidth()) / 2;
			subIcon_offset_y = (iconSprite.getHeight() - contentSpec.icon.getHeight()) / 2;
			subIcon_content = contentSpec.icon;
		} else {
			placeholder = new TextInput(iconSprite.getX(), iconSprite.getY(), iconSprite.getWidth(), iconSprite.getHeight(), null, contentSpec.text, 2);
			placeholder.setAlignment(48);
			placeholder.setFont(ChatForm.placeholderFont);
			placeholder.resetScroll();
		}
		contentSprite = new TiledImage(subIcon_content);// Icon to put in the frame
		contentSprite.setPosition(iconSprite.getX() + subIcon_offset_x, iconSprite.getY() + subIcon_offset_y);
		
		container.addChild(iconSprite);
		container.addChild(arrowSprite);
		container.addChild(contentSprite);
		if (contentSpec.icon == null) {
			container.addChild(placeholder);
		}
		container.addChild(this.label);
		// Width is the frame plus the canvas; height is the taller of the two.
		container.setWidth(iconSprite.getWidth() + arrowSprite.getWidth());
		container.setHeight(Math.max(iconSprite.getHeight(), arrowSprite.getHeight()));
	}//end constructor
	
	protected final WidgetPeer getPeer() { return container; }
}//end class IconLabelItem
