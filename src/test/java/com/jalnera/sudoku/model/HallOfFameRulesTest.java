/*
 * Plain JUnit checks on HallOfFameEntry and ScoreResult: how COMPARATOR orders entries and null
 * slots, how an entry's dot-separated text form reads back (including a shorter form), and how
 * ScoreResult splits a pipe-separated server reply into success, message, code, times and
 * competition fields.
 */
package com.jalnera.sudoku.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules the hall of fame and the score upload rest on: ranking, the stored text form, server replies. */
public class HallOfFameRulesTest {

	@Test
	public void comparatorRanksHelpFreeTimesFirstThenHelpedThenEmptySlots() {
		HallOfFameEntry helped = new HallOfFameEntry("easy", 1000, 5, true, false, -1);
		HallOfFameEntry slow = new HallOfFameEntry("easy", 90000, 6, false, false, -1);
		HallOfFameEntry fast = new HallOfFameEntry("easy", 60000, 7, false, false, -1);
		HallOfFameEntry[] slots = { null, helped, slow, null, fast };
		Arrays.sort(slots, HallOfFameEntry.COMPARATOR);
		// Help-free entries come first in ascending time, then helped entries whatever their time,
		// and null slots last.
		assertArrayEquals(new HallOfFameEntry[] { fast, slow, helped, null, null }, slots);
		// times more than 2^31 ms apart
		HallOfFameEntry month = new HallOfFameEntry("easy", 3000000000L, 8, false, false, -1);
		assertTrue(HallOfFameEntry.COMPARATOR.compare(fast, month) < 0);
		// compareTo orders the other way from COMPARATOR.
		assertTrue(fast.compareTo(month) > 0);
	}

	@Test
	public void textFormReadsBackAndHelpedEntriesStayOutOfUploads() {
		HallOfFameEntry entry = new HallOfFameEntry(new HallOfFameEntry("hard", 83000, 1300000000000L, false, false, 7).toString());
		// The text holds six dot-separated fields in constructor order, with the two booleans
		// written as yes or no.
		assertEquals("hard.83000.1300000000000.no.no.7", entry.toString());
		assertFalse(entry.isFlagged());
		entry.setFlagged(true);
		assertTrue(new HallOfFameEntry(entry.toString()).isFlagged());
		assertTrue(new HallOfFameEntry("easy.5000.1300000000000.yes.no.-1").isFlagged());
		// A four-field form reads back with competition id -1.
		assertEquals(-1, new HallOfFameEntry("easy.5000.1300000000000.no").getCompetitionId());
	}

	@Test
	public void scoreResultReadsMessagesAndCompetitions() {
		ScoreResult refused = new ScoreResult("false|Wrong password");
		assertFalse(refused.isSuccess());
		assertEquals("Wrong password", refused.getMessage());
		assertFalse(refused.hasCode());
		ScoreResult plain = new ScoreResult("true|-1");
		assertTrue(plain.isSuccess());
		assertFalse(plain.hasCode());
		assertNull(plain.getMessage());
		long before = System.currentTimeMillis();
		// The second and third fields are durations added to the current time, hence the bounds
		// built from before. Empty fields between the times and the message are allowed.
		ScoreResult competition = new ScoreResult("true|12|60000|120000|||||Download?|Weekly|hard|123");
		assertEquals(12, competition.getCode());
		assertTrue(competition.getCacheUntil() >= before + 60000 && competition.getTimeoutAt() >= before + 120000);
		assertEquals("Download?", competition.getDownloadMessage());
		assertEquals("Weekly", competition.getDescription());
		assertEquals("hard", competition.getLevel());
		assertEquals("123", competition.getPuzzle());
	}
}
