/*
 * End-to-end tests of the card list, driven through the Phone harness: cards are injected with
 * "card" calls, the list is opened from the main menu, and each step waits on a mode number or on
 * a field read by expression.
 */
package com.norlenor;

import static com.norlenor.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardsTest {

	/**
	 * Each card string holds semicolon-separated fields. After adding them, menu entry 2 opens the
	 * list, which is mode 3.
	 */
	static Phone withCards(String... cards) throws Exception {
		Phone phone = onMainScreen("alice");
		for (String card : cards) {
			phone.call("card " + card);
		}
		phone.menu(2);
		phone.waitForMode(3);
		return phone;
	}

	String item(Phone phone, int index) throws Exception {
		// Reads a list row's text by evaluating an expression string inside the phone.
		return phone.get("itemList.children.elementAt(" + index + ").getText()");
	}

	@Test
	public void theCardListOpensDeletesAndSendsItsCards() throws Exception {
		try (Phone phone = withCards("Bob;Work;card-bob;Bob, developer.", "Carol;Work;card-carol;Carol.",
				"Dan;Sport;card-dan;Dan.")) {
			assertTrue(item(phone, 0), item(phone, 0).startsWith("Name: Bob|Profile: Work|"));
			phone.key(DOWN, FIRE);
			phone.waitForMode(6);
			assertEquals("Name: Carol", phone.text(0));
			phone.key(LEFT);
			phone.waitForMode(3);
			phone.menu(3);
			assertEquals("Delete: Delete this card?", phone.alert());
			phone.key(RIGHT);
			// One of three cards deleted leaves two, and sending them empties the store and
			// records both under "1001".
			phone.waitFor("account.getProfileStore().items.size()", "2", 5000);
			phone.waitForMode(3);
			phone.menu(4);
			phone.waitFor("form.alert.bodyInput.getText()", "Cards sent.", 10000);
			phone.waitForMode(3);
			assertEquals("0", phone.get("account.getProfileStore().items.size()"));
			assertEquals(2, Phone.service.sentCards.get("1001").size());
			// With these two new cards, the later send reports failure and both stay stored.
			phone.call("card Eve;Work;card:eve;Eve.");
			phone.call("card Fay;Work;card-fay;Fay.");
			// Forcing mode 1 returns to the main screen so that menu entry 2 can reopen the list.
			phone.set("pendingMode", 1);
			phone.waitForMode(1);
			phone.menu(2);
			phone.waitForMode(3);
			assertEquals("5", phone.get("popupMenu.children.size()"));
			phone.menu(4);
			phone.waitFor("form.alert.bodyInput.getText()", "The cards could not be sent.", 10000);
			assertEquals("2", phone.get("account.getProfileStore().items.size()"));
			phone.waitForNoAlert();
			phone.menu(2);
			assertEquals("Delete: Delete all cards?", phone.alert());
			phone.key(RIGHT);
			phone.waitFor("account.getProfileStore().items.size()", "0", 5000);
		}
	}

	@Test
	public void aCardShowsItsTextAndLinkAndIsDeletedAfterAConfirm() throws Exception {
		try (Phone phone = withCards("Bob;Work;card-bob;Bob, developer. http://www.service.example/cards/bob.png")) {
			// FIRE opens the only card, and the address in its text appears as its own row at
			// index 4.
			phone.key(FIRE);
			phone.waitForMode(6);
			assertEquals("Profile: Work", phone.text(1));
			assertEquals("Bob, developer.", phone.text(3));
			assertEquals("http://www.service.example/cards/bob.png", phone.text(4));
			phone.key(RIGHT);
			assertEquals("Delete: Delete this card?", phone.alert());
			phone.key(RIGHT);
			phone.waitForMode(3);
			assertEquals("0", phone.get("account.getProfileStore().items.size()"));
		}
	}
}
