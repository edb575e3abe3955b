/*
 * Unit tests of the private CardFrameCodec.matchProfile, called by reflection with one behaviour
 * string, the searched behaviour and the profile type.
 */
package com.norlenor;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class ProfileMatchingTest {

	static boolean match(String a, String b, String type) throws Exception {
		Method m = CardFrameCodec.class.getDeclaredMethod("matchProfile", String.class, String.class, String.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(null, a, b, type);
	}

	@Test
	public void standardProfilesMatchFieldByFieldWithRangesAndWildcards() throws Exception {
		// Standard profiles compare field by field. a/b is a range in either order, 0 and 0/0
		// match any value, and differing field counts fail.
		assertEquals(true, match("1;30", "1;25/35", "standard"));
		assertEquals(true, match("1;30", "1;35/25", "standard"));
		assertEquals(false, match("1;40", "1;25/35", "standard"));
		assertEquals(false, match("2;30", "1;25/35", "standard"));
		assertEquals(true, match("5;30", "0;0/0", "standard"));
		assertEquals(false, match("1;30", "1;30;2", "standard"));
		assertEquals(true, match("", "", "standard"));
		assertEquals(false, match("", "1", "standard"));
		// an empty field as the radio decodes it, a string of its own, against a wildcard
		assertEquals(false, match(new String(""), "0", "standard"));
	}

	@Test
	public void communityProfilesMatchTheFirstFieldThenAnyAlternative() throws Exception {
		// Community profiles need equal first fields, and the second field must equal one of the
		// |-separated alternatives. A profile with only one field does not match.
		assertEquals(true, match("a;2", "a;1|2|3", "community"));
		assertEquals(false, match("a;4", "a;1|2|3", "community"));
		assertEquals(false, match("b;2", "a;1|2|3", "community"));
		assertEquals(false, match("a", "a", "community"));
	}
}
