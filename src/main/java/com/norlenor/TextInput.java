/*
 * Keeps a multi-line text field for a keypad device that can be editable or read-only. reflow
 * wraps the text into the lines and lineWidths vectors, paintContent draws it, and scrollByKey
 * changes it, including typing letters by pressing a digit key several times. layout measures the
 * widget, rewraps the whole text and places the caret. After each edit, scrollByKey rewraps only
 * from the line above the cursor and then recomputes cursorLine and cursorCol from caretPos, so
 * reflow must run while cursorLine still holds the line of the edit. Each call of update hides the
 * letter hint after keyTimeout, steps auto-scroll or caret blinking, and keeps the cursor line in
 * view; while a static EditTextScreen exists, keys go to it instead of being handled here.
 */
package com.norlenor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-line text input field handling user input.
 */
public final class TextInput extends WidgetPeer {
    // flag bits: 1 letters, 2 not editable, 4 password, 8 no switching to numbers
    private int flags = 2;

    /**
     * May be null after setText(null); reflow then still keeps a single empty line.
     */
    private String text;
    /**
     * Display strings of the wrapped lines, without their line break; read-only inputs also lose
     * trailing spaces. After any reflow it holds at least one entry, because empty or null text
     * gives one empty line.
     */
    private Vector lines = new Vector();
    /**
     * Per line, an Integer count of the text characters the line takes up, including a stripped
     * separator such as the line break, so summing counts up to a line gives its start offset in
     * text. Example: "ab\ncd" gives lines "ab" and "cd" with counts 3 and 2.
     */
    private Vector lineWidths = new Vector();
    /**
     * -1 means no limit, as tested in hasRoom.
     */
    private int maxLength = -1;

    /**
     * 0 lower case, 2 capitalizes the first letter of the text and of each sentence, 1 all upper
     * case; the star key steps through them.
     */
    private int caseMode = 0;

    /**
     * Index of the chosen letter within the pressed key's letter set, also the highlighted cell of
     * the hint popup; -1 highlights none.
     */
    private int cycleIndex;
    /**
     * A press of lastKey again within keyTimeout ms of lastKeyTime cycles the letter instead of
     * adding a new one.
     */
    private long lastKeyTime;
    private int lastKey;

    /**
     * Milliseconds after which a repeated key starts a new letter and update hides the hint.
     */
    private static int keyTimeout = 1000;

    /**
     * hint holds the characters shown in the popup; update clears hintVisible after keyTimeout,
     * and hintEnabled must also be true for paintContent to draw it.
     */
    private boolean hintVisible = false;
    private boolean hintEnabled = true;
    private String hint = "";

    private BitmapFont font = BitmapFont.createSystemFont();
    private int lineHeight = BitmapFont.createSystemFont().getLineHeight();
    /**
     * Index of the first painted line; for editable inputs update keeps cursorLine between topLine
     * and topLine + visibleLines - 1.
     */
    private int topLine = 0;

    private int scrollPos;
    /**
     * Number of lines that fit, -1 until layout runs; with autoHeight it equals the line count.
     */
    private int visibleLines = -1;

    /**
     * When false, an overflowing line is cut at the last character that fits instead of at a word
     * end.
     */
    private boolean wordWrap = true;

    /**
     * 0 leaves scrolling to keys; init sets 4 for editable inputs so the caret blinks.
     */
    private int scrollMode = 0;
    /**
     * update acts only on every scrollInterval-th call; setSlowScroll raises it to 3.
     */
    private int scrollInterval = 1;
    private int scrollTicks = 0;
    /**
     * Current direction of scroll mode 3.
     */
    private boolean scrollDown = true;

    /**
     * Bits read by updateVerticalOffset, paintContent and moveCursorVertical; 9 includes bit 8, so
     * text starts at the top and, lacking bits 2 and 0x10, one pixel from the left.
     */
    private int alignment = 9;
    private Image icon = null;
    /**
     * Milliseconds the last character of the cursor line stays readable in a password field.
     */
    private int charRevealDelay = 1000;
    /**
     * caretPos is the caret offset into text; cursorLine and cursorCol give the same place as line
     * index and column in the display string, recomputed by setCaretPosition or stepped by the
     * cursor methods.
     */
    private int caretPos = 0;
    private int cursorLine = 0;
    private int cursorCol = 0;
    private boolean caretVisible = true;

    /**
     * -1 on an axis lets paintContent place the hint popup next to the field on that axis.
     */
    private int hintX = -1;
    private int hintY = -1;

    private int lineOffset = 0;
    /**
     * Pixels added above the first line by vertical alignment.
     */
    private int verticalOffset = 0;
    /**
     * Pixel width available for text: the widget width less one pixel of margin per side.
     */
    private int wrapWidth = 0;

    /**
     * Characters refused as input, each stored as a one-character String so contains() matches by
     * equals.
     */
    private Vector blockedChars = new Vector();

    /**
     * Set after a cycled letter was removed because the next letter is blocked; the next press of
     * that key then inserts at the caret instead of overwriting the character before it.
     */
    private boolean replacing = false;

    /**
     * Mode of Text dialog
     */
    private static int dialogMode = -1;

