/*
 * Starts the emulated phone, waits for mode 18, then reads packed resources through Phone.get
 * while switching ResourceLoader.language to 1 and then 2. The same string ids are read again
 * after each switch, and an image width and a font flag are checked once.
 */
package com.norlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The packed resource files as the MIDlet reads them. */
public class ResourceFileTest {

	@Test
	public void stringsPickTheirLanguageAndBinariesHaveTheirLength() throws Exception {
		try (Phone phone = new Phone()) {
			phone.waitForMode(18);
			assertEquals("English", phone.get("ResourceLoader.getString(44)"));
			assertEquals("Exit", phone.get("ResourceLoader.getString(5)"));
			// After the switch, id 5 changes text while id 44 stays "English", so the test covers
			// both an entry that follows the language and one that does not.
			phone.set("ResourceLoader.language", 1);
			assertEquals("Quitter", phone.get("ResourceLoader.getString(5)"));
			assertEquals("English", phone.get("ResourceLoader.getString(44)"));
			phone.set("ResourceLoader.language", 2);
			assertEquals("Salir", phone.get("ResourceLoader.getString(5)"));
			// Only the presence of the "<nb>" marker is checked for id 120, not its whole text.
			assertTrue(phone.get("ResourceLoader.getString(120)").contains("<nb>"));
			assertEquals("240", phone.get("ImageResources.loadImage(157).getWidth()"));
			assertEquals("true", phone.get("BitmapFont.loadFont(126).loaded"));
		}
	}
}
