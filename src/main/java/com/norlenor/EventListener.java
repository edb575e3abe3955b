/*
 * Callback that receives a single Notification object through onEvent.
 */
package com.norlenor;

public interface EventListener
{
	public abstract void onEvent(Notification notification);
}
