package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import servicestub.WebService;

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
			assertEquals("The service is unreachable.", phone.text(0));
			phone.key(LEFT);
			phone.waitForMode(10);
			phone.enter("alice", "secret");
			phone.waitForMode(15);
			phone.key(RIGHT);
			phone.waitForMode(99);
		}
	}

	/** The service goes away after the login: each request id has its own retry and way back. */
	@Test
	public void laterFailedRequestsRetryOrGoBackByTheirId() throws Exception {
		WebService service = new WebService(new File("stubs/service"));
		int port = service.start(0);
		try (Phone phone = new Phone(newHome(), port, true, "alice")) {
			service.stop();
			phone.key(LEFT);
			phone.waitForMode(15);
			assertEquals("155", phone.get("failedRequest"));
			service.start(port);
			phone.key(LEFT);
			phone.waitForMode(25);
			service.stop();
			phone.toMainScreen();
			phone.menu(5);
			phone.waitForMode(17);
			phone.key(DOWN, DOWN, FIRE);
			phone.waitForMode(15);
			assertEquals("158", phone.get("failedRequest"));
			phone.key(RIGHT);
			phone.waitForMode(17);
		}
	}
}
