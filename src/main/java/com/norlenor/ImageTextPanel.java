/*
 * Builds a focusable item that places a text label over an icon image inside the inherited content
 * container. The label takes the font held in the static field when the panel is built, so setFont
 * affects only panels created afterwards. Focus comes from the icon or from the label gaining
 * focus, and it shows as a border on content. Key presses other than -1 and -2 scroll content and
 * are never reported as handled.
 */
package com.norlenor;

import javax.microedition.lcdui.Image;

public final class ImageTextPanel extends ImageItem {
   private TiledImage icon;
   private TextInput label;
   private static BitmapFont font;

   public static void setFont(BitmapFont f) {
      font = f;
   }

   public ImageTextPanel(String text, int maxChars) {
      this.alignment = 1;
      Image iconImg = ImageResources.loadImage(134);
      int iconHeight = iconImg.getHeight();
      int iconWidth = iconImg.getWidth();
      this.icon = new TiledImage(iconImg);
      this.icon.listener = this;
      this.content.addChild(this.icon);
      // The label starts at the icon's size; super.setSize is called below rather than this
      // class's override, which would resize the label to a multiple of the line height.
      this.label = new TextInput(0, 0, iconWidth, iconHeight, this, text, 1);
      this.label.setAlignment(33);
      this.label.resetScroll();
      this.label.setFont(font);
      this.label.setMaxLength(maxChars);
      this.label.setBorderSize(0);
      this.label.setBorderColor(0);
      this.label.setSlowScroll();
      this.content.addChild(this.label);
      this.content.selectChild(this.content.children.length - 1);
      this.label.setBordered(false);
      this.content.setBorderSize(2);
      this.content.setBorderColor(16777215);
      super.setSize(iconWidth, iconHeight);
      this.label.setPosition((this.content.getWidth() - this.label.getWidth()) / 2, (this.content.getHeight() - this.label.getHeight()) / 2);
   }

   public final WidgetPeer getPeer() {
      return this.content;
   }

   public final void update() {
      this.content.setBorderColor(255);
      this.content.setBorderSize(2);
   }

   public final void setIcon(Image iconImg) {
      this.icon.setVisible(iconImg != null);
      if(this.icon.isVisible()) {
         this.icon.setImage(iconImg);
         this.content.setSize(iconImg.getWidth(), iconImg.getHeight());
         this.label.setSize(iconImg.getWidth(), iconImg.getHeight());
         this.label.setPosition((this.content.getWidth() - this.label.getWidth()) / 2, (this.content.getHeight() - this.label.getHeight()) / 2);
      }
   }

   public final String getText() {
      return this.label.getText();
   }

   public final void setText(String text) {
      this.label.setText(text);
   }

   public final void setSize(int width, int height) {
      super.setSize(width, height);
      this.label.setWidth(width);
      // Three lines are used if they fit in height, else two; with line height 12 and height 30,
      // 36 exceeds 30, so the label is 24 high. The label's x is at least 2.
      int labelHeight = this.label.getFont().getLineHeight() * 3;
      if(labelHeight > height) {
         labelHeight = this.label.getFont().getLineHeight() << 1;
      }

      this.label.setHeight(labelHeight);
      int labelX = (width - this.label.getWidth()) / 2;
      this.label.setY(0);
      this.label.setX(0 + (labelX > 2?labelX:2));
   }

   public final void centerText() {
      this.label.setHeight(this.label.getFont().getLineHeight() + 2);
      // Unlike the constructor, this adds content's own x and y to the centering offset.
      this.label.setPosition(this.content.getX() + (this.content.getWidth() - this.label.getWidth()) / 2, this.content.getY() + (this.content.getHeight() - this.label.getHeight()) / 2);
   }

   public final void onStateChanged(WidgetPeer source, boolean isFocused) {
      // Any event from the icon focuses the panel, even with isFocused false; the label does so
      // only when it gains focus.
      if(source == this.icon || source == this.label && isFocused) {
         this.setFocused(true);
      }

   }

   public final void setFocused(boolean isFocused) {
      if(this.focusable) {
         if(this.parent != null) {
            this.parent.setFocusedChild(this, isFocused);
         }

         this.content.setBordered(isFocused);
      }
   }

   final boolean handleKeyPressed(int keyCode) {
      // Since false is always returned, a parent LinearPanel still applies its own focus move for
      // the same key.
      if(keyCode == -3) {
         keyCode = -8;
      }

      if(keyCode != -1 && keyCode != -2) {
         this.content.scrollByKey(keyCode);
      }

      return false;
   }

   public final void insertNewline() {
      this.label.blockChar('\n');
   }

   static {
      font = MainView.defaultFont;
   }
}
