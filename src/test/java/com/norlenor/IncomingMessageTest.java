/*
 * Checks how HttpRequestThread reports an incoming messaging message to its DataListener. The
 * thread is built through its private constructor, and the listener's three arguments are recorded
 * in fields for the assertions.
 */
package com.norlenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

public class IncomingMessageTest {

	int id, status;
	byte[] data;

	/**
	 * Each call builds a fresh request thread and hands notifyIncomingMessage a lambda that
	 * returns MESSAGE, or throws IOException when it is null, so the failed-read path is covered
	 * too.
	 */
	void receive(Message message) throws Exception {
		Constructor<HttpRequestThread> c = HttpRequestThread.class.getDeclaredConstructor(int.class, String.class,
				String.class, String.class, String.class, String[].class, String[].class, int.class, boolean.class,
				DataListener.class);
		c.setAccessible(true);
		HttpRequestThread request = c.newInstance(7, "http://www.service.example/", "GET", "", "", null, null, 3, true,
				(DataListener) (i, k, bytes) -> {
					id = i;
					status = k;
					data = bytes;
				});
		request.notifyIncomingMessage(() -> {
			if (message == null) {
				throw new IOException("no message");
			}
			return message;
		});
	}

	@Test
	public void binaryTextAndFailedMessagesReachTheListener() throws Exception {
		// A binary message arrives with id -3, status 1 and its bytes. A text message arrives with
		// id -2, status 1 and no data. A failed read arrives with id -1 and status -1.
		receive((BinaryMessage) () -> new byte[] { 1, 2 });
		assertEquals(-3, id);
		assertEquals(1, status);
		assertArrayEquals(new byte[] { 1, 2 }, data);
		receive((TextMessage) () -> "hello");
		assertEquals(-2, id);
		assertEquals(1, status);
		assertEquals(null, data);
		receive(null);
		assertEquals(-1, id);
		assertEquals(-1, status);
	}
}