    /**
     * Dialog for editing full-text
     */
    private static EditTextScreen dialog = null;

    /**
     * Labels handed to the shared EditTextScreen when init creates it.
     */
    private static String okLabel = "OK";
    private static String cancelLabel = "CANCEL";

    /**
     * Creates a new text input with given text
     *
     * @param text the text to be displayed
     */
    public TextInput(String text) {
        // Mode 2 makes this input read-only.
        init(text, 2);
    }

    /**
     * Creates a new text input with given bounds
     *
     * @param x X coordinate (upper left corner)
     * @param y Y coordinate (upper left corner)
     * @param w width
     * @param h height
     * @param listener listener of this text input
     * @param text the text to be displayed
     * @param mode flags of this text input
     */
    public TextInput(int x, int y, int w, int h, StateListener listener, String text, int mode) {
        super(x, y, w, h, listener);
        init(text, mode);
    }

    /**
     * Stores flags before setText, so the first layout and reflow already see the read-only bit,
     * which decides whether trailing spaces are kept.
     */
    private void init(String text, int mode) {
        this.flags = mode;
        if ((flags & 2) != 2) {
            // editable inputs blink the caret
            this.scrollMode = 4;
        }
        setText(text);

        // The editor screen is static and shared by every input, so only the first input built
        // while dialogMode is 1 creates it.
        if (dialog == null) {
            if (dialogMode == 1) {
                dialog = new EditTextScreen(okLabel, cancelLabel);
            }
        }
    }

    /**
     * Returns the text presented in this text input
     */
    public final String getText() {
        return text;
    }

    /**
     * Splits text into lines no wider than wrapWidth pixels, breaking after a space or at a line
     * break and cutting a single word that cannot fit. With reset false it starts at the line
     * above cursorLine, finding that line's start from the counts in lineWidths, and returns at
     * the first later line that comes out unchanged.
     */
    private void reflow(boolean reset) {
        // Empty or null text still gets one empty line, so lines.elementAt(cursorLine) works with
        // the caret at the start.
        if (text == null || text.equals("")) {
            lines.removeAllElements();
            lineWidths.removeAllElements();
            lines.addElement("");
            lineWidths.addElement(new Integer(0));
            return;
        }

        int lineStart = 0;
        int lineIndex = 0;
        int wordEnd;
        int lineEnd;

        String line;
        if (reset) {
            lines.removeAllElements();
            lineWidths.removeAllElements();

        } else {

            // lines before the one above the cursor line need no reflow
            for (lineIndex = 0; lineIndex < (cursorLine - 1); ++lineIndex) {
                // Starting one line above matters because a deletion on the cursor line can let
                // its first word fit back onto the previous line.
                lineStart += ((Integer) lineWidths.elementAt(lineIndex)).intValue();
            }

        }
        wordEnd = lineStart;
        lineEnd = lineStart;

        // Each pass builds one line from lineStart; wordEnd marks the end of the last piece that
        // fit, and lineEnd scans ahead word by word.
        for (; lineStart < text.length(); lineStart = wordEnd) {
            boolean split;
            while (true) {
                split = false;
                // skip to line/word end
                while (text.charAt(lineEnd) != ' ' && text.charAt(lineEnd) != '\n' && lineEnd != text.length() - 1) {
                    lineEnd++;
                }
                // A line break or the final character ends the search for this line, so the last
                // candidate is judged and the loop stops.
                if (lineEnd == text.length() - 1 || text.charAt(lineEnd) == '\n') {
                    if (lineEnd == text.length() - 1) {
                        // Moves the exclusive end past the final character so it is part of the
                        // substring.
                        lineEnd++;
                    }
                    if (font.getStringWidth(text.substring(lineStart, lineEnd)) <= wrapWidth) {
                        wordEnd = lineEnd;
                    } else if (!wordWrap || wordEnd == lineStart) {
                        // a single too long word...
                        while (lineEnd > wordEnd + 1
                                && font.getStringWidth(text.substring(lineStart, lineEnd)) >= wrapWidth) {
                            // Shrinks until the piece is strictly narrower than wrapWidth, but
                            // keeps one character past the last accepted word end, so a line
                            // narrower than one character still moves on.
                            lineEnd--;
                        }
                        wordEnd = lineEnd;
                        split = true;
                    }
                    // If the last piece did not fit but an earlier word did, wordEnd stays at that
                    // word and the rest moves to the next line.
                    break;
                }
                // Example with room for "ab" only in "ab cd": "ab" fits, so wordEnd becomes 2; "ab
                // cd" does not, so the line ends at 2, takes the space, and becomes "ab " with
                // count 3, followed by "cd" with count 2.
                if (font.getStringWidth(text.substring(lineStart, lineEnd)) <= wrapWidth) {
                    wordEnd = lineEnd;
                    lineEnd++;
                    continue;
                }
                if (!wordWrap || wordEnd == lineStart) {
                    // a single too long word...
                    while (lineEnd > wordEnd + 1
                            && font.getStringWidth(text.substring(lineStart, lineEnd)) >= wrapWidth) {
                        lineEnd--;
                    }
                    wordEnd = lineEnd;
                    split = true;
                }
                // break at word end
                break;
            }
            // the line takes the separating space or line break with it
            if (!split && wordEnd < text.length()) {
                wordEnd++;
            }

            // The count is taken from this substring before stripping, so it includes a line
            // break.
            line = text.substring(lineStart, wordEnd);
            int length = line.length();


            // strip the line break
            if (length > 0 && line.charAt(length - 1) == '\n') {
                // A "\r\n" pair is dropped from the display string as a whole.
                if (length >= 2 && line.charAt(length - 2) == '\r') {
                    line = line.substring(0, length - 2);
                } else {
                    line = line.substring(0, length - 1);
                }
            }

            // Editable lines keep trailing spaces, so their display length and count stay equal
            // for setCaretPosition and the cursor methods.
            if ((flags & 2) == 2) {
                // remove trailing white space (which could have passed in
                // if there was no legal line end)
                while (line.length() > 0 && line.charAt(line.length() - 1) == ' ') {
                    line = line.substring(0, line.length() - 1);
                }
            }


            // Existing entries are overwritten in place; entries are appended when the text gained
            // lines.
            if (lineIndex < lines.size()) {

                // Lines below the cursor that did not change need no reflow
                if (lineIndex > cursorLine) {
                    String str = (String) lines.elementAt(lineIndex);
                    if (str.compareTo(line) == 0) {
                        // The unchanged lines from here on, with the empty line after a final
                        // line break, are kept as they are.
                        return;
                    }
                }

                lines.setElementAt(line, lineIndex);
                lineWidths.setElementAt(new Integer(length), lineIndex);
            } else {
                lines.addElement(line);
                lineWidths.addElement(new Integer(length));
            }
            ++lineIndex;
            lineEnd = wordEnd;

        }
        // The text now has fewer lines: drop the rest and pull topLine up by the number removed,
        // not below 0.
        if (lineIndex < lines.size()) {
            topLine = Math.max(0, topLine - (lines.size() - lineIndex));
            lines.setSize(lineIndex);
            lineWidths.setSize(lineIndex);
        }

        // Check if the line ends at the new line and if it does add one more line
        if (text.charAt(text.length() - 1) == '\n') {
            lines.addElement("");
            lineWidths.addElement(new Integer(0));
        }



    }

