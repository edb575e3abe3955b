/*
 * On the main screen, checks the greeting texts and that the right key toggles the popup menu. It
 * also checks that menu entry 2 opens mode 3 and that the left key starts mode 2.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainScreenTest {

	@Test
	public void welcomeMenuAndSearch() throws Exception {
		try (Phone phone = onMainScreen("alice")) {
			assertEquals("Hello Alice,", phone.text(0));
			assertEquals("You have 2 profiles.", phone.text(1));
			phone.key(RIGHT);
			assertEquals("true", phone.get("form.popupMenu.open"));
			phone.key(RIGHT);
			assertEquals("false", phone.get("form.popupMenu.open"));
			phone.menu(2);
			phone.waitForMode(3);
			phone.toMainScreen();
			phone.key(LEFT);
			phone.waitForMode(2);
		}
	}
}
