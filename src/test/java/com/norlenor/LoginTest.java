/*
 * Drives the login screen. An empty login and then an empty password each raise an alert, a wrong
 * password is refused by the service, and the right password loads the nickname and two profiles.
 * The second test logs in with a password that contains a plus sign.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginTest {

	@Test
	public void emptyFieldsAndARejectedPasswordAlertThenTheAccountIsFetched() throws Exception {
		try (Phone phone = new Phone()) {
			phone.waitForMode(18);
			phone.key(UP, UP, FIRE);
			phone.waitForMode(10);
			phone.key(LEFT);
			assertEquals("Login: Please enter your login.", phone.alert());
			phone.waitForNoAlert();
			phone.key(UP);
			phone.type("alice");
			phone.key(LEFT);
			assertEquals("Password: Please enter your password.", phone.alert());
			phone.waitForNoAlert();
			phone.key(UP, DOWN, DOWN);
			phone.type("wrong");
			phone.key(LEFT);
			phone.waitFor("form.alert.bodyInput.getText()", "Wrong login or password.", 10000);
			assertEquals(10, phone.mode());
			phone.waitForNoAlert();
			// Five presses of key -8 erase the five letters of "wrong" before the right password
			// is typed, as the field checks below confirm.
			phone.key(UP, -8, -8, -8, -8, -8);
			phone.type("secret");
			assertEquals("alice", phone.get("loginField.getText()"));
			assertEquals("secret", phone.get("passwordField.getText()"));
			// After a successful login the service's answer fills the account: nickname, two
			// profiles, and the first profile's card and behaviour strings exactly as sent.
			phone.key(LEFT);
			phone.waitForMode(25);
			assertEquals("Alice", phone.get("account.getNickname()"));
			assertEquals("2", phone.get("account.getProfileCount()"));
			assertEquals("card-alice-work;Alice, designer. http://www.service.example/cards/alice.png",
					phone.get("account.getProfile(0).card"));
			assertEquals("1;30", phone.get("account.getProfile(0).myBehaviour"));
		}
	}

	@Test
	public void aPasswordWithAPlusSignReachesTheServiceAsTyped() throws Exception {
		try (Phone phone = new Phone()) {
			// type() reaches '+' by pressing digit 0 three times, since KEYPAD[0] is " -+", so the
			// plus must reach the service unaltered for the nickname to load.
			phone.logIn("dave", "se+cret");
			assertEquals("Dave", phone.get("account.getNickname()"));
		}
	}
}