    /**
     * Set the text to be displayed. Note that scrolling is not reset
     * automatically.
     *
     * @param s the text to be displayed (rendered with word wrapping)
     */
    public final void setText(String s) {
        // Equal text skips layout, so the caret and scrolling stay where they were.
        if (text != null && text.equals(s)) {
            // Same stuff, nothing new.
            return;
        }
        text = s;
        // layout calls setCaretPosition with the old caretPos, which does nothing if that now lies
        // past the end; the caret is then put at the end of the new text.
        layout();
        if (text != null) {
            setCaretPosition(text.length());
        } else {
            cursorLine = 0;
            cursorCol = 0;
            caretPos = 0;
        }

        // Keep the first shown line within the line count
        topLine = Math.min(lines.size(), topLine);
    }

    /**
     * Sets the height of this text input
     *
     * @param h new height
     */
    public final void setHeight(int h) {
        super.setHeight(h);
    }

    /**
     * Sizes the widget to show every current line plus 2 pixels, and turns off autoHeight so a
     * later layout keeps this height.
     */
    public final void updateLayout() {
        visibleLines = lines.size();
        height = visibleLines * lineHeight + 2;
        autoHeight = false;
    }

    /**
     * Returns the maximum allowed number of characters
     */
    public final int getMaxLength() {
        return maxLength;
    }

    /**
     * Whether one more character fits; a maxLength of -1 means no limit.
     */
    private boolean hasRoom() {
        return text.length() < maxLength || maxLength == -1;
    }

    /**
     * Sets max length
     *
     * @param length
     */
    public final void setMaxLength(int length) {
        maxLength = length;
    }

    public final Vector getLines() {
        return lines;
    }

    /**
     * Returns the number of visible lines of text
     */
    public final int getVisibleLines() {
        return visibleLines;
    }

    /**
     * Returns the font of this text input (by default BitmapFont.createSystemFont()).
     * The returned font object can be modified directly.
     */
    public final BitmapFont getFont() {
        return font;
    }

    /**
     * Sets the bitmap font to use
     *
     * @param f new font
     */
    public final void setFont(BitmapFont f) {
        // Only a different font object updates lineHeight and relayouts; changing the object
        // returned by getFont does neither.
        if (font != f) {
            font = f;
            lineHeight = font.getLineHeight();

            // Empty or null text is not laid out again here.
            if (text != null && !"".equals(text)) {
                layout();
            }
        }
    }

    /**
     * Resets scrolling to start
     *
     */
    public final void resetScroll() {
        scrollPos = 0;
    }

    /**
     * Get the flags to select the mode of the TextInput.
     */
    public final int getFlags() {
        return flags;
    }

    /**
     * The key handlers check this list before inserting a space, line break, digit or letter.
     */
    public final void blockChar(char newLine) {
        blockedChars.addElement("" + newLine);
    }

    /**
     * Returns the case mode.
     *
     */
    public final int getCaseMode() {
        return caseMode;
    }

