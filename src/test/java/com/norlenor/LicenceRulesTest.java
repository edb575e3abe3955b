/*
 * Unit tests of UserAccount's licence-date rules. account builds an account of the given type
 * whose validity date is now plus an offset in milliseconds.
 */
package com.norlenor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LicenceRulesTest {

	static final long DAY = 86400000L;

	static UserAccount account(int type, long validityFromNow) {
		UserAccount account = new UserAccount("1", 0);
		account.setAccountType(type);
		account.setAccountValidity(String.valueOf(System.currentTimeMillis() + validityFromNow));
		return account;
	}

	@Test
	public void aGoldAccountClosesFiveDaysAfterItsExpiry() {
		// For type 1, six days past expiry counts as closed but four days past does not, and a
		// validity still a day ahead counts as not started.
		assertEquals(true, account(1, -6 * DAY).isAccountClosed());
		assertEquals(false, account(1, -4 * DAY).isAccountClosed());
		assertEquals(false, account(1, -4 * DAY).isAccountNotStarted());
		assertEquals(true, account(1, DAY).isAccountNotStarted());
	}

	@Test
	public void aTrialEndsAtItsExpiryAndWarnsDaysBefore() {
		// The extra minute keeps the remaining time above three whole days while the test runs, so
		// getTrialDaysLeft reads 3.
		UserAccount trial = account(0, 3 * DAY + 60000);
		assertEquals(true, trial.isTrialNearlyEnded(5));
		assertEquals(3, trial.getTrialDaysLeft());
		assertEquals(false, trial.isTrialNearlyEnded(0));
		assertEquals(true, account(0, -DAY).isTrialNearlyEnded(0));
		assertEquals(false, account(1, -DAY).isTrialNearlyEnded(0));
	}

	@Test
	public void aWarningIsDueWhileTheServerDateIsMoreThanADayAhead() {
		UserAccount account = account(0, DAY);
		assertEquals(false, account.isWarningDue());
		// Moving the warning date two days past now makes the warning due.
		account.setWarningDate(String.valueOf(System.currentTimeMillis() + 2 * DAY));
		assertEquals(true, account.isWarningDue());
	}
}
