package com.norlenor;

/**
 * Implementers are told when a WidgetPeer they listen to changes its selection.
 */
public interface StateListener {
    /*
     * Called when an item changes its selected state.
     * @param source the item who changed state. 
     * @param selected selected state: true if item is selected, false otherwise
     */
    void onStateChanged(WidgetPeer source, boolean selected);
}
