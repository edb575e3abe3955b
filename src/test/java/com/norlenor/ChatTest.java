/*
 * End-to-end tests of the contact and chat flow between two emulated phones. askForChat builds on
 * MeetTest.meet: once both phones reach mode 5, A presses the left soft key twice, first reaching
 * mode 4 and then sending the request, after which B must reach mode 9. Helpers return the phones
 * still open, and each test closes both in its try-with-resources.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChatTest {

	/** A and B have met; A is on the contact screen and asks B for a chat. */
	static Phone[] askForChat() throws Exception {
		Phone[] phones = MeetTest.meet("alice", "bob");
		phones[0].waitForMode(5);
		phones[1].waitForMode(5);
		phones[0].key(LEFT);
		phones[0].waitForMode(4);
		phones[0].key(LEFT);
		// Read at once, not polled: the waiting alert must already be up within the 150 ms pause
		// that key() takes after each press.
		assertEquals("Waiting for an answer...: Waiting for an answer...", phones[0].alert());
		phones[1].waitForMode(9);
		return phones;
	}

	@Test
	public void contactFoundShowsTheCardOrTheContact() throws Exception {
		Phone[] phones = MeetTest.meet("alice", "bob");
		try (Phone alice = phones[0]; Phone bob = phones[1]) {
			alice.waitForMode(5);
			alice.key(RIGHT);
			alice.waitForMode(6);
			assertEquals("Bob, developer.", alice.text(3));
			bob.waitForMode(5);
			bob.key(LEFT);
			bob.waitForMode(4);
			assertEquals("Alice", bob.text(1));
			assertEquals("Work", bob.text(3));
		}
	}

	@Test
	public void aRefusedChatRequestAlertsTheAsker() throws Exception {
		Phone[] phones = askForChat();
		try (Phone alice = phones[0]; Phone bob = phones[1]) {
			assertEquals("Accept a chat request?", bob.text(0));
			bob.key(LEFT);
			// The refusal travels back over the radio, so the alert text is polled for up to ten
			// seconds, and Alice must then still be on mode 4.
			alice.waitFor("form.alert.bodyInput.getText()", "The chat was refused.", 10000);
			assertEquals(4, alice.mode());
		}
	}

	@Test
	public void chatTextReachesThePeerAndEndingLosesTheSession() throws Exception {
		Phone[] phones = askForChat();
		try (Phone alice = phones[0]; Phone bob = phones[1]) {
			bob.key(RIGHT);
			alice.waitForMode(7);
			bob.waitForMode(7);
			// Alice sends with FIRE and Bob with RIGHT. Each message is checked first on the peer
			// and then on the sender's own list, so Bob's reply sits at index 1 on Alice.
			alice.type("hi bob");
			alice.key(FIRE);
			bob.waitFor("chatScreen.contentArea.children.size()", "1", 10000);
			assertEquals("hi bob", bob.get("chatScreen.contentArea.children.elementAt(0).label.getText()"));
			alice.waitFor("chatScreen.contentArea.children.size()", "1", 10000);
			bob.type("yo");
			bob.key(RIGHT);
			alice.waitFor("chatScreen.contentArea.children.size()", "2", 10000);
			assertEquals("yo", alice.get("chatScreen.contentArea.children.elementAt(1).label.getText()"));
			alice.key(LEFT);
			assertEquals("End chat: End this chat?", alice.get("confirmAlert.titleInput.getText()") + ": "
					+ alice.get("confirmAlert.bodyInput.getText()"));
			// Confirming with RIGHT ends the chat on Alice's side, and Bob falls back to mode 4
			// with a session-lost alert.
			alice.key(RIGHT);
			bob.waitForMode(4);
			assertEquals("Chat: Session lost.", bob.alert());
		}
	}
}
