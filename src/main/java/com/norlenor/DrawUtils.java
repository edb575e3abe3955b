/*
 * Static drawing helpers that share one current font, which starts as BitmapFont.createSystemFont
 * and can be replaced through setFont. drawText uses the font's glyph atlas when it is loaded,
 * cutting each glyph out through drawImageRegion. Otherwise it falls back to the system font via
 * Graphics.drawString. The rounded-rectangle helpers add entries from GameApp's table to the
 * sizes.
 */
package com.norlenor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtils
{

    private static BitmapFont font = BitmapFont.createSystemFont();

    public static void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int dstX, int dstY, int anchor)
    {
        // Clips the source rectangle to the image. Example: x = -3, w = 10 becomes x = 0, w = 7;
        // with a 5-pixel-wide image, x = 2, w = 10 shrinks w to 3.
        if(x < 0)
        {
            w += x;
            x = 0;
        }
        if(y < 0)
        {
            h += y;
            y = 0;
        }
        if(x + w > img.getWidth())
            w = img.getWidth() - x;
        if(y + h > img.getHeight())
            h = img.getHeight() - y;
        g.drawRegion(img, x, y, w, h, transform, dstX, dstY, anchor);
    }

    public static void translateGraphics(Graphics g, int x, int y)
    {
        g.translate(x, y);
    }

    public static void setFont(BitmapFont font)
    {
        DrawUtils.font = font;
    }

    public static BitmapFont getFont()
    {
        return font;
    }

    /**
     * chars receives the text with each run of U+0600–U+06FF characters reversed in place. Other
     * characters keep their positions.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        // Runs of Arabic characters (U+06xx) are reversed for display.
        char chars[] = new char[text.length()];
        boolean ltr = true;
        int begin = 0;
        int increment = 0;
        int i;
        for(i = 0; i < text.length(); i++)
            if(((short)text.charAt(i) >> 8 & 0xff) == 6)
            {
                if(ltr)
                {
                    for(int k = begin; k < begin + increment; k++)
                        chars[k] = text.charAt(k);

                    begin += increment;
                    ltr = false;
                    increment = 0;
                }
                increment++;
            } else
            {
                if(!ltr)
                {
                    for(int k = begin; k < begin + increment; k++)
                        chars[k] = text.charAt((i - 1) - (k - begin));

                    begin += increment;
                    ltr = true;
                    increment = 0;
                }
                increment++;
            }

        // The final run is flushed after the loop, with i equal to text.length().
        if(ltr)
        {
            for(int k = begin; k < begin + increment; k++)
                chars[k] = text.charAt(k);

        } else
        {
            for(int k = begin; k < begin + increment; k++)
                chars[k] = text.charAt((i - 1) - (k - begin));

        }
        String str = new String(chars);
        if(font.loaded)
        {
            // Anchor bits move the start point by hand, because each glyph is drawn from its own
            // top-left corner.
            if((anchor & Graphics.VCENTER) != 0)
                y -= font.getLineHeight() / 2;
            if((anchor & Graphics.HCENTER) != 0)
                x -= font.getStringWidth(str) / 2;
            if((anchor & Graphics.BOTTOM) != 0)
                y -= font.getLineHeight();
            if((anchor & Graphics.RIGHT) != 0)
                x -= font.getStringWidth(str);
            int posX = x;
            for(i = 0; i < str.length(); i++)
                if(str.charAt(i) == ' ')
                {
                    // Spaces need no glyph. A character missing from glyphs is skipped without
                    // advancing posX.
                    posX += font.spaceWidth + font.letterSpacing;
                } else
                {
                    Character c = new Character(str.charAt(i));
                    PackedMetrics pm = (PackedMetrics)font.glyphs.get(c);
                    if(pm != null)
                    {
                        drawImageRegion(g, font.atlas, pm.left, pm.top, pm.width, pm.height, 0, posX, y + pm.offsetY, Graphics.TOP | Graphics.LEFT);
                        posX += pm.width + font.letterSpacing;
                    }
                }

        } else
        {
            // Graphics.drawString rejects VCENTER, so vertical centring is done by shifting y and
            // switching to TOP. A missing vertical or horizontal bit defaults to TOP or LEFT.
            if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            {
                y -= font.getLineHeight() / 2;
                anchor = (anchor - Graphics.VCENTER) + Graphics.TOP;
            } else
            if((anchor & Graphics.TOP) != Graphics.TOP && (anchor & Graphics.BOTTOM) != Graphics.BOTTOM)
                anchor |= Graphics.TOP;
            if((anchor & Graphics.HCENTER) != Graphics.HCENTER && (anchor & Graphics.LEFT) != Graphics.LEFT && (anchor & Graphics.RIGHT) != Graphics.RIGHT)
                anchor |= Graphics.LEFT;
            int color = g.getColor();
            g.setFont(font.systemFont);
            // A font colour of -1 keeps the current colour, and the previous colour is restored
            // after drawing either way.
            if(font.color != -1)
                g.setColor(font.color);
            g.drawString(str, x, y + font.yOffset, anchor);
            g.setColor(color);
        }
    }

    public static Image createImage(byte data[], int bufferSize)
    {
        // Decodes the first bufferSize bytes of data.
        return Image.createImage(data, 0, bufferSize);
    }

    public static void drawRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        // Zero or negative sizes draw nothing; otherwise GameApp table entries 4 and 5 are added
        // to width and height.
        if(width > 0 && height > 0)
            g.drawRoundRect(x, y, width + GameApp.getTableEntry(4), height + GameApp.getTableEntry(5), arcWidth, arcHeight);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        // Zero or negative sizes draw nothing; otherwise table entries 6 and 7 are added.
        if(width > 0 && height > 0)
            g.fillRoundRect(x, y, width + GameApp.getTableEntry(6), height + GameApp.getTableEntry(7), arcWidth, arcHeight);
    }
}