    /**
     * Sets the text scrolling to be slow.
     */
    public final void setSlowScroll() {
        scrollInterval = 3;
    }

    /**
     * Sets text alignment within this text input.
     *
     * @param newAlignment alignment bits
     */
    public final void setAlignment(int newAlignment) {
        alignment = newAlignment;
        updateVerticalOffset();
    }

    private void scrollUp() {
        if (topLine > 0) {
            topLine--;
        } else {
            topLine = 0;
        }
    }

    private void scrollLines(int n) {
        while (topLine + visibleLines < lines.size() - n + 1 && n > 0) {
            topLine++;
            n--;
        }
    }

    /**
     * Sets the icon image to be used in this button.
     *
     * @param image icon image
     */
    public final void setIcon(Image image) {
        icon = image;
    }

    /**
     * Returns the icon image used in this button, or null if no icon has been
     * defined.
     */
    public final Image getIcon() {
        return icon;
    }

    private void setCaretPosition(int position) {

        if (text == null || position < 0 || position > text.length()) {
            return;
        }

        caretPos = position;
        int i;
        int n = 0;
        // Stops at the first line whose end reaches caretPos, so a position equal to a line's end
        // stays on that line.
        for (i = 0; i < lines.size() && n + ((Integer) lineWidths.elementAt(i)).intValue() < caretPos; ++i) {
            n += ((Integer) lineWidths.elementAt(i)).intValue();
        }
        int len = ((Integer) lineWidths.elementAt(i)).intValue();
        // A count one above the display length means one stripped separator, which in editable
        // text is the line break; a caret just after it belongs to the next line, which must
        // exist.
        if (len == ((String) lines.elementAt(i)).length() + 1 && caretPos == n + len && i < lines.size() - 1) {
            // caret right after a line break goes to the start of the next line
            cursorLine = i + 1;
            cursorCol = 0;
            return;
        }
        cursorLine = i;
        cursorCol = caretPos - n;
    }

    public final void move(int newx, int newy) {
        super.move(newx, newy);
    }

    /**
     * relation is the height left below the lines. Example: height 50 and three 12-pixel lines
     * leave 14, so centering gives 7. With none of the three bits set the previous offset stays.
     */
    private void updateVerticalOffset() {
        int totalHeight = lines.size() * lineHeight;
        int relation = height - totalHeight;
        // 8 keeps the text at the top, 0x20 centers it vertically, 4 puts it at the bottom
        if ((alignment & 8) == 8
                || relation < 0) {
            verticalOffset = 0;
            return;
        }
        if ((alignment & 0x20) == 0x20) {
            verticalOffset = relation / 2;
            return;
        }
        if ((alignment & 4) == 4) {
            verticalOffset = relation;
        }
    }

    /**
     * With autoWidth, width becomes the widest segment between line breaks plus 2. A fixed height
     * shows height / lineHeight lines, while autoHeight grows the height to all lines plus 2.
     */
    protected final void layout() {
        if (autoWidth) {
            int textWidth = 0;
            if (text != null) {
                int p0;
                int p;
                for (p0 = 0; (p = text.indexOf('\n', p0)) != -1; p0 = p + 1) {
                    textWidth = Math.max(textWidth, font.getStringWidth(text.substring(p0, p)));
                }
                textWidth = Math.max(textWidth, font.getStringWidth(text.substring(p0, text.length())));
            }
            width = textWidth + 2;
        }
        // Must come before reflow, which breaks lines against wrapWidth.
        wrapWidth = width - 2;
        reflow(true);

        if (autoHeight) {
            visibleLines = lines.size();
        } else {
            visibleLines = height / lineHeight;
        }
        if (autoHeight) {
            height = visibleLines * lineHeight + 2;
        }
        updateVerticalOffset();
        // Reflow may have moved line boundaries, so the caret's line and column are worked out
        // again.
        setCaretPosition(caretPos);
    }

