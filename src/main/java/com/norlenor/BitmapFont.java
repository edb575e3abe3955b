/*
 * Measures text either with a platform Font or with a bitmap font parsed from a packed resource.
 * loadFont parses a header, then a table of per-glyph metrics keyed by character, then trailing
 * image bytes that become the atlas. createSystemFont and the public constructor wrap a Font
 * instead and set only a vertical offset. The loaded flag selects the path: every measuring method
 * uses systemFont when it is false and the glyph table when it is true.
 */
package com.norlenor;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   public int lineHeight;
   public int maxWidth = 0;
   /**
    * Signed; -1 means a space has no fixed width and is measured as an ordinary glyph instead.
    */
   public byte spaceWidth;
   public byte letterSpacing;
   public Image atlas;
   /**
    * Maps Character keys to PackedMetrics; filled once by the resource constructor.
    */
   public Hashtable glyphs;
   public boolean loaded = false;
   public Font systemFont;
   /**
    * Resource bytes that follow the glyph table; the atlas is built from them and they stay
    * referenced here.
    */
   public byte[] glyphData;
   public int color = -1;
   public int yOffset = 0;

   private BitmapFont() {
   }

   public static BitmapFont loadFont(int resourceId) {
      return new BitmapFont(resourceId, 0);
   }

   public static BitmapFont createSystemFont() {
      return new BitmapFont(Font.getDefaultFont());
   }

   public final int getLineHeight() {
      return this.loaded?this.lineHeight:this.systemFont.getHeight();
   }

   public final int getStringWidth(String text) {
      return this.loaded?this.getSubstringWidth(text, 0, text.length()):this.systemFont.stringWidth(text);
   }

   /**
    * Bounds are checked only for bitmap fonts. Characters without a glyph add nothing, not even
    * letter spacing. A space uses spaceWidth unless that is -1, in which case it is looked up as a
    * glyph. For example, glyphs 5 and 6 wide and spacing 1 give 13.
    */
   public final int getSubstringWidth(String text, int offset, int length) {
      if(!this.loaded) {
         return this.systemFont.substringWidth(text, offset, length);
      } else if(text == null) {
         throw new NullPointerException();
      } else if(offset >= 0 && length >= 0 && offset + length <= text.length()) {
         int totalWidth = 0;

         for(int i = offset; i < text.length() && i < offset + length; ++i) {
            if(text.charAt(i) != ' ' || this.spaceWidth == -1) {
               char ch = text.charAt(i);
               // Glyph keys are stored as Character objects, so the char is boxed to match them in
               // the lookup.
               Character key = new Character(ch);
               PackedMetrics metrics;
               if((metrics = (PackedMetrics)this.glyphs.get(key)) != null) {
                  totalWidth += metrics.width + this.letterSpacing;
               }
            } else {
               totalWidth += this.spaceWidth + this.letterSpacing;
            }
         }

         return totalWidth;
      } else {
         throw new StringIndexOutOfBoundsException();
      }
   }

   /**
    * Picks yOffset from entries 1 to 3 of the GameApp table by font size; a null font or any other
    * size leaves it 0.
    */
   public BitmapFont(Font sysFont) {
      this.systemFont = sysFont;
      this.loaded = false;
      if(this.systemFont == null) {
         this.yOffset = 0;
      } else if(this.systemFont.getSize() == Font.SIZE_SMALL) {
         this.yOffset = GameApp.getTableEntry(1);
      } else if(this.systemFont.getSize() == Font.SIZE_MEDIUM) {
         this.yOffset = GameApp.getTableEntry(2);
      } else if(this.systemFont.getSize() == Font.SIZE_LARGE) {
         this.yOffset = GameApp.getTableEntry(3);
      }

   }

   /**
    * The header is a big-endian 16-bit format, then format-specific bytes, then a 16-bit glyph
    * count. Format 1 carries letter spacing and space width at bytes 2 and 3, so the count sits at
    * bytes 4 and 5. Format 2 puts line height and max width first, so the count sits at bytes 6
    * and 7.
    */
   private BitmapFont(int resourceId, int reserved) {
      int glyphFields = 5;
      byte[] data = ResourceLoader.readBytes(resourceId, 0);
      int pos = 0;
      int format = (data[0] & 255) << 8 | data[1] & 255;
      pos += 2;
      this.spaceWidth = -1;
      switch(format) {
      case 1:
         this.lineHeight = 0;
         this.maxWidth = 0;
         pos++;
         this.letterSpacing = data[2];
         pos++;
         this.spaceWidth = data[3];
         glyphFields = 5;
         break;
      case 2:
         pos++;
         this.lineHeight = data[2];
         pos++;
         this.maxWidth = data[3];
         pos++;
         this.letterSpacing = data[4];
         pos++;
         this.spaceWidth = data[5];
         glyphFields = 6;
         break;
      default:
         break;
      }

      int glyphCount = (data[pos] & 255) << 8 | data[pos + 1] & 255;
      pos += 2;
      this.glyphs = new Hashtable(glyphCount);
      // Each glyph record is a sequence of big-endian 16-bit values.
      int stride = glyphFields << 1;

      // Each record holds character, left, top, width, height and, in format 2, offsetY, so a
      // record spans 10 or 12 bytes.
      for(int i = 0; i < glyphCount; ++i) {
         char ch = (char)(data[pos + i * stride] << 8 & 0xff00 | data[pos + i * stride + 1] & 0xff);
         Character key = new Character(ch);
         PackedMetrics metrics;
         (metrics = new PackedMetrics()).left = (short)((data[pos + i * stride + 2] & 255) << 8 | data[pos + i * stride + 3] & 255);
         metrics.top = (short)((data[pos + i * stride + 4] & 255) << 8 | data[pos + i * stride + 5] & 255);
         metrics.width = (short)((data[pos + i * stride + 6] & 255) << 8 | data[pos + i * stride + 7] & 255);
         metrics.height = (short)((data[pos + i * stride + 8] & 255) << 8 | data[pos + i * stride + 9] & 255);
         if(format == 1) {
            // Format 1 stores no offsetY, so the line height is taken as the largest glyph height
            // over all glyphs.
            metrics.offsetY = 0;
            this.lineHeight = Math.max(metrics.height, this.lineHeight);
            // maxWidth likewise becomes the widest glyph.
            this.maxWidth = Math.max(metrics.width, this.maxWidth);
         } else {
            metrics.offsetY = (short)((data[pos + i * stride + 10] & 255) << 8 | data[pos + i * stride + 11] & 255);
         }

         this.glyphs.put(key, metrics);
      }

      // Image bytes start right after the last record; with format 2 and 3 glyphs that is 8 + 3 *
      // 12 = 44.
      int imageStart = pos + (glyphCount * glyphFields << 1);
      this.glyphData = new byte[data.length - imageStart];

      for(int i = 0; i < this.glyphData.length; ++i) {
         this.glyphData[i] = data[imageStart + i];
      }

      this.atlas = DrawUtils.createImage(this.glyphData, this.glyphData.length);
      this.loaded = true;
      this.yOffset = 0;
      // The whole resource array is no longer referenced once the tail is copied, so a collection
      // is requested before returning.
      System.gc();
   }
}
