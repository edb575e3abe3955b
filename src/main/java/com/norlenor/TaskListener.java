/*
 * Callbacks for a BluetoothConnectionHandler: start, finish and cancel each have a success method
 * and a failure method carrying the exception, and incoming data arrives either as a string or as
 * raw bytes.
 */
package com.norlenor;

interface TaskListener
{
	public abstract void onStart(BluetoothConnectionHandler handler);
	public abstract void onStartFailed(BluetoothConnectionHandler handler, Exception exception);
	public abstract void onMessage(BluetoothConnectionHandler handler, String message);
	public abstract void onBytes(BluetoothConnectionHandler handler, byte data[]);
	public abstract void onFinish(BluetoothConnectionHandler handler); 
	public abstract void onFinishFailed(BluetoothConnectionHandler handler, Exception exception);
	public abstract void onCancel(BluetoothConnectionHandler handler);
	public abstract void onCancelFailed(BluetoothConnectionHandler handler, Exception exception);
}
