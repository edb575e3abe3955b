/*
 * Tests quitting and the MIDlet pause and resume lifecycle by reaching into the running canvas
 * through Phone's get, set and call commands.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitPauseTest {

	@Test
	public void exitAfterAConfirmStopsTheServerAndEndsTheMidlet() throws Exception {
		try (Phone phone = onMainScreen("alice")) {
			phone.menu(1);
			phone.waitForMode(24);
			assertEquals("Do you really want to quit?", phone.text(0));
			phone.key(RIGHT);
			// After confirming, mode 99 is reached, the canvas field reads null and the Bluetooth
			// server reports itself stopped.
			phone.waitForMode(99);
			assertEquals("null", phone.get("midlet.canvas"));
			assertEquals("true", phone.get("BluetoothManager.instance.server.stopped"));
		}
	}

	@Test
	public void pauseStopsTheRepaintTimerAndResumeStartsIt() throws Exception {
		try (Phone phone = onMainScreen("alice")) {
			String longName = "Bartholomew-Alexander-Maximilian-Fitzgerald-Montgomery-Wellington-"
					+ "Huntington-Kensington-Worthington-Livingston-Remington-Carrington";
			// The card command puts a contact with this long name straight into the profile store,
			// so the reload below shows that the full name survives the pause.
			phone.call("card " + longName + ";Work;card-bob;Bob.");
			phone.get("midlet.pauseApp()");
			assertEquals("false", phone.get("canvas.running"));
			assertEquals("null", phone.get("canvas.timer"));
			phone.get("account.loadProfiles()");
			assertEquals(longName, phone.get("account.getProfileStore().getItem(0).name"));
			// While paused, a requested mode is not applied: after half a second the mode still
			// reads 1, and only startApp lets mode 16 be built.
			phone.set("pendingMode", 16);
			Thread.sleep(500);
			assertEquals(1, phone.mode());
			phone.get("midlet.startApp()");
			phone.waitForMode(16);
		}
	}
}
