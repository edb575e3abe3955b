/*
 * Scrolling menu that accepts only ImageItem children, gives each of them the shared icon image,
 * and keeps its focused entry when the menu loses focus. Text entries go through the same addChild
 * filter, and clearing the menu scrolls the content back up.
 */
package com.norlenor;

import javax.microedition.lcdui.Image;

public final class IconMenu extends ScrollScreen {

    private Widget selectedItem;
    private Image iconImage;

    public IconMenu() {
        selectedItem = null;
        // The icon is loaded once and shared by every entry added later.
        iconImage = ImageResources.loadImage(146);
    }

    public final int indexOfSelected() {           
        // Returns the position of the focused child in the children vector.
        return (children.indexOf(getFocused()));
    }

    public final void addChild(Widget w) {
        // Children that are not ImageItem are ignored with no error.
        if (w instanceof ImageItem) {
            // It's an item !
            addEntry((ImageItem) w);
        }
    }

    public final void addEntry(ImageItem item) {
        item.setImage(iconImage);
        super.addChild(item);
        if (selectedItem == null) {
            // Remembers the first entry only once, on the first add.
            selectedItem = (Widget) children.elementAt(0);
        }
    }

    public final void addText(String text) {
        IconMenu.this.addChild(new TextItemWidget(text));
    }

    public final void setFocused(boolean focused) {
        // Taken before the superclass call so the previous focus can be restored afterwards.
        Widget preSelectItem = getFocused();
        super.setFocused(focused);
        if (!focused) {
            // keep the selection held before losing focus
            focusChild(preSelectItem);
        }
    }

    public final void clearChildren() {
        // clean all
        super.clearChildren();
        // Scrolls up by the full content height to return to the top after the entries are
        // removed.
        getContent().scrollBy(-getContent().height, true);
    }
}
