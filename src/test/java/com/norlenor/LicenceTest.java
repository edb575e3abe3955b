package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LicenceTest {

	@Test
	public void anEndedTrialStaysEndedAfterARefreshAndTheRightKeyExits() throws Exception {
		try (Phone phone = new Phone()) {
			phone.logIn("alice");
			assertEquals("Your trial period has ended. Update to refresh it.", phone.text(0));
			phone.key(LEFT);
			long end = System.currentTimeMillis() + 5000;
			while (phone.mode() == 25 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertNotEquals(25, phone.mode());
			phone.waitForMode(25);
			phone.key(RIGHT);
			phone.waitForMode(99);
		}
	}
}
