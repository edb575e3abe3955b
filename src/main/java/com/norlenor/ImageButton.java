/*
 * A focusable button that swaps its icon or background colour with its focus state and reports
 * clicks. The text item reports its state changes to this button through onStateChanged. Gaining
 * focus shows the focus look and marks the button focused, and losing it restores the normal look
 * and sends button_pressed to eventListener. A fire key press and its release reach the text item
 * as true and false notifications.
 */
package com.norlenor;

import javax.microedition.lcdui.Image;

public final class ImageButton extends TextItemWidget implements StateListener
{
    private Image image;
    public Image defaultImage;
    private Image altImage;
    /**
     * A value of -1 in baseColor or selectedColor means no colour is set.
     */
    private int baseColor = -1;
    public int selectedColor = -1;
    public EventListener eventListener;

    public ImageButton(String text)
    {
        // One resource image is the normal icon; the other becomes defaultImage, which
        // onStateChanged shows while the button is focused.
        this(text, ImageResources.loadImage(132));
    	defaultImage = ImageResources.loadImage(133);
    	setFont(MainView.smallFont);
    }
    
    public ImageButton(String text, Image image)
    {
        super(text, image);
        autoWidth = true;
        this.image = image;
        if(image==null) {
            textItem.backgroundColor = 672624;
        }
        
        textItem.listener = this;
    }

    public final void applyBaseColor()
    {
        baseColor = 7581910;

        // With an icon image present, the base colour is stored but not painted until the image is
        // cleared.
        if (image == null) {
            textItem.backgroundColor = baseColor;
            content.backgroundColor = baseColor;
        }
    }

    public final void clearImage()
    {
        image = null;
    }

    public final void onStateChanged(WidgetPeer item, boolean focused)
    {
        if(item == textItem) {
            if(focused) {
                if(defaultImage!=null) {
                    textItem.setIcon(defaultImage);
                } else if(selectedColor != -1) {
                    textItem.backgroundColor = selectedColor;
                }
                setFocused(true);
            } else {
                if(image!=null) {
                    textItem.setIcon(image);
                } else if(baseColor != -1) {
                    textItem.backgroundColor = baseColor;
                }
                if(eventListener != null) eventListener.onEvent(new Notification(this, "button_pressed"));
            }
        }
    }

    final boolean handleKeyPressed(int keyCode)
    {
        boolean ok = false;
        
        if (keyCode == -5)
        {
            textItem.notifyListener(true);
            ok = true;
        } 

        return ok;
    }
    
    final boolean handleKeyReleased(int keyCode)
    {
        boolean ok = false;
        
        if (keyCode == -5)
        {
            textItem.notifyListener(false);
            ok = true;
        } 
        
        return ok;
    }

    /**
     * Width is 240 minus the bar image width. Height is the text height plus a border on both
     * sides, counted only when there is no background and never below 0. Text 20 high with border
     * 2 gives 24.
     */
    public final void updateBounds()
    {
    	Image barImage = ImageResources.loadImage(139);
        int barWidth = barImage.getWidth();

        int border = 0;
        if (content.background == null) {
            if (0 > content.getBorderSize()) {
                border = 0;
            } else {
                border = content.getBorderSize();
            }
        }

        textItem.setWidth(240-barWidth);
        textItem.updateLayout();
        super.setSize(textItem.getWidth(), textItem.getHeight() + (border << 1));
    }

    /**
     * Does nothing unless autoWidth is set, which the constructor does. On focus, altImage, if
     * set, replaces the defaultImage that onStateChanged set just before. On unfocus, image is
     * restored, and it is null after clearImage.
     */
    public final void setFocused(boolean focus)
    {
        if(autoWidth) {
            if(parent!=null) parent.setFocusedChild(this, focus);
            getPeer().setBordered(focus);
            if(focus) {
                if(altImage!=null) textItem.setIcon(altImage);
            } else {
                textItem.setIcon(image);
            }
        }
    }
    
    public final void setAltImage(Image image)
    {
        altImage = image;
        if(image!=null) {
            getPeer().setBorderSize(0);
        }
    }
}
