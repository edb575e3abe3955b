/*
 * Tests the Bluetooth meeting between phones. meet, which ChatTest also uses, starts both phones
 * on their main screens and has A search with the left key until A is in mode 2, leaving B to be
 * found.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeetTest {

	/** Two phones on their main screens; A searches until the meeting settles. */
	static Phone[] meet(String a, String b) throws Exception {
		Phone phoneA = onMainScreen(a);
		Phone phoneB = onMainScreen(b);
		phoneA.key(LEFT);
		phoneA.waitForMode(2);
		return new Phone[] { phoneA, phoneB };
	}

	@Test
	public void matchingPhonesSwapCards() throws Exception {
		Phone[] phones = meet("alice", "bob");
		try (Phone alice = phones[0]; Phone bob = phones[1]) {
			alice.waitForMode(5);
			bob.waitForMode(5);
			// After the swap, each phone's first stored contact holds the peer's card string, and
			// level and status both read 1 on both phones.
			assertEquals("Bob", alice.get("contact.name"));
			assertEquals("Work", alice.text(1));
			assertEquals("card-bob-work;Bob, developer.", alice.get("account.getProfileStore().getItem(0).address"));
			assertEquals("card-alice-work;Alice, designer. http://www.service.example/cards/alice.png",
					bob.get("account.getProfileStore().getItem(0).address"));
			for (Phone phone : phones) {
				assertEquals("1", phone.get("account.getLevel()"));
				assertEquals("1", phone.get("account.getStatus()"));
			}
		}
	}

	@Test
	public void aPeerWhoseProfilesDoNotMatchRaisesTheCounter() throws Exception {
		Phone[] phones = meet("alice", "carol");
		try (Phone alice = phones[0]; Phone carol = phones[1]) {
			// Carol's profiles do not match Alice's, so Alice's failure count rises to 1 and the
			// status text shows one encounter. She stays in mode 2 with nothing stored.
			alice.waitFor("connection.getFailureCount()", "1", 20000);
			alice.waitFor("statusText.getText()", "Encounters:|1", 5000);
			assertEquals(2, alice.mode());
			assertEquals("0", alice.get("account.getProfileStore().items.size()"));
		}
	}

	@Test
	public void withoutARadioTheBluetoothAlertShows() throws Exception {
		// A false radio flag points the phone at a port where no radio answers, so the main screen
		// must show the Bluetooth alert and stay in mode 1.
		try (Phone phone = new Phone(newHome(), 0, false, "alice")) {
			phone.set("alertShown", true); // the account notice, once a session, would cover it
			phone.toMainScreen();
			assertEquals("Error: Bluetooth is not available.", phone.alert());
			assertEquals(1, phone.mode());
		}
	}
}
