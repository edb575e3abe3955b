package com.norlenor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws one column/row tile of an image, optionally transformed with a Sprite transform.
 */
public final class TiledImage extends WidgetPeer
{
    private Image image;
    private int transform = Sprite.TRANS_NONE;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int frameOffset = 0;
    private int frameDelay = 1;
    private int column = 0;
    private int row = 0;
    private int speed = 0;

    public TiledImage(Image image)
    {
        setImage(image);
    }
    
    public final void setImage(Image image)
    {
        this.image = image;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        frameOffset = column = row = 0;
        transform = Sprite.TRANS_NONE;
        layout();
    }

    protected final void layout()
    {
        if(autoWidth) {
            // A width of 0 or -1 means "take it from the image". Any other width is reset to the
            // stored imageWidth, the width of the image last set.
            if(width == 0 || width==-1) {
                width = imageWidth = image.getWidth();
            } else {
                width = imageWidth;
            }
        }
        if(autoHeight) {
            if(height == 0 || height==-1) {
                height = imageHeight = image.getHeight();
            } else {
                height = imageHeight;
            }
        }
    }

    protected final void paintContent(Graphics g)    
    {
        int w = Math.min(imageWidth, width);
        int h = Math.min(imageHeight, height);
        // No transform and a mirror keep the orientation, so the tile is drawn top-left anchored
        // at the widget's origin.
        if(transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_MIRROR) {
            // The source offset steps by widget width and height, so the tile size equals the
            // widget size.
            DrawUtils.drawImageRegion(g, image, 0+(column*width), 0+(row*height), w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // Rotations by 90 or 270 degrees swap width and height. The clip becomes an h-by-w box
            // centred on the widget.
            if(transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT270) {
                g.setClip(x+width/2-height/2, y+height/2-width/2, h, w);
            }
            // Every rotated tile is centred on the widget.
            DrawUtils.drawImageRegion(g, image, 0+(column*width), 0+(row*height), w, h, transform, x+width/2, y+height/2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void update() {}

    public final void scrollByKey(int keyCode)
    {
        switch(keyCode) {
            case -5:
            // Fire or the 5 key notifies the listener.
            case Canvas.KEY_NUM5:
                notifyListener(true);
                break;
            default:
                break;
        }
    }
}
