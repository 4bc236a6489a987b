/*
 * Checks that ExceptionHandler posts uncaught exceptions and internal errors to TraceServer. When
 * the post fails, it saves a .stacktrace file in the app's files directory, and the next register
 * uploads and deletes the saved traces. Before each test the private static donePrefs flag is
 * reset by reflection and the default handler is cleared, so register reads preferences again.
 * After each test the original handler, Info.URL and sendReports are put back.
 */
package com.valterix.trace;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;
import stubs.server.TraceServer;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test object is built, before freshProcess clears the default handler.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Info.URL is static, so tests that point it at a closed port restore it from here.
	 */
	private String url;

	/** Each test starts as a new process would: preference not read yet, no handler of ours */
	@Before
	public void freshProcess() throws Exception {
		LocalServer.start();
		url = Info.URL;
		TraceServer.received.clear();
		forgetPrefs();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@After
	public void restore() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(original);
		Info.URL = url;
		ExceptionHandler.sendReports = true;
		forgetPrefs();
	}

	private static void forgetPrefs() throws Exception {
		// The flag is private and static, so reflection is needed. Setting it false makes the next
		// register read sending_error_reports again.
		Field done = ExceptionHandler.class.getDeclaredField("donePrefs");
		done.setAccessible(true);
		done.set(null, false);
	}

	/** Throws on a new thread, then waits for it and for the threads that it started */
	private static void crash(String message) throws InterruptedException {
		// Threads present before the crash are recorded, so that only the ones it starts, such as
		// an upload, are joined, for up to 5 s each.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		Thread t = new Thread(() -> { throw new IllegalStateException(message); });
		t.start();
		t.join();
		for (Thread n : Thread.getAllStackTraces().keySet()) if (!before.contains(n)) n.join(5000);
	}

	private File[] traces() {
		return ctx.getFilesDir().listFiles((d, n) -> n.endsWith(".stacktrace"));
	}

	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 100 waits of 100 ms, about ten seconds, then the assert fails if the condition
		// still does not hold.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void crashOfflineIsSavedThenUploadedAndDeletedByNextRegister() throws Exception {
		// a version name with a hyphen, as in the file name's "version-number"
		org.robolectric.Shadows.shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "1.0-beta";
		ExceptionHandler.register(ctx, null);
		// The URL is changed after register, so the post made during the crash fails and the trace
		// is saved instead.
		Info.URL = "http://127.0.0.1:1/offline";
		crash("boom offline");
		File[] saved = traces();
		assertEquals(1, saved.length);
		// The saved name starts with the app version and a hyphen, even though the version
		// "1.0-beta" has a hyphen of its own.
		assertTrue(saved[0].getName().startsWith(Info.APP_VERSION + "-"));

		Info.URL = url;
		// A trace from another version, "0.0.old", saved alongside the one from the crash.
		File old = new File(ctx.getFilesDir(), "0.0.old-7.stacktrace");
		try (FileWriter w = new FileWriter(old)) { w.write("1\nm\nold version trace\n"); }
		// The handler is cleared so that register installs it again, as on a new start.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertTrue(ExceptionHandler.register(ctx, null));
		await(() -> traces().length == 0);
		// Only one upload arrives, although both files disappear: the older-version trace is
		// deleted without being sent.
		assertEquals(1, TraceServer.received.size());
		Map<String, String> f = TraceServer.received.get(0);
		assertEquals(ctx.getPackageName(), f.get("package_name"));
		assertEquals("1.0-beta", f.get("package_version"));
		assertEquals(Info.PHONE_MODEL, f.get("phone_model"));
		assertEquals(Info.ANDROID_VERSION, f.get("android_version"));
		assertTrue(f.get("stacktrace").contains("IllegalStateException: boom offline"));
	}

	@Test
	public void gameStartRegistersTheHandlerSoAGameThreadCrashIsPosted() throws Exception {
		org.robolectric.Robolectric.buildActivity(com.jalnera.sudoku.ui.MobileSudoku.class).setup();
		// Starting the game alone installs DefaultExceptionHandler.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
		crash("game crash");
		assertTrue(TraceServer.received.stream().anyMatch(f -> f.get("stacktrace").contains("IllegalStateException: game crash")
				&& ctx.getPackageName().equals(f.get("package_name"))));
	}

	@Test
	public void crashOnlineIsPostedAtOnce() throws Exception {
		ExceptionHandler.register(ctx, null);
		crash("boom");
		// A successful post leaves no trace file behind.
		assertEquals(0, traces().length);
		assertTrue(TraceServer.received.get(0).get("stacktrace").contains("IllegalStateException: boom"));
	}

	@Test
	public void internalErrorReportHasPrefix() throws Exception {
		ExceptionHandler.register(ctx, null);
		ExceptionHandler.submitInternalErrorReport(new RuntimeException("inner"));
		await(() -> TraceServer.received.size() == 1);
		Map<String, String> f = TraceServer.received.get(0);
		// Internal reports carry the package name with an "INTERNAL:" prefix.
		assertEquals("INTERNAL:" + ctx.getPackageName(), f.get("package_name"));
		assertTrue(f.get("stacktrace").contains("RuntimeException: inner"));
	}

	@Test
	public void optedOutSendsAndSavesNothing() throws Exception {
		// The opt-out is written before register because preferences are read only while donePrefs
		// is false.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("sending_error_reports", false).commit();
		ExceptionHandler.register(ctx, null);
		crash("quiet");
		ExceptionHandler.submitInternalErrorReport(new RuntimeException("quiet"));
		assertEquals(0, traces().length);
		assertTrue(TraceServer.received.isEmpty());
	}
}
