/*
 * Parses XML held in a string, through its UTF-8 bytes, into tabs with Parser.getTabs. The checks
 * show that each message takes its tab's type, escaped entities are decoded, a yy-MM-dd date
 * becomes text in the EEE, dd-MMM-yyyy pattern, and expiry becomes milliseconds. Missing fields
 * get defaults, and malformed XML throws. Expected values are built with SimpleDateFormat in the
 * default locale and time zone.
 */
package com.valterix.message.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class ParserTest {

	static ArrayList<TabElement> parse(String xml) throws Exception {
		return new Parser(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getTabs();
	}

	@Test
	public void messagesTakeTheirTabsTypeAndDatesAreConverted() throws Exception {
		ArrayList<TabElement> tabs = parse("<data tabs=\"system,poll\"><tab type=\"system\"><message><messid>7</messid>"
				+ "<date>24-03-05</date><expired>24-04-01</expired><sender>admin</sender><body>a &amp; b</body><html>&lt;b&gt;x&lt;/b&gt;</html>"
				+ "</message></tab><tab type=\"poll\"><message><messid>8</messid><date>24-03-06</date><multichoice>Red,Blue</multichoice></message></tab></data>");
		assertEquals(2, tabs.size());
		Message m = tabs.get(0).getMessage().get(0);
		assertEquals("system 7 admin a & b <b>x</b> null", m.getType() + " " + m.getId() + " " + m.getSender() + " " + m.getBody() + " " + m.getHtmlCode() + " " + m.getMultiChoice());
		// Date is compared as formatted text, while expiry is compared as the millisecond value of
		// the parsed day.
		assertEquals(new SimpleDateFormat("EEE, dd-MMM-yyyy").format(new SimpleDateFormat("yy-MM-dd").parse("24-03-05")), m.getDate());
		assertEquals(new SimpleDateFormat("yy-MM-dd").parse("24-04-01").getTime(), m.getExpired());
		Message poll = tabs.get(1).getMessage().get(0);
		assertEquals("poll Red,Blue", poll.getType() + " " + poll.getMultiChoice());
		// no expiry: it falls back to the message's day
		assertEquals(new SimpleDateFormat("yy-MM-dd").parse("24-03-06").getTime(), poll.getExpired());
	}

	@Test
	public void aMessageWithoutDateOrIdStillParses() throws Exception {
		Message m = parse("<data tabs=\"world\"><tab type=\"world\"><message><body>hi</body></message></tab></data>").get(0).getMessage().get(0);
		assertEquals(0, m.getId());
		// With no id the message gets 0, and with no date it shows today's date.
		assertEquals(new SimpleDateFormat("EEE, dd-MMM-yyyy").format(new Date()), m.getDate());
		// An empty tabs attribute and no tab elements yield an empty list.
		assertTrue(parse("<data tabs=\"\"></data>").isEmpty());
	}

	@Test(expected = Exception.class)
	public void brokenXmlIsRejected() throws Exception {
		// Unclosed elements must make parsing throw.
		parse("<data tabs=\"x\"><tab>");
	}
}
