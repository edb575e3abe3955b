/*
 * Unit tests of two wire encodings, reaching the private static decoders through reflection with
 * call.
 */
package com.norlenor;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class FrameTest {

	/**
	 * Looks up a private static one-argument method by its exact parameter type and invokes it
	 * with a null receiver.
	 */
	static Object call(Class<?> owner, String name, Class<?> type, Object arg) throws Exception {
		Method m = owner.getDeclaredMethod(name, type);
		m.setAccessible(true);
		return m.invoke(null, arg);
	}

	@Test
	public void theFiveDigitLengthHeaderRoundTripsAndRejectsOtherBytes() throws Exception {
		byte[] header = new byte[5];
		BluetoothConnectionHandler.writeLength(42, header);
		assertEquals("00042", new String(header, "US-ASCII"));
		assertEquals(42, call(BluetoothConnectionHandler.class, "parseLength", byte[].class, header));
		BluetoothConnectionHandler.writeLength(99999, header);
		assertEquals(99999, call(BluetoothConnectionHandler.class, "parseLength", byte[].class, header));
		// parseLength answers -1 both for a header with a non-digit byte and for a header only
		// four bytes long.
		assertEquals(-1, call(BluetoothConnectionHandler.class, "parseLength", byte[].class, "00a42".getBytes()));
		assertEquals(-1, call(BluetoothConnectionHandler.class, "parseLength", byte[].class, "0042".getBytes()));
	}

	@Test
	public void messageIntegersAreFourBytesBigEndian() throws Exception {
		// The values include zero, negatives and the minimum int, so the round trip must keep the
		// sign bit.
		for (int value : new int[] { 0, 300, -1, 0x12345678, Integer.MIN_VALUE }) {
			byte[] bytes = NorlenorNetwork.intToBytes(value);
			assertEquals(4, bytes.length);
			assertEquals(value, call(NorlenorNetwork.class, "bytesToInt", byte[].class, bytes));
		}
		// 300 is 0x0000012C, so big-endian order puts 1 at index 2.
		assertEquals(1, NorlenorNetwork.intToBytes(300)[2]);
	}
}
