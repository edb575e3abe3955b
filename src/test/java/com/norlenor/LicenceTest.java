/*
 * Logs in on an ended trial and clears the profiles, so the left-key refresh must fetch them again
 * (two arrive). It then expects mode 25 again and, on the right key, exit to mode 99.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LicenceTest {

	@Test
	public void anEndedTrialStaysEndedAfterARefreshAndTheRightKeyExits() throws Exception {
		try (Phone phone = new Phone()) {
			phone.logIn("alice");
			assertEquals("Your trial period has ended. Update to refresh it.", phone.text(0));
			phone.get("account.profiles.removeAllElements()");
			phone.key(LEFT);
			phone.waitFor("account.getProfileCount()", "2", 20000);
			phone.waitForMode(25);
			phone.key(RIGHT);
			phone.waitForMode(99);
		}
	}
}
