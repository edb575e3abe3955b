/*
 * Focusable widget whose visible part is a FocusContainer with a 2-pixel white border and an image
 * background. When the image is larger than the container, the container grows to the image size
 * and is shifted to keep the image placed. The item listens to its own container and takes focus
 * when the container reports it has been selected.
 */
package com.norlenor;

import javax.microedition.lcdui.Image;

public class ImageItem extends Widget implements StateListener {

    protected FocusContainer content;
    // placement of an image wider than the content: 0 centered, 1 fixed offset
    protected int alignment = 0;

    protected ImageItem() {
        focusable = true;
        content = new FocusContainer(0, 0);
        content.listener = this;
        content.setBorderSize(2);
        content.setBorderColor(0xFFFFFF);
    }

    public final void setImage(Image image) {
        content.background = image;
        content.anchor = 0;
        // A null image clears the background and leaves the size unchanged.
        if (image == null) {
            return;
        }
        if (image.getWidth() > content.getWidth()) {
            int dx = 0;
            if (alignment == 0) {
                // Example: a 100-pixel image in a 60-pixel container gives dx 20; the container is
                // moved by 20, its x is reduced by 20, and its width becomes 100.
                dx = (image.getWidth() - content.getWidth()) / 2;
            }
            else if (alignment == 1) {
                dx = 20;
            }
            content.move(dx, 0);
            content.setX(content.getX() - dx);
            content.setWidth(image.getWidth());
        }
        if (image.getHeight() > content.getHeight()) {
            // The vertical case always centres: a 50-pixel image in a 30-pixel container gives dy
            // 10.
            int dy = (image.getHeight() - content.getHeight()) / 2;
            content.move(0, dy);
            content.setY(content.getY() - dy);
            content.setHeight(image.getHeight());
        }
    }

    protected WidgetPeer getPeer() {
        return content;
    }
    
    /**
     * Only a selection of this item's own container gives focus; deselection is ignored.
     */
    public void onStateChanged(WidgetPeer source, boolean selected) {
        if (source == this.content) {
            if (selected == true) {
                setFocused(true);
            }
        }
    }
}
