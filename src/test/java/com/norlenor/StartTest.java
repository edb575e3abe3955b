/*
 * Checks startup on the emulated phone. A fresh phone reaches mode 18 with the images loaded and
 * the language screen shown. A second test runs two phone sessions over one home folder: the first
 * logs in, adds a card and saves the user, and the second must start in mode 25 with that user's
 * language and card.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunLoadsTheImagesThenAsksForTheLanguage() throws Exception {
		try (Phone phone = new Phone()) {
			phone.waitForMode(18);
			assertEquals("true", phone.get("ImageResources.initialized"));
			assertEquals("Language", phone.get("form.titleBar.getText()"));
		}
	}

	/** The saved user, its language and its cards come back from the record store. */
	@Test
	public void aSavedUserGoesStraightToTheAccountCheckInItsLanguage() throws Exception {
		File home = newHome();
		try (Phone phone = new Phone(home, 0, true)) {
			phone.waitForMode(18);
			phone.key(FIRE);
			phone.waitForMode(10);
			phone.enter("alice", "secret");
			phone.waitForMode(25);
			// Fields are split at ';', and the asserts below show only the first three splits
			// count: "Bob;Work;card-bob-work;Bob, developer." gives label "Work" and address
			// "card-bob-work;Bob, developer.", keeping the last ';'.
			phone.call("card Bob;Work;card-bob-work;Bob, developer.");
			phone.get("account.saveUser()");
		}
		// This session shares only the home folder with the first, so everything it finds must
		// have come through what saveUser stored there.
		try (Phone phone = new Phone(home, 0, true)) {
			phone.waitForMode(25);
			// A French title after a restart shows that the language came back with the user, not
			// only the account.
			assertEquals("Compte", phone.get("form.titleBar.getText()"));
			assertEquals("card-bob-work;Bob, developer.", phone.get("account.getProfileStore().getItem(0).address"));
			assertEquals("Work", phone.get("account.getProfileStore().getItem(0).label"));
		}
	}
}
