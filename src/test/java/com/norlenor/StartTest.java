package com.norlenor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunLoadsImagesThenAsksForTheLanguage() throws Exception {
		try (Phone phone = new Phone()) {
			phone.waitForMode(18);
			assertEquals("true", phone.get("ImageResources.initialized"));
			assertEquals("27", phone.get("ImageResources.imageCache.size()"));
		}
	}
}
