package com.norlenor;

/**
 * Event handed to EventListener.onEvent. Listeners match source by identity.
 */
public final class Notification {
    /**
     * The notification source
     */
    public final Object source;

    /**
     * The notification name
     */
    public final String name;

    public Notification(Object src, String name) {
        this.source = src;
        this.name = name;
    }
}
