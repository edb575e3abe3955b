/*
 * Builds and drives a fixed 240x320 screen: a title bar, a centered logo, a soft key bar with two
 * buttons in a horizontal menu strip, and a vertical body panel that holds the current screen
 * followed by that strip. Key presses and releases pass through registered soft key buttons, an
 * optional popup menu and an optional alert before falling back to body. render paints root, then
 * the alert, then an open popup, centering the layout on larger canvases. update expires alerts
 * and otherwise updates root.
 */
package com.norlenor;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainView {
   // Offsets that center the fixed 240x320 layout on larger screens.
   private static int offsetX;

   public static BitmapFont defaultFont;
   static BitmapFont smallFont;
   static BitmapFont largeFont;
   private final FocusContainer root;
   private final TextInput titleBar;
   private TiledImage logo;
   private FocusContainer softKeyBar;
   private LinearPanel body = new LinearPanel();
   private ImageButton leftKey;
   final ImageButton rightKey;
   final LinearPanel menu = new LinearPanel(0);
   /**
    * Height left for a screen between the title and the soft key bar; a title 30 high and a bar 40
    * high leave 250.
    */
   private final int contentHeight;
   /**
    * While set, the alert is painted over root, takes keys before body and stops root updates.
    */
   MessagePanel alert;
   private MenuScreen popupMenu;
   /**
    * Maps key codes, stored as decimal strings, to the buttons they trigger.
    */
   private final Hashtable keyHandlers = new Hashtable();
   EventListener eventListener;
   private static int offsetY;

   public static void setDefaultFont(BitmapFont font) {
      defaultFont = font;
   }

   public MainView() {
      this.root = new FocusContainer(240, 320);
      Image image = ImageResources.loadImage(129);
      Image softKeyImage = ImageResources.loadImage(130);
      int titleHeight = image.getHeight();
      int softKeyHeight = softKeyImage.getHeight();
      this.titleBar = new TextInput(0, 0, 240, titleHeight, null, null, 2);
      this.titleBar.setAlignment(48);
      this.titleBar.setFont(defaultFont);
      this.titleBar.setIcon(image);
      Image logoImage = ImageResources.loadImage(157);
      this.logo = new TiledImage(logoImage);
      this.logo.setPosition((240 - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2);
      this.softKeyBar = new FocusContainer(240, softKeyHeight);
      this.softKeyBar.setY(320 - softKeyHeight);
      this.softKeyBar.backgroundColor = -1;
      this.softKeyBar.background = softKeyImage;
      this.softKeyBar.anchor = 0;
      this.leftKey = new ImageButton("");
      this.rightKey = new ImageButton("");
      this.menu.setSize(240, softKeyHeight);
      this.menu.addChild(this.leftKey);
      this.menu.addChild(this.rightKey);
      // Centers the keys in the bar. For example, a bar 30 high and a key 20 high give a margin of
      // 5.
      int margin = (softKeyHeight - this.leftKey.getHeight()) / 2;
      this.leftKey.setPosition(margin, margin);
      this.rightKey.setPosition(240 - this.rightKey.getWidth() - margin, margin);
      this.body.setPosition(0, this.titleBar.getHeight());
      this.contentHeight = 320 - titleHeight - softKeyHeight;
      // Fills body with an empty screen and the menu strip before its peer joins the root.
      this.resetMenu();
      this.root.addChild(this.logo);
      this.root.addChild(this.titleBar);
      this.root.addChild(this.softKeyBar);
      TiledImage divider;
      (divider = new TiledImage(ImageResources.loadImage(131))).setPosition((this.softKeyBar.getWidth() - divider.getWidth()) / 2, this.softKeyBar.getY());
      this.root.addChild(divider);
      this.root.addChild(this.body.getPeer());
      // The body peer was added last, so it starts as the root's selected child.
      this.root.selectChild(this.root.children.length - 1);
      // Codes -6 and -7 trigger the left and right buttons ahead of any other handling.
      this.registerKeyHandler(-6, this.leftKey);
      this.registerKeyHandler(-7, this.rightKey);
   }

   public final void setRoot(LinearPanel screen) {
      screen.setPosition(0, 0);
      // Screens fill the content area; body is vertical, so the menu strip added next lands below
      // the screen.
      screen.setSize(240, this.contentHeight);
      this.body.clearChildren();
      this.body.addChild(screen);
      this.body.addChild(this.menu);
      // A ScrollScreen takes focus itself; any other screen leaves focus on the menu strip.
      if(screen instanceof ScrollScreen) screen.setFocused(true);
      else this.menu.setFocused(true);
   }

   public final void resetMenu() {
      this.setRoot(new LinearPanel());
   }

   public final int getContentHeight() {
      return this.contentHeight;
   }

   public final void setLeftKeyText(String leftKeyText) {
      this.leftKey.setText(leftKeyText);
   }

   public final void setRightKeyText(String rightKeyText) {
      this.rightKey.setText(rightKeyText);
   }

   public final ImageButton getLeftKey() {
      return this.leftKey;
   }

   public final ImageButton getRightKey() {
      return this.rightKey;
   }

   public final void setTitle(String title) {
      this.titleBar.setText(title);
   }

   /**
    * Keys go first to registered buttons, then to an open popup, then to the alert. Anything not
    * handled falls through to body. An open popup always counts as handled.
    */
   public final void handleKeyPress(int keyCode) {
      boolean handled = false;
      if(this.keyHandlers.containsKey("" + keyCode)) {
         ((ImageButton)this.keyHandlers.get("" + keyCode)).textItem.notifyListener(true);
         handled = true;
      } else if(this.popupMenu != null && this.popupMenu.open) {
         boolean consumed;
         // The popup gets the key first; if it declines, the menu strip tries. A key the strip
         // handles, other than -5, closes the popup, resets the right key text and moves focus to
         // the strip. If neither takes the key, focus still moves from the popup to the strip.
         if(!(consumed = this.popupMenu.handleKeyPressed(keyCode))) {
            if((consumed = this.menu.handleKeyPressed(keyCode)) && keyCode != -5) {
               this.popupMenu.setOpen(false);
               this.rightKey.setText("Menu");
               this.menu.setFocused(true);
               this.popupMenu.setFocused(false);
            }
         } else {
            this.body.setFocused(false);
         }

         if(!consumed) {
            this.popupMenu.setFocused(false);
            this.menu.setFocused(true);
         }

         handled = true;
      } else if(this.alert != null) {
         handled = this.alert.handleKeyPressed(keyCode);
      }

      if(!handled) {
         this.body.handleKeyPressed(keyCode);
      }
   }

   public final void dispatchKeyPress(int keyCode) {
      // Sends the key straight to body, skipping soft keys, popup and alert.
      this.body.handleKeyPressed(keyCode);
   }

   /**
    * Releases follow the same order as presses. Releasing a registered key leaves handled false,
    * so body also receives it.
    */
   public final void handleKeyRelease(int keyCode) {
      boolean handled = false;
      if(this.keyHandlers.containsKey("" + keyCode)) {
         ((ImageButton)this.keyHandlers.get("" + keyCode)).textItem.notifyListener(false);
      } else if(this.popupMenu != null && this.popupMenu.open) {
         // Whichever of the popup and the strip holds selection receives the release.
         if(this.popupMenu.isSelected()) {
            handled = this.popupMenu.handleKeyReleased(keyCode);
         } else {
            handled = this.menu.handleKeyReleased(keyCode);
         }
      } else if(this.alert != null) {
         handled = this.alert.handleKeyReleased(keyCode);
      }

      if(!handled) {
         this.body.handleKeyReleased(keyCode);
      }
   }

   public final void render(Graphics g) {
      // Black fills the margins around the centered layout before drawing is translated by the
      // offsets.
      if(offsetX != 0 || offsetY != 0) {
         g.setColor(0);
         g.fillRect(0, 0, GameApp.canvas.getWidth(), GameApp.canvas.getHeight());
         DrawUtils.translateGraphics(g, offsetX, offsetY);
      }

      this.root.paint(g);
      if(this.alert != null) {
         this.alert.paint(g);
      }

      if(this.popupMenu != null && this.popupMenu.open) {
         this.popupMenu.paint(g);
      }

   }

   public final void update() {
      if(this.alert != null) {
         MessagePanel shown;
         // An alert with a positive duration is deactivated once its deadline passes; a duration
         // of 0 or less keeps it up.
         if((shown = this.alert).duration > 0 && System.currentTimeMillis() > shown.deadline) {
            shown.setActive(false);
         }
      } else if(this.popupMenu == null) {
         this.root.update();
      }

   }

   public final void setEventListener(EventListener eventListener) {
      this.eventListener = eventListener;
      this.leftKey.eventListener = this.eventListener;
      this.rightKey.eventListener = this.eventListener;
   }

   private void registerKeyHandler(int keyCode, ImageButton button) {
      this.keyHandlers.put("" + keyCode, button);
   }

   public final void setPopupMenu(MenuScreen menu) {
      // The previous popup is detached before the new one is attached to this view; null only
      // detaches.
      if(this.popupMenu != null) {
         this.popupMenu.attach(null);
      }

      this.popupMenu = menu;
      if(this.popupMenu != null) {
         this.popupMenu.attach(this);
      }

   }

   static {
      // GameApp.canvas must already be set, since the offsets read its size. For example, a
      // 360x640 canvas gives offsetX 60 and offsetY 160, and smaller canvases give 0.
      defaultFont = BitmapFont.createSystemFont();
      smallFont = BitmapFont.loadFont(126);
      largeFont = BitmapFont.loadFont(125);
      offsetX = GameApp.canvas.getWidth() > 240?(GameApp.canvas.getWidth() - 240) / 2:0;
      offsetY = GameApp.canvas.getHeight() > 320?(GameApp.canvas.getHeight() - 320) / 2:0;
   }
}
