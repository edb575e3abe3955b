package com.norlenor;

import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Thread to send messages asynchronously.
 * The MessageSender fetches messages from the outgoing table of the
 * BluetoothConnectionHandler, and sends them over its connection.
 * 
 */
final class MessageSender
implements Runnable {

	private BluetoothConnectionHandler other;
	private final BluetoothConnectionHandler owner;

	MessageSender( final BluetoothConnectionHandler owner, final BluetoothConnectionHandler other) {

		this.owner = owner; //the handler to which the messageSender appartains

		this.other = other; //handler passed to the listener
	}

	/* SEND MESSAGE */

	public final void run () {

		Integer key;

		while (true) {
			if (owner.closed) {
				break; //exit the loop
			}

			// The whole send happens under the outgoing lock, so enqueue() blocks while a frame is
			// being written.
			synchronized (owner.outgoing) {
				final Enumeration keys = owner.outgoing.keys ();
				if (keys.hasMoreElements ()) {
					key = (Integer)keys.nextElement ();
					final byte[] message = (byte[])owner.outgoing.get (key);

					try {

						if (owner.connectionType == 1) { // L2CAP connection established.
							// ---- send the message through the connection -------
							if (message.length > owner.l2capConnection.getTransmitMTU () - 5) {
								throw new IllegalArgumentException (
										"Message too long: limit is: "
										+ owner.l2capConnection.getTransmitMTU ()
										+ " bytes");
							}

							final byte[] output = new byte[5 + message.length];
							BluetoothConnectionHandler.writeLength (message.length, output);
							System.arraycopy (message, 0, output, 5, message.length);

							owner.l2capConnection.send (output);
						}
						else {
							// ---- send the message through the stream -------
							final OutputStream out = owner.outputStream;
							// 65531 plus the 5-byte header is 65536 bytes per frame.
							if (message.length > 65531) {
								throw new IllegalArgumentException (
								"Message too long: limit is: 65531 bytes");
							}
							final byte[] output = new byte[5 + message.length];
							BluetoothConnectionHandler.writeLength (message.length, output);
							System.arraycopy (message, 0, output, 5, message.length);

							out.write (output);
							out.flush ();
						}

						owner.listener.onFinish (other);

					}
					catch (final Exception ex) {
						owner.listener.onFinishFailed (other, ex);
					}

					// The message is removed whether the send succeeded or failed, so a failed
					// message is not retried.
					owner.outgoing.remove (key); // delete the sent message

				}

				// The sender waits only when the queue is empty. close() notifies the same lock,
				// so the loop wakes and rechecks closed.
				if (owner.outgoing.isEmpty ()) // the MessageSender must wait for a new message
				{ //to arrive
					try {
						owner.outgoing.wait ();
					}
					catch (final InterruptedException ex) {
					}
				}

			}

		} //while

	} // messageSender

}
