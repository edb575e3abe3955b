/*
 * Feeds fixed service answers straight to XmlParser and to the account and profile parsers, with
 * no phone involved. open parses a UTF-8 string and advances one event, leaving the parser on the
 * root element, as the name check in the first test shows. Each test then checks the filled
 * UserAccount or BehaviourRecord and where the parser stopped.
 */
package com.norlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The two answers of the web service, read as NorlenorCanvas.onData reads them. */
public class ParsingTest {

	static XmlParser open(String xml) throws Exception {
		XmlParser parser = new XmlParser();
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
		parser.next();
		return parser;
	}

	@Test
	public void theResourcesAnswerFillsTheAccount() throws Exception {
		XmlParser parser = open("<resources><nickname>Alice</nickname>"
				+ "<account id=\"1\" type=\"gold\" expirydate=\"1000\"/><serverdate>0</serverdate>"
				+ "<profiles count=\"2\"><arg index=\"1\" file=\"http://a/1\"/><arg index=\"2\" file=\"http://a/2\"/>"
				+ "</profiles></resources>");
		assertEquals("resources", parser.name);
		UserAccount user = new UserAccount("1", 0);
		// Type "gold" maps to 1 and both profile URLs are stored. An expiry of 1000 ms after the
		// epoch leaves the account already closed, and the parser ends on event type 1.
		new AccountParser().handleEvent(parser, 0, 0, user);
		assertEquals("Alice", user.getNickname());
		assertEquals(1, user.getAccountType());
		assertEquals(2, user.getUrlCount());
		assertEquals("http://a/2", user.getUrl(1));
		assertTrue(user.isComplete());
		assertTrue(user.isAccountClosed());
		assertEquals(1, parser.eventType);
	}

	@Test
	public void theProfileAnswerFillsARecordAndReadingPastTheEndThrows() throws Exception {
		XmlParser parser = open("<profile><name>Work</name><type>standard</type><user>1;30</user>"
				+ "<search>2;20/40</search><card>c1;Alice</card><allowIncomingCard state=\"false\"/></profile>");
		BehaviourRecord record = new BehaviourRecord();
		new ResponseParser().handleEvent(parser, 0, 0, record);
		assertEquals("Work", record.name);
		assertEquals("standard", record.type);
		assertEquals("1;30", record.myBehaviour);
		assertEquals("2;20/40", record.searchBehaviour);
		assertEquals("c1;Alice", record.card);
		assertEquals(false, record.allowIncomingCard);
		// Once the whole profile has been consumed, one more next() throws PositionException.
		try {
			parser.next();
			fail("read past the end");
		} catch (PositionException expected) {
		}
	}

	@Test
	public void aBrokenAnswerEndsTheReadWithWhatWasRead() throws Exception {
		// The type element is never closed, yet the read ends without an exception, keeping the
		// name already read and leaving card empty.
		XmlParser parser = open("<profile><name>Work</name><type>standard</profile>");
		BehaviourRecord record = new BehaviourRecord();
		new ResponseParser().handleEvent(parser, 0, 0, record);
		assertEquals("Work", record.name);
		assertEquals("", record.card);
	}
}
