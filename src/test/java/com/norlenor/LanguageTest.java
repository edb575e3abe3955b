/*
 * Picks the third language on the first screen (mode 18) and sees Spanish labels and stored
 * language 2 on the login screen. It then returns through menu entry 6, picks the first language
 * and sees English labels and language 0.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void theChosenLanguageSwitchesTheLabelsAndIsKept() throws Exception {
		try (Phone phone = new Phone()) {
			phone.waitForMode(18);
			phone.key(DOWN, DOWN, FIRE);
			phone.waitForMode(10);
			assertEquals("Cuenta", phone.get("form.titleBar.getText()"));
			assertEquals("Entrar", phone.get("form.leftKey.getText()"));
			assertEquals("2", phone.get("account.getLanguage()"));
			phone.enter("alice", "secret");
			phone.waitForMode(25);
			phone.toMainScreen();
			phone.menu(6);
			phone.waitForMode(18);
			phone.key(UP, UP, FIRE);
			phone.waitForMode(1);
			assertEquals("Home", phone.get("form.titleBar.getText()"));
			assertEquals("0", phone.get("account.getLanguage()"));
		}
	}
}
