/*
 * Builds a 240-pixel-wide chat screen: a bordered panel with a background image and a scrolling
 * content area, above a centred input field. Item specs collected by addImageItem and addLinkItem
 * are picked by index when renderLines splits text into label items. While the input field is
 * selected, key presses go to it first, and fire sends a chat_send_message notification to the
 * listener.
 */
package com.norlenor;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatForm extends ScrollScreen implements EventListener
{
    static BitmapFont placeholderFont = BitmapFont.loadFont(125);
    
    private final ScrollScreen contentArea;
    private final LinearPanel panel;
    private final ImageTextPanel inputField;
    private final Vector items = new Vector();
    private final EventListener listener;
    
    public ChatForm(EventListener listener, int ymax)
    {
        alignOffset = 0;
        Image inputIcon = ImageResources.loadImage(154);
        int inputIconHeight = inputIcon.getHeight();
        Image backImage = ImageResources.loadImage(151);
        int backWidth = backImage.getWidth();
        int backHeight = backImage.getHeight();
        int height = ymax - inputIconHeight;
        if(backHeight>height) backHeight = height;
        // Splits the leftover height into three equal gaps: above the panel, between the panel and
        // the field, and below the field. With ymax 300, an icon 40 high and a background 200
        // high, padding is (300-200-40)/3 = 20. The panel then sits at y 20 and the field at
        // 200+40 = 240.
        int padding = (ymax - backHeight - inputIconHeight)/3;
        if(padding < 0) padding = 0;
        int x = (240-backWidth)/2;

        y = padding;
        this.setSize(240, ymax);
        this.listener = listener;
        
        panel = new LinearPanel();
        
        panel.alignCenter();
        panel.setBackground(backImage);
        panel.setSize(backWidth, backHeight);
        panel.getPeer().setBorderSize(2);
        panel.getPeer().setBorderColor(255);
        contentArea = new ScrollScreen();
        // Insets the content area by 10 pixels on each side of the panel.
        contentArea.setSize(backWidth-10-10, backHeight-10-10);
        panel.addChild(contentArea);
        contentArea.setPosition(10, 10);
        contentArea.alignCenter();

        inputField = new ImageTextPanel("", 120);
        inputField.setIcon(inputIcon);
        inputField.update();
        
        inputField.setPosition((240-inputField.getWidth())/2, backHeight+(padding<<1));
        inputField.centerText();
        inputField.autoWidth = true;

        this.addChild(panel);
        this.addChild(inputField);
        
        panel.setPosition(x, padding);
    }
    
    /**
     * Adds nothing for a null or blank line. index must be a valid position in items, or elementAt
     * throws.
     */
    public final void renderLines(int index, String line)
    {
        while(line != null && line.trim().length()>0) {
            // the text that does not fit into one item goes on into the next one
            
            String nextLine;
            IconLabelItem item = new IconLabelItem((ItemSpec)items.elementAt(index), line);
            contentArea.addChild(item);

            ScrollContent content = contentArea.getContent();
            // Scrolling by the excess height keeps the newest item in view.
            content.scrollBy(content.excessHeight(), true);

            int visibleLines = item.label.getVisibleLines();
            Vector screenLines = item.label.getLines();
            // When the label wraps into more lines than it shows, the text of the visible lines is
            // deleted from item.text, with the spaces and newlines after each. The rest becomes
            // the next line. For example, 5 wrapped lines with 3 visible leave the last 2 for a
            // new item.
            if(visibleLines >= screenLines.size()) {
                nextLine = null;
            } else {
                for(int k=0;k<visibleLines;k++) {
                    String firstLine = (String)screenLines.elementAt(k);
                    item.text.delete(0,firstLine.length());
                    while(item.text.length()!=0 && 
                        (item.text.charAt(0) == ' ' || item.text.charAt(0) == '\n')) {
                        item.text.deleteCharAt(0);
                    }
                }
                nextLine = item.text.toString();
            }
            if(nextLine==null) break;
            line = nextLine;
        }
    }
    
    /**
     * Slot 0 is kept for the image item: a second call replaces whatever is at position 0, and the
     * result is always 0.
     */
    public final int addImageItem(String text, Image img)
    {
        if(items.size()>0) {
            items.setElementAt(new ItemSpec(0, text, null, img), 0); // item 0 already exists
        } else {
            items.addElement(new ItemSpec(0, text, null, img));
        }
        return 0;
    }
    
    public final int addLinkItem(String id, String text)
    {
        int numItems = items.size();
        int numId = indexOfItem(text);
        // A text already held as some spec's link returns that spec's index without adding, and a
        // null text returns 0. Otherwise the new index is the current size, so with two specs the
        // new one gets 2.
        if(numId >= 0 || text == null) return numId;
        items.addElement(new ItemSpec(numItems, id, text, null));
        return  numItems;
    }

    public final void onEvent(Notification event) {}

    final boolean handleKeyPressed(int keyCode)
    {        
        boolean ok = false;

        if (inputField.isSelected())
        {
            if (keyCode == -5)
            {
                if (listener != null)
                {
                    // The listener, if any, is notified before the field is cleared, so it can
                    // still read the message through getText.
                    listener.onEvent(new Notification(this, "chat_send_message"));
                }
                inputField.setText("");
                ok = true;
            }
            else if (keyCode == -3)
            {
                inputField.handleKeyPressed(keyCode);
                ok = true;
            }
            else if (keyCode != -1 &&
                     keyCode != -2 &&
                     keyCode != -3 &&
                     keyCode != -4)
            {
                // Keys -1, -2 and -4 skip the field and fall through to the superclass handler.
                inputField.handleKeyPressed(keyCode);
                ok = true;
            }
        }

        if (!ok)
        {
            ok = super.handleKeyPressed(keyCode);
        }

        return ok;
    }
    
    final boolean handleKeyReleased(int keyCode)
    {
        // Every key release counts as handled.
        return true;
    }

    public final String getText()
    {
        return inputField.getText();
    }
    
    public final void focusInput()
    {
        inputField.setFocused(true);
    }
    
    public final void clearText()
    {
        inputField.setText("");
    }

    
    public final int indexOfItem(String text)
    {
        if(text!=null) {
            for(int i=0;i<items.size();i++) {
                ItemSpec it = (ItemSpec)items.elementAt(i);
                if(text.equals(it.link)) return it.index;
            }
            return -1;
        }
        return 0;
    }
}
