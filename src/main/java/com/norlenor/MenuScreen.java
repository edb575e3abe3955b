package com.norlenor;

/**
 * Pop-up menu driven by a MainView's right soft key. Child 0 is the soft-key button and the items
 * follow it.
 */
public final class MenuScreen extends LinearPanel implements EventListener {

    private int selectedIndex;

    private MainView menuHost;
    boolean open = false;
    private EventListener listener;

    private long openedAt;

    private String openLabel = ResourceLoader.getString(4);
    private String closeLabel = "Menu";

    /**
     * Creates a new pop up menu screen
     *
     */
    public MenuScreen() {
        focusable = true;
        super.setSize(240, 320);
        selectedIndex = 0;
    }

    /**
     * Attachs the menu to the screen.
     *
     * @param screen MainView to attach the menu to
     */
    final void attach(MainView screen) {

        // give the previous screen's right key its own listener back
        if (menuHost != null) {
            menuHost.rightKey.eventListener = menuHost.eventListener;
        }

        menuHost = screen;

        if (menuHost != null) {
            // Right-key presses now reach onEvent, which toggles the menu. Item selections are
            // forwarded to the host's eventListener.
            menuHost.rightKey.eventListener = this;
            listener = menuHost.eventListener;
            menuHost.rightKey.setText(open ? openLabel : closeLabel);
        }
    }

    /**
     * Adds an item to menu
     *
     * @param text menu item title
     */
    public final void addItem(String text) {

        // Add a soft key button if none
        if (children.size() == 0) {
            // Only the first call creates the button, so it stays child 0 and handleKeyPressed can
            // start items at index 1.
            final TextItemWidget button = new TextItemWidget(ImageResources.loadImage(150));
            super.addChild(button);
            button.setPosition(240 - button.getPeer().getWidth(), 280 - button.getPeer().getHeight());
        }

        // Create button
        final ImageButton menuItem = new ImageButton(text, ImageResources.loadImage(148));
        menuItem.eventListener =  this;

        super.addChild(menuItem);

        // items are stacked upwards from above the soft key area
        int y = 280;
        // Subtracts the heights of every child, including the button and the new item, so each
        // item sits above the last. With a 20 px button and 30 px items, the first item gets y =
        // 280 - 20 - 30 = 230.
        for (int i = 0; i < children.size(); i++) {
            y -= ((Widget) children.elementAt(i)).getPeer().getHeight();
        }

        menuItem.setFont(MainView.smallFont);
        menuItem.setPosition(240 - menuItem.getPeer().getWidth(), y);
        menuItem.setAltImage(ImageResources.loadImage(149));
    }


    public final int findSelectedIndex() {
        // Returns 0 when nothing is selected, the same as when the first child is selected.
        int index = 0;
        for (int i = 0; i < children.size(); i++) {
            if (((Widget) children.elementAt(i)).isSelected() == true) {
                // We found the selected item
                index = i;
                break;
            }
        }

        return (index);
    }

    public final void setOpen(boolean isOpen) {

        open = isOpen;
        if (open)
        {
            openedAt = System.currentTimeMillis();
        }
        else if (menuHost != null)
        {
            // isOpen is false here, so this always sets closeLabel. The label for opening is set
            // by onEvent.
            menuHost.rightKey.setText(isOpen ? openLabel : closeLabel);
        }

        setFocused(open);
    }

    public final void onEvent(Notification event) {
        // Process event
        if (menuHost == null) {
            return;
        }

        if (event.source == menuHost.rightKey) {
            setOpen(open == false);
            menuHost.rightKey.setText(open ? openLabel : closeLabel);
            // After a toggle, focus goes to the host's menu and this panel lets go of it.
            menuHost.menu.setFocused(true);
            setFocused(false);

            return;
        }
        ImageButton calledButton = (ImageButton) getFocused();

        menuHost.menu.setFocused(false);

        // Our event handling
        if (listener != null) {
            if (event.source == calledButton) {
                listener.onEvent(new Notification(this, "popupmenu_item_selected"));
                return;
            }
        }
    }

    final boolean handleKeyPressed(int key) {
        boolean itemChanged = false;

        // the two soft keys are swapped for this menu
        if (key == -1) {
            key = -2;
        }
        else if (key == -2) {
            key = -1;
        }

        // While unselected, a key press only focuses an item. After the swap, -1 picks the last,
        // top-most item and -2 picks the first item above the button. Index 1 needs at least one
        // item.
        if (isSelected() == false) {
            // Change selection when opening the menu
            if (key == -1) {
                // Select the last entry in the menu
                ((Widget) children.elementAt(children.size() - 1)).setFocused(true);
                itemChanged = true;
            }
            else if (key == -2) {
                // Select first entry in the menu (after the soft key button)
                ((Widget) children.elementAt(1)).setFocused(true);
                itemChanged = true;
            }
        }
        else {
            itemChanged = super.handleKeyPressed(key);
        }
        return itemChanged;
    }

    public final void setLabels(String closeLabel, String openLabel) {
        // Argument order is the closed label first, then the open one.
        this.openLabel = openLabel;
        this.closeLabel = closeLabel;
    }
}
