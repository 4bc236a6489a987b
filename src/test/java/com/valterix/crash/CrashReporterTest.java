/*
 * Initialises CrashReporter with an activity and checks that each call leaves its lines, in call
 * order, under the log tag CrashReporterStub, read back through ShadowLog. Entry 0 holds init with
 * the context's class name, 1 the exception, 2 the plain line, 3 a generated exception, and 4 and
 * 5 the key and value.
 */
package com.valterix.crash;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

	@Test
	public void callsReachTheReportingKit() {
		// The activity is only built, not set up, since just the object is needed.
		CrashReporter.init(Robolectric.buildActivity(Activity.class).get());
		CrashReporter.logException(new IllegalStateException("bad state"));
		CrashReporter.log("a line");
		CrashReporter.logWithKey("level", "hard");
		List<String> logs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReporterStub")) logs.add(item.msg);
		assertEquals("init android.app.Activity", logs.get(0));
		assertTrue(logs.get(1).contains("IllegalStateException: bad state"));
		assertEquals("log a line", logs.get(2));
		assertTrue(logs.get(3).contains("Exception for log's sake"));
		assertEquals(List.of("key level", "value hard"), logs.subList(4, 6));
	}
}
