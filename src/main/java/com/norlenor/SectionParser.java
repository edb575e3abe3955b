/*
 * Base for parsers that turn XmlParser events into account data: a subclass implements handleEvent
 * as an event loop, and these shared helpers read attributes and decide when a loop ends. The
 * count helpers read a list's declared count and re-enter handleEvent with a substate from 2 to 6,
 * so nested lists are handled by recursion. parseContent leaves an arg's attributes in static
 * fields shared by every parser instance.
 */
package com.norlenor;

abstract class SectionParser {

    public abstract void handleEvent(XmlParser parser, int substate, int arraySize, Object obj);

    /**
     * Only the exact strings "true" and "TRUE" give true, so "True" gives false; null throws
     * NullPointerException.
     */
    public static boolean parseBoolean(String s) {
        if (s.equals("true") || s.equals("TRUE")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Event type 1 always ends a loop; types other than 1 and 3 never do.
     */
    public static boolean isEndEvent(int iEventType, int substate, int argCount, int arraySize) {
        boolean isEnd = false;

        switch (iEventType) {
            case 1: {
                isEnd = true;
                break;
            }
            case 3: {
                // ends once all expected args were read, or at once for substate 1
                if ((arraySize != 0) && (argCount >= arraySize)) {
                    isEnd = true;
                }
                else if (substate == 1) {
                    isEnd = true;
                }
                break;
            }
            case 4: {
                break;
            }
            default: {
                break;
            }
        }
        return isEnd;
    }
    /**
     * These fields keep their values between calls, since parseContent overwrites one only when
     * its attribute is present. An arg without a name therefore reuses the previous name.
     */
    public static String contentName = null;
    public static String contentUrl = null;
    public static String contentFile = null;

    /**
     * Returns the index attribute, or 0 when it is absent; a non-numeric index throws
     * NumberFormatException.
     */
    public static int parseContent(XmlParser parser) {
        int compare = 0;

        for (int i = 0; i < parser.attrCount; i++) {
            if (parser.getAttributeName(i).equals("name")) {
                contentName = parser.getAttributeValue(i);
            }
            else if (parser.getAttributeName(i).equals("file")) {
                contentFile = parser.getAttributeValue(i);
            }
            else if (parser.getAttributeName(i).equals("index")) {
                compare = Integer.valueOf(parser.getAttributeValue(i)).intValue();
            }
            else if (parser.getAttributeName(i).equals("url")) {
                contentUrl = parser.getAttributeValue(i);
            }
        }
        return compare;
    }

    public static void parseAccount(XmlParser parser, UserAccount user) {
        for (int i = 0; i < parser.attrCount; i++) {
            if (parser.getAttributeName(i).equals("id")) {
                // the id attribute is ignored
            }
            else if (parser.getAttributeName(i).equals("type")) {
                String atvalue = parser.getAttributeValue(i);

                // Type trial gives 0 and gold gives 1; any other type leaves the account type
                // unchanged.
                if (atvalue.compareTo("trial") == 0) {
                    user.setAccountType(0);
                }
                else if (atvalue.compareTo("gold") == 0) {
                    user.setAccountType(1);
                }
            }
            else if (parser.getAttributeName(i).equals("expirydate")) {
                user.setAccountValidity(parser.getAttributeValue(i));
            }
        }
    }

    /**
     * count is read only as the first attribute; otherwise the array size is 0. With no attributes
     * at all there is no recursion and 0 is returned. For example, count="4" runs handleEvent with
     * substate 2 and array size 4, then returns 4.
     */
    public final int parseProfileCount(XmlParser parser, Object obj) {
        int compare = 0;
        if (parser.attrCount > 0) {
            if (parser.getAttributeName(0).equals("count")) {
                compare = Integer.valueOf(parser.getAttributeValue(0)).intValue();
            }
            handleEvent(parser, 2, compare, obj);
        }
        return compare;
    }

    /**
     * Same as parseProfileCount with substate 3; the video, web-link and activity helpers below
     * use 4, 5 and 6.
     */
    public final int parseImageCount(XmlParser parser, Object obj) {
        int compare = 0;
        if (parser.attrCount > 0) {
            if (parser.getAttributeName(0).equals("count")) {
                compare = Integer.valueOf(parser.getAttributeValue(0)).intValue();
            }
            handleEvent(parser, 3, compare, obj);
        }
        return compare;
    }

    public final int parseVideoCount(XmlParser parser, Object obj) {
        int compare = 0;
        if (parser.attrCount > 0) {
            if (parser.getAttributeName(0).equals("count")) {
                compare = Integer.valueOf(parser.getAttributeValue(0)).intValue();
            }
            handleEvent(parser, 4, compare, obj);
        }
        return compare;
    }

    public final int parseWebLinkCount(XmlParser parser, Object obj) {
        int compare = 0;
        if (parser.attrCount > 0) {
            if (parser.getAttributeName(0).equals("count")) {
                compare = Integer.valueOf(parser.getAttributeValue(0)).intValue();
            }
            handleEvent(parser, 5, compare, obj);
        }
        return compare;
    }

    public final int parseActivityCount(XmlParser parser, Object obj) {
        int compare = 0;
        if (parser.attrCount > 0) {
            if (parser.getAttributeName(0).equals("count")) {
                compare = Integer.valueOf(parser.getAttributeValue(0)).intValue();
            }
            handleEvent(parser, 6, compare, obj);
        }
        return compare;
    }
}
