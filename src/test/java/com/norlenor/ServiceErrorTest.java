package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServiceErrorTest {

	/** No service answers: the error screen; left retries the login, right ends the MIDlet. */
	@Test
	public void aFailedLoginRequestShowsTheErrorScreen() throws Exception {
		try (Phone phone = new Phone(newHome(), freePort(), true)) {
			phone.waitForMode(18);
			phone.key(UP, UP, FIRE);
			phone.waitForMode(10);
			phone.enter("alice", "secret");
			phone.waitForMode(15);
			assertEquals("The service could not be reached.", phone.text(0));
			phone.key(LEFT);
			phone.waitForMode(10);
			phone.enter("alice", "secret");
			phone.waitForMode(15);
			phone.key(RIGHT);
			phone.waitForMode(99);
		}
	}
}