    /**
     * Draws the lines from topLine onward that fit, then the caret, and while shown the letter
     * hint popup above or below the field.
     */
    protected final void paintContent(Graphics g) {
        if (icon != null) {
            tileImage(g, icon, x, y, width, height, 0);
        }
        g.setColor(0x000000);
        DrawUtils.setFont(font);
        int textY = 0;
        int textX = 0;
        String lin;

        int endIndex = lines.size();
        for (int i = topLine; i < lines.size() && i < topLine + visibleLines; i++) {
            lin = (String) lines.elementAt(i);
            // Each line sits lineHeight pixels below the previous one, shifted by verticalOffset.
            textY = y + (i - topLine) * lineHeight + verticalOffset;
            textX = x;


            // 2 aligns the text to the right, 0x10 centers it horizontally
            if ((alignment & 2) != 0) {
                textX += (width - 1) - font.getStringWidth(lin);
            } else if ((alignment & 0x10) != 0) {
                textX += ((width) - font.getStringWidth(lin)) / 2;
            } else {
                textX += 1;
            }
            // center the text vertically within the line
            textY += (lineHeight - DrawUtils.getFont().getLineHeight()) / 2;
            if ((flags & 4) == 4 && lin.length() != 0) {
                // password: only the last typed character is shown for a moment
                String temp = "";
                for (int x1 = 0; x1 < lin.length() - 1; x1++) {
                    temp = temp + "*";
                }
                // Only the cursor line reveals its last character, and only within charRevealDelay
                // ms of lastKeyTime; "abc" shows as "**c", later as "***".
                if (System.currentTimeMillis() - lastKeyTime <= charRevealDelay && i == cursorLine) {
                    temp = temp + lin.charAt(lin.length() - 1);

                } else {
                    temp = temp + "*";
                }
                lin = temp;
            }
            DrawUtils.drawText(g, lin, textX, textY, Graphics.LEFT | Graphics.TOP);
            // Shows the caret in editable text
            if ((flags & 2) != 2 && caretVisible) {
                if (bordered == true) {
                    if (i == cursorLine) {
                        try {
                            // The caret x is the width of the first cursorCol characters minus
                            // one, just left of the character at the caret; the line spans from 1
                            // pixel below the cell top to lineHeight - 2. Any exception here only
                            // leaves the caret out of this frame.
                            int caretX = font.getSubstringWidth(lin, 0, cursorCol) - 1;

                            g.drawLine(textX + caretX, textY - ((lineHeight - DrawUtils.getFont().getLineHeight()) / 2) + 1, textX + caretX, textY - ((lineHeight - DrawUtils.getFont().getLineHeight()) / 2) + ( lineHeight - 2));
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        if (hintVisible && hintEnabled) {

            // Each hint character gets a cell as wide as the widest one, with 2 pixels of padding
            // round the row; the cell at cycleIndex is drawn inverted. Example: "abc" with a
            // widest character of 6 pixels gives a box 4 + 18 = 22 pixels wide.
            int cycleLength = hint.length();
            BitmapFont oldFont = DrawUtils.getFont();
            BitmapFont tmpFont = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            // Get maximum width of character
            int maxWidth = 0;
            DrawUtils.setFont(tmpFont);
            int cHeight = tmpFont.getLineHeight();
            for (int c = 0; c < cycleLength; c++) {
                if (maxWidth < tmpFont.getSubstringWidth(hint, c, 1)) {
                    maxWidth = tmpFont.getSubstringWidth(hint, c, 1);
                }
            }
            // The clip is saved because the popup is drawn outside the widget, and it is restored
            // after.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            // Create background
            int tmpW = 2 * 2 + maxWidth * cycleLength;
            int tmpH = 2 * 2 + cHeight;
            int tmpX = x;
            int tmpY = y;

            // With no position set, the popup goes above the field when y - cHeight is not
            // negative, else below it; a set hintX or hintY overrides its own axis.
            if (hintX == -1
                    && hintY == -1) {
                tmpX = x;
                if (y - cHeight >= 0) {
                    tmpY = y - (2 * 2 + cHeight);
                } else {
                    tmpY = y + height;
                }
            } else if (hintX != -1
                    && hintY != -1) {
                tmpX = hintX;
                tmpY = hintY;
            } else if (hintX != -1) {
                tmpX = hintX;
                if (y - cHeight >= 0) {
                    tmpY = y - (2 * 2 + cHeight);
                } else {
                    tmpY = y + height;
                }
            } else if (hintY != -1) {
                tmpY = hintY;
            }

            g.setClip(tmpX, tmpY, tmpW, tmpH);
            g.setColor(0x000000);
            g.fillRect(tmpX, tmpY, tmpW, tmpH);
            g.setColor(0xffffff);
            g.fillRect(tmpX + 1, tmpY + 1, tmpW - 2, tmpH - 2);

            g.setColor(0x000000);

            int letterY = tmpY + 2;
            for (int ci = 0; ci < cycleLength; ci++) {
                if (ci == cycleIndex) {
                    g.fillRect(tmpX + 2 + ci * maxWidth, letterY, maxWidth, cHeight);

                    g.setColor(0xffffff);
                    DrawUtils.drawText(g, hint.substring(ci, ci + 1), 2 + tmpX + ci * maxWidth + (maxWidth - tmpFont.getSubstringWidth(hint, ci, 1)) / 2, letterY, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0x000000);
                } else {
                    DrawUtils.drawText(g, hint.substring(ci, ci + 1), 2 + tmpX + ci * maxWidth + (maxWidth - tmpFont.getSubstringWidth(hint, ci, 1)) / 2, letterY, Graphics.LEFT | Graphics.TOP);
                }
            }
            g.setClip(clipX, clipY, clipW, clipH);
            DrawUtils.setFont(oldFont);
        }
    }

    /**
     * Hides the hint once keyTimeout ms pass after lastKeyTime, steps scrolling or caret blinking,
     * and for editable inputs moves topLine so the cursor line is visible.
     */
    public final void update() {
        if (hintVisible && System.currentTimeMillis() - lastKeyTime > keyTimeout) {
            hintVisible = false;
        }

        // scroll modes: 2 scrolls down in a loop, 3 scrolls down and back up, 4 blinks the caret
        if (scrollMode != 0) {
            ++scrollTicks;
            // Counting up to scrollInterval and resetting makes the action happen on every
            // scrollInterval-th call.
            if (scrollTicks == scrollInterval) {
                scrollTicks = 0;

                if (scrollMode == 2) {
                    if (topLine < lines.size() - 1) {
                        scrollLines(1);
                    } else {
                        topLine = 0;
                    }

                } else if (scrollMode == 3) {
                    if (scrollDown == true) {
                        if ((topLine + visibleLines) == (lines.size() - 1)) {
                            scrollDown = false;
                        } else {
                            scrollLines(1);
                        }
                    } else {
                        if (topLine == 0) {
                            scrollDown = true;
                        } else {
                            scrollUp();
                        }
                    }
                } else if (scrollMode == 4) {
                    caretVisible = !caretVisible;
                }
            }
        }



        // Bit 2 marks a read-only input, whose scrolling stays where the user left it.
        if ((this.flags & 2) != 2) {
            // keep the cursor line visible
            if (cursorLine >= topLine + visibleLines) {
                topLine = cursorLine - visibleLines + 1;
            } else if (topLine > cursorLine) {
                topLine = cursorLine;
            }
        }
    }
    /**
     * Both read-only and editable inputs notify the listener for this key code.
     */
    private static final int SELECT_BUTTON = -5;

    /**
     * Handles a key press.
     */
    public final void scrollByKey(int key) {

        // While the shared editor exists, no key reaches the inline handling below; the editor is
        // not opened again while its text box is the current displayable.
        if (dialog != null) {
            final Display disp = Display.getDisplay(dialog.midlet);
            if (disp.getCurrent() != dialog.textBox) {
                // the soft keys, up, left and right do not open the editor
                if (key != -6
                        && key != -7
                        && key != -1
                        && key != -3
                        && key != -4) {
                    dialog.showEditor(this, true);
                }
            }
            return;
        }

        if (key == SELECT_BUTTON) {
            notifyListener(true);
        }

        if ((flags & 2) == 2) {
            // the content of this input is not editable - just scroll
            if (key == -1) {
                scrollUp();
            } else if (key == -2) {
                scrollLines(1);
            }

            // the 5 key selects
            else if (key == Canvas.KEY_NUM5) {
                notifyListener(true);
            }

        } else {

            // Navigation
            if (key == -1) {
                moveCursorVertical(-1);
                return;
            } else if (key == -2) {
                moveCursorVertical(1);
                return;
            } else if (key == -3) {
                moveCursorHorizontal(-1);
                return;
            } else if (key == -4) {
                moveCursorHorizontal(1);
                return;
            }

            // Backspace
            else if (key == -8 || key == 8) {

                if ((flags & 2) == 0) {
                    hintVisible = false;
                    if (caretPos > 0) {
                        StringBuffer buf = new StringBuffer(text);
                        buf.deleteCharAt(caretPos - 1);
                        text = buf.toString();
                        --caretPos;
                    }
                    // Clearing cycleIndex and lastKey makes the next digit key start a new letter
                    // instead of overwriting the one before the caret.
                    cycleIndex = -1;
                    lastKey = 0;
                }
            } else if (key == Canvas.KEY_POUND && blockedChars.contains(" ") == false) {
                hintVisible = false;
                if (hasRoom()) {
                    text = text.substring(0, caretPos)
                            + ' ' + text.substring(caretPos);
                    ++caretPos;
                }
            } else if (key == Canvas.KEY_STAR) {
                // switch the input mode
                hintVisible = false;
                hintVisible = true;
                lastKeyTime = System.currentTimeMillis();
                cycleIndex = -1;
                // In a letters input star steps abc, Abc, ABC, then 123, which clears bit 1; from
                // 123 it returns to abc. With bit 8 set the step after ABC is abc, and a numbers
                // input with bit 8 only shows the 123 hint.
                if ((flags & 1) == 0 && (flags & 8) == 8) {
                    hint = "123";
                } else if ((flags & 1) == 1 && caseMode == 0) {
                    caseMode = 2;
                    hint = "Abc";
                } else if ((flags & 1) == 1 && caseMode == 2) {
                    caseMode = 1;
                    hint = "ABC";
                } else if ((flags & 1) == 1 && caseMode == 1 && ((flags & 8) != 8)) {
                    hint = "123";
                    flags &= 0xfffffffe;
                } else if ((flags & 1) == 0 || (flags & 8) == 8) {
                    hint = "abc";
                    flags |= 0x00000001;
                    caseMode = 0;
                }

            } else if (key == -9 && blockedChars.contains("\n") == false) {
                if (hasRoom()) {
                    text = text.substring(0, caretPos)
                            + '\n' + text.substring(caretPos);
                    ++caretPos;
                }

            } else {
                int currentCode = 0;


                // Keys that digitValue maps to a value other than -1 are keypad digits: numbers
                // mode inserts the digit, letters mode types or cycles letters from
                // KeyMappingCanvas.keypadLetters for it.
                if ((currentCode = KeyMappingCanvas.digitValue(key)) != -1) {
                    boolean sameKey = false;
                    if (key == lastKey
                            && System.currentTimeMillis() - lastKeyTime < keyTimeout) {
                        sameKey = true;
                    }

                    // In caseMode 2 the checked characters sit one further back when sameKey is
                    // true, because the letter being cycled already occupies caretPos - 1.
                    // Example: in "Hi. " with caretPos 4 a new key sees ' ' then '.', so it types
                    // upper case; cycling it in "Hi. A" with caretPos 5 checks the same two
                    // characters.
                    boolean capitalize = false;
                    if (caseMode == 1) {
                        // Always uppercase
                        capitalize = true;
                    } else if (caseMode == 2) {
                        // Uppercase at the start of the text and after a full stop
                        if (caretPos == (sameKey ? 1 : 0) || text.charAt(caretPos - 1 - (sameKey ? 1 : 0)) == '.'
                                || text.charAt(caretPos - 1 - (sameKey ? 1 : 0)) == ' '
                                && caretPos - 2 - (sameKey ? 1 : 0) >= 0
                                && text.charAt(caretPos - 2 - (sameKey ? 1 : 0)) == '.') {
                            capitalize = true;
                        }
                    }
                    // While the hint is shown a press may go ahead at full length, since cycling
                    // overwrites a letter; new insertions below still check hasRoom.
                    if (hasRoom() || hintVisible) {
                        if ((flags & 1) == 0 && !blockedChars.contains(currentCode + "")) {
                            // Numbers Mode
                            if (key >= '0' && key <= '9' && hasRoom()) {
                                text = text.substring(0, caretPos)
                                        + currentCode + text.substring(caretPos);
                                ++caretPos;
                            }
                        } else if ((flags & 1) == 1) {
                            // Text mode

                            if (key == lastKey
                                    && System.currentTimeMillis() - lastKeyTime < keyTimeout) {
                                // Next letter in middle of same key sequence
                                ++cycleIndex;
                                hintVisible = true;

                                // Wraps back to the first letter after the last one of the key's
                                // set.
                                if (cycleIndex >= KeyMappingCanvas.keypadLetters[currentCode].length()) {
                                    cycleIndex = 0;
                                }

                                StringBuffer buf = new StringBuffer(text);

                                // If the next letter is blocked, the previous letter is removed
                                // and replacing is set, so the following press of the same key
                                // inserts its letter at the caret.
                                if (blockedChars.contains(KeyMappingCanvas.keypadLetters[currentCode].charAt(cycleIndex) + "") && !replacing) {
                                    buf.deleteCharAt(caretPos - 1);
                                    --caretPos;

                                    replacing = true;

                                } else {
                                    if (capitalize == false) {
                                        char replaceCharacter = KeyMappingCanvas.keypadLetters[currentCode].charAt(cycleIndex);

                                        if (replacing == false) {
                                            // Overwrites the letter typed by the previous press,
                                            // which sits just before the caret.
                                            buf.setCharAt(caretPos - 1, replaceCharacter);
                                        } else {
                                            // After a removed letter, the new letter goes in at
                                            // the caret.
                                            buf.insert(caretPos, replaceCharacter);
                                            ++caretPos;
                                            replacing = false;
                                        }


                                    } else {

                                        char replaceCharacter = Character.toUpperCase(KeyMappingCanvas.keypadLetters[currentCode].charAt(cycleIndex));
                                        if (replacing == false) {
                                            buf.setCharAt(caretPos - 1, replaceCharacter);

                                        } else {
                                            buf.insert(caretPos, replaceCharacter);
                                            ++caretPos;
                                            replacing = false;
                                        }

                                    }
                                }
                                text = buf.toString();
                            } else if (hasRoom()) {
                                // A different key, or one pressed after keyTimeout, starts a
                                // letter: the key's first letter is inserted and its whole set
                                // becomes the hint. If that first letter is blocked nothing is
                                // inserted and the hint stays empty.
                                replacing = false;


                                hintVisible = true;
                                hint = "";

                                cycleIndex = 0;

                                if (!blockedChars.contains(KeyMappingCanvas.keypadLetters[currentCode].charAt(cycleIndex) + "")) {
                                    if (capitalize == false) {
                                        text = text.substring(0, caretPos)
                                                + KeyMappingCanvas.keypadLetters[currentCode].substring(cycleIndex, cycleIndex + 1) + text.substring(caretPos);
                                        caretPos++;
                                        hint = KeyMappingCanvas.keypadLetters[currentCode];
                                    } else {
                                        text = text.substring(0, caretPos)
                                                + KeyMappingCanvas.keypadLetters[currentCode].substring(cycleIndex, cycleIndex + 1).toUpperCase() + text.substring(caretPos);
                                        caretPos++;
                                        hint = KeyMappingCanvas.keypadLetters[currentCode].toUpperCase();
                                    }
                                }

                            }
                            // Every digit press in letters mode restarts the timeout that decides
                            // whether the next press cycles.
                            lastKeyTime = System.currentTimeMillis();
                            lastKey = key;
                        }
                    }


                } else {
                    hintVisible = false;

                    // Other keys are taken as character codes: letters mode accepts printable
                    // ASCII, codes 160 to 255 and '\n'; numbers mode accepts only '0' to '9' and
                    // needs text shorter than maxLength.
                    if ((flags & 1) == 1
                            && hasRoom()
                            && (((key >= ' ') && (key <= '~'))
                            || ((key >= 160) && (key <= 255))
                            || key == '\n')
                            && !blockedChars.contains(((char) key) + "")) {

                        text = text.substring(0, caretPos)
                                + ((char) key) + text.substring(caretPos);
                        ++caretPos;

                    } else if ((flags & 1) == 0
                            && text.length() < maxLength
                            && key >= '0' && key <= '9'
                            && !blockedChars.contains(((char) key) + "")) {
                        text = text.substring(0, caretPos)
                                + ((char) key) + text.substring(caretPos);
                        ++caretPos;
                    }
                }
            }


            // Autowidth
            if (autoWidth) {
                // Unlike layout, which measures the widest segment, the whole text is measured
                // here.
                width = font.getStringWidth(text) + 2;
                wrapWidth = width - 2;
            }

            // reflow(false) relies on cursorLine from before this edit; only afterwards does
            // setCaretPosition derive the new cursorLine and cursorCol from caretPos.
            reflow(false);
            setCaretPosition(caretPos);
        }
    }

    /**
     * Moves the caret one character left (-1) or right (1), stepping caretPos, cursorLine and
     * cursorCol instead of recomputing them; at either end of the text nothing changes.
     */
    private void moveCursorHorizontal(int lr) {
        String line = (String) lines.elementAt(cursorLine);
        if (text.length() == 0) {
            return;
        }

        if (lr == -1 && caretPos > 0) {
            caretPos--;
            String previousLine = null;
            if (cursorLine > 0) {
                previousLine = (String) lines.elementAt(cursorLine - 1);
            }

            if (cursorCol > 0) {
                cursorCol -= 1;
            } else {
                // Crossing to the line above: after a line break the caret goes to that line's
                // end, otherwise before its last character, the one just stepped over.
                cursorLine--;
                if (text.substring(caretPos, caretPos + 1).equals("\n")) {
                    cursorCol = previousLine.length();
                } else {
                    cursorCol = previousLine.length() - 1;
                }
            }

        } else if (lr == 1 && caretPos < text.length()) {
            caretPos++;
            // Moving right inside the line; at its last character the caret stops at the line end
            // if the text ends or a line break follows, else it wraps to column 0 of the next
            // line.
            if (cursorCol < line.length() - 1)
            {
                cursorCol += 1;
            } else if (cursorCol == line.length() - 1) {
                if (caretPos == text.length() || text.substring(caretPos, caretPos + 1).equals("\n")) {
                    cursorCol++;
                } else {
                    cursorLine++;
                    cursorCol = 0;
                }
            } else if (cursorCol == line.length()) {
                cursorLine++;
                if (text.substring(caretPos - 1, caretPos).equals("\n")) {
                    cursorCol = 0;
                } else {
                    cursorCol = 1;
                }
            }
        }
    }

    /**
     * Moves the caret up (-1) or down (1) one line, clamped to the line list, choosing the column
     * whose pixel x is closest to the current caret x under the current alignment, then shifting
     * caretPos by the characters passed.
     */
    private void moveCursorVertical(int ud) {
        String line = (String) lines.elementAt(cursorLine);

        int newLineNumber = cursorLine + ud;
        if (newLineNumber >= lines.size()) {
            newLineNumber = lines.size() - 1;
        }

        if (newLineNumber < 0) {
            newLineNumber = 0;
        }

        if (newLineNumber == cursorLine) {
            return;
        }

        String newLine = (String) lines.elementAt(newLineNumber);
        int newLineCol = Math.min(cursorCol,
                newLine.length());

        int x1, x2;
        if ((alignment & 2) == 2) {
            x1 = x + (width - 1) - font.getStringWidth(line);
            x2 = x + (width - 1) - font.getStringWidth(newLine);
        } else if ((alignment & 0x10) == 0x10) {
            x1 = x + (width - font.getStringWidth(line)) / 2;
            x2 = x + (width - font.getStringWidth(newLine)) / 2;
        } else {
            x1 = x + 1;
            x2 = x + 1;
        }
        // pick the column on the new line closest to the current caret x
        int mx = x1 + font.getSubstringWidth(line, 0, cursorCol);

        int n = x2 + font.getSubstringWidth(newLine, 0, newLineCol);
        // Walking right stops at the first column at or past mx; walking left stops at the first
        // column at or before it.
        if (n < mx) {
            while (n < mx && newLineCol < newLine.length()) {
                newLineCol++;
                n = x2 + font.getSubstringWidth(newLine, 0, newLineCol);
            }
        } else {
            while (n > mx && newLineCol > 0) {
                newLineCol--;
                n = x2 + font.getSubstringWidth(newLine, 0, newLineCol);
            }
        }

        final int nChars = ((Integer) lineWidths.elementAt(cursorLine)).intValue();
        int toAdd = nChars - cursorCol;
        final int newNChars = ((Integer) lineWidths.elementAt(newLineNumber)).intValue();
        final int moveNChars = newLineCol + toAdd;

        if (ud == 1) {
            // Moving down: the rest of the current line plus the new column
            caretPos += moveNChars;
        } else if (ud == -1) {

            // Moving up: the characters before the cursor on the current line
            // plus the characters after the new column on the line above
            caretPos -= (cursorCol + (newNChars - newLineCol));
        }
        cursorLine = newLineNumber;
        cursorCol = newLineCol;
    }
}
