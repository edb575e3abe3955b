/*
 * Tests the update check, reached through main-menu item 5 and then DOWN, DOWN, FIRE in mode 17.
 * With the stub's own version file, the check shows an "up to date" alert and stays in mode 17,
 * and the profiles entry above it reloads the profiles. With a version file naming another
 * version, the phone ends in mode 99 with a platform request for the file's URL.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import servicestub.WebService;

public class UpdateTest {

	@Test
	public void profilesAreReloadedAndACurrentVersionIsUpToDate() throws Exception {
		try (Phone phone = onMainScreen("alice")) {
			phone.menu(5);
			phone.waitForMode(17);
			phone.key(DOWN, DOWN, FIRE);
			// The answer comes over HTTP from the stub service, so the alert text is polled for up
			// to 10000 ms instead of read at once.
			phone.waitFor("form.alert.bodyInput.getText()", "Your version is up to date.", 10000);
			assertEquals(17, phone.mode());
			// Emptying the list first means a count of 2 can only come from the reload that UP,
			// UP, FIRE starts.
			phone.get("account.profiles.removeAllElements()");
			phone.key(UP, UP, FIRE);
			// The expected 2 is the number of profile keys that the stub's accounts.txt gives
			// alice.
			phone.waitFor("account.getProfileCount()", "2", 20000);
			phone.waitForMode(25);
		}
	}

	@Test
	public void aNewerVersionEndsTheMidletAndOpensItsUrl() throws Exception {
		// The stub data is copied so that version.txt can be overwritten without changing
		// stubs/service, which the other tests read.
		File data = Files.createTempDirectory("service").toFile();
		for (File f : new File("stubs/service").listFiles()) {
			Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// WebService.checkUpdate answers "OK" only when the first field equals the version the app
		// sends; otherwise it answers the second field, this URL.
		Files.write(new File(data, "version.txt").toPath(),
				"1.0.47 http://www.service.example/download/app.jad\n".getBytes(StandardCharsets.UTF_8));
		WebService newer = new WebService(data);
		try (Phone phone = new Phone(newHome(), newer.start(0), true, "alice")) {
			phone.toMainScreen();
			phone.menu(5);
			phone.waitForMode(17);
			phone.key(DOWN, DOWN, FIRE);
			phone.waitForMode(99);
			assertEquals("http://www.service.example/download/app.jad", phone.get("midlet.platformUrl"));
			assertEquals("true", phone.get("midlet.platformRequested"));
			assertEquals("null", phone.get("midlet.canvas"));
		} finally {
			// Stops the server even when an assertion fails.
			newer.stop();
		}
	}
}
