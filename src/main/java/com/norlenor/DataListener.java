/*
 * Callback taking a request id, a status code and a byte array.
 */
package com.norlenor;

public interface DataListener
{
	public abstract void onData(int requestId, int status, byte data[]);
}
