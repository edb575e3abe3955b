/*
 * Tests two menu screens reached through Phone.menu. Statistics (entry 4, mode 12) shows level and
 * status, and its left key resets both to 0. About (entry 3, mode 16) shows the version and site
 * texts and returns to mode 1 on the right key.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuScreensTest {

	@Test
	public void statisticsShowTheCountersAndResetThem() throws Exception {
		try (Phone phone = onMainScreen("alice")) {
			phone.set("account.level", 3);
			phone.set("account.status", 2);
			phone.menu(4);
			phone.waitForMode(12);
			assertEquals("3", phone.text(2));
			assertEquals("2", phone.text(4));
			phone.key(LEFT);
			// The reset completes asynchronously, so the level is polled and the rebuilt screen
			// waited for before its texts are read.
			phone.waitFor("account.getLevel()", "0", 5000);
			phone.waitForMode(12);
			assertEquals("0", phone.text(2));
			assertEquals("0", phone.text(4));
		}
	}

	@Test
	public void aboutShowsTheVersionAndGoesBack() throws Exception {
		try (Phone phone = onMainScreen("alice")) {
			phone.menu(3);
			phone.waitForMode(16);
			assertEquals("Version 1.0.46", phone.text(1));
			assertEquals("http://www.service.example", phone.text(6));
			phone.key(RIGHT);
			phone.waitForMode(1);
		}
	}
}
