/*
 * Reads resources from packed files named /res/data.res or /res/dataN.res. Each file starts with a
 * header, then the first resource id, then a table of absolute offsets. The private constructor
 * opens a file and skips to the requested resource, and the static readers then read a
 * length-prefixed block or a UTF string from that position. Strings can hold several translations
 * separated by '|', and the static language index selects one of them. Every reader swallows
 * errors and returns null in that case.
 */
package com.norlenor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * Selects how the constructor opens its stream; only versions 0 and 1 are handled.
     */
    private static int CURRENT_VERSION = 1;

    /**
     * Zero-based index of the '|'-separated translation returned by readString.
     */
    private static int language = 0;

    private DataInputStream in = null;

    /**
     * Static, so it holds the format byte of the most recently opened file.
     */
    private static int fileFormat = 0;

    /**
     * Failures are swallowed; callers then fail on the unopened or misplaced stream and catch that
     * themselves.
     */
    private ResourceLoader(int id, int file) {

        try{

            if (CURRENT_VERSION == 0) {
                if (in != null) {
                    in.close();
                }

                in = new DataInputStream(new ByteArrayInputStream(null));
            }
            else if (CURRENT_VERSION == 1) {
                if (in != null) {
                    in.close();
                }

                in = new DataInputStream(openResource("/res/data" + (file == 0 ? "" : "" + file) + ".res"));
                in.readInt();
                fileFormat = in.readByte();

                // skip the rest of the header
                if (fileFormat == 1) {
                    // The headers take 35 bytes in format 1 and 36 in format 2, counting the
                    // leading int and the format byte.
                    in.skipBytes(30);
                }
                else if (fileFormat == 2) {
                    in.skipBytes(31);
                }
            }

            // Ids are stored relative to the first id in the file: with a first id of 3, id 5 is
            // table entry 2.
            int i = id - in.readInt();

            // actually resource missing
            if (i < 0) {
                return;
            }

            // move to the offset entry of the resource
            in.skipBytes(i << 2);

            // Converts the absolute offset into a skip from the current position. In format 1 the
            // header (35), the first id (4), i entries and the offset itself (4 each) have been
            // consumed; for i=2 that is 51 bytes, so an offset of 200 gives a skip of 149.
            int j = in.readInt() - ((i + 2) << 2);

            if (fileFormat == 1) {
                j -= 35;
            }
            else if (fileFormat == 2) {
                j -= 36;
            }

            // move to the resource data
            in.skipBytes(j);
        }
        catch (Exception e) {
        }
    }

    public static Image loadDefaultImage() {
        return loadImage(128);
    }

    private static Image loadImage(int id) {
        Image image = null;
        try {
            ResourceLoader resourceloader = new ResourceLoader(128, 0);
            // Blocks are length-prefixed: an int count, then that many bytes.
            byte data[] = new byte[resourceloader.in.readInt()];
            resourceloader.in.readFully(data);
            resourceloader.in.close();
            // Any read or decode failure leaves the result null.
            image = Image.createImage(data, 0, data.length);
        }
        catch (Exception e) {
        }
        return image;
    }

    public static InputStream openResource(String s) {

        // Paths starting with '/' are absolute within the application's resources; a missing
        // resource gives null.
        return new Object().getClass().getResourceAsStream(s);
    }

    public static String getString(int id) {
        return readString(id);
    }

    private static String readString(int id) {
        String s = null;
        try {
            ResourceLoader resourceloader = new ResourceLoader(id, 0);
            s = resourceloader.in.readUTF();
            resourceloader.in.close();
            // Strings without '|' are returned whole, whatever the language.
            if (s.indexOf("|") == -1) {
                return s;
            }
            // the string holds one translation per language, separated by '|'
            int i = 0;
            int j = s.indexOf("|");
            int k = 0;
            // Example with "Yes|Oui|Ja": language 1 gives "Oui" and language 2 gives "Ja" (the
            // last segment runs to the end); language 3 runs out of separators at k=2 and gives
            // "Bad Language".
            for (; k != language && j != -1; k++) {
                i = j + 1;
                j = s.indexOf("|", j + 1);
            }
            return k == language ? (j != -1 ? s.substring(i, j) : s.substring(i)) : "Bad Language";
        }
        catch (Exception e) {
        }
        // Null if the read failed.
        return s;
    }

    public static byte[] readDefaultBytes(int i) {
        return readBytes(127, 0);
    }

    public static byte[] readBytes(int id, int file) {

        byte data[] = null;

        try {
            ResourceLoader resourceloader = new ResourceLoader(id, file);

            // Null is returned if the file or the resource cannot be read.
            data = new byte[resourceloader.in.readInt()];

            resourceloader.in.readFully(data);
            resourceloader.in.close();
        }
        catch (Exception e) {
        }
        return data;
    }

    public static void setLanguage(int id) {
        // Static, so it changes the strings returned to every caller from then on.
        language = id;
    }
}
