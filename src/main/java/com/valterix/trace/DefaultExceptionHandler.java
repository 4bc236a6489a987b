/*
 * Handles exceptions no other code caught. It writes the stack trace, prefixed with the thread
 * name, to a version-named file under Info.FILES_PATH, starts a thread that posts it through
 * ExceptionHandler.submitStackTraces, and then hands the exception to the handler it replaced.
 * Exceptions matching certain web, network and third-party library threads or trace contents are
 * dropped before any of this. Writing and sending happen only while ExceptionHandler.sendReports
 * is true.
 */
package com.valterix.trace;

import android.os.SystemClock;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

/**
 * Uncaught exception handler that saves the stack trace to a file, submits it
 * and then passes the exception on to the original handler
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Per-thread flag, false by default. The three-argument overload sets it so that a trace is
	 * saved to file but not sent right away.
	 */
	private static final ThreadLocal<Boolean> isInternalTLB = new ThreadLocal<Boolean>() {
		@Override
	    protected Boolean initialValue() {
	         return false;
	    }
	};
	

	private static final String TAG = ExceptionHandler.class.getName();

	private Thread.UncaughtExceptionHandler originalExceptionHandler;

	private IUnhandledExceptionCallback callback;

	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler originalExceptionHandler,
			IUnhandledExceptionCallback callback) {

		this.originalExceptionHandler = originalExceptionHandler;
		this.callback = callback;

	}
	
	void uncaughtException(final Thread t, final Throwable e, final boolean isInternal) {
		if(isInternal) {
			isInternalTLB.set(true);
		}
		uncaughtException(t, e);
	}

	public void uncaughtException(Thread t, Throwable e) {
		
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		
		// Kept if getName throws. A null name becomes an empty string so the checks below cannot
		// fail on it.
		String threadName = "NO NAME \"2\" BY DEV";
		try {
			threadName = t.getName();
			if(threadName == null) {
				threadName = "";
			}
		}
		catch(Throwable e2){}
		
		String stacktrace = result.toString();
		
		
		// Exceptions from these threads and libraries are ignored
		if(threadName.equals("WebViewWorkerThread") ||
				threadName.equals("WebViewCoreThread") ||
				threadName.startsWith("http") ||
				threadName.equals("CookieSyncManager") ||
				(threadName.contains("background") && stacktrace.contains("LicenseValidator")) ||
				(threadName.contains("AsyncTask") && stacktrace.contains("com.sec.android.ad.util.AsyncLoadImage")) ||
				
				(!threadName.equals("main") && (stacktrace.contains("android.webkit") || 
						stacktrace.contains("com.mobclix.android.sdk") ||
						stacktrace.contains("com.heyzap.sdk") ||
						stacktrace.contains("com.millennialmedia.android") ||
						stacktrace.contains("com.greystripe.android.sdk"))))
		{
			// Returning here also skips the original handler, so these exceptions are neither
			// recorded nor passed on.
			return;
		}
		
		
		if(ExceptionHandler.sendReports) {
			stacktrace = new StringBuilder(threadName).append(" - ").append(stacktrace).toString();
	
			
			Random generator = new Random();
			// nextInt needs a positive bound. The remainder is below Integer.MAX_VALUE, so adding
			// 1 gives 1 to Integer.MAX_VALUE without overflow. For example, 5000 ms since boot
			// gives a bound of 5001 and a number from 0 to 5000.
			int random = generator.nextInt((int) (SystemClock.elapsedRealtime() % Integer.MAX_VALUE) + 1);
			String filename = null;
			
			if(Info.FILES_PATH != null) {
				// The name starts with the app version and a hyphen. submitStackTraces compares
				// the name without its last "-" part with the current version.
				filename = new StringBuilder(Info.FILES_PATH).append("/").append(Info.APP_VERSION).append("-").append(random).append(".stacktrace").toString();
	
				BufferedWriter bos = null;
				try {
					bos = new BufferedWriter(new FileWriter(filename));
					// This is the layout submitStackTraces reads back: the Android version on the
					// first line, the phone model on the second, then the trace.
					bos.write(Info.ANDROID_VERSION);
					bos.write("\n");
					bos.write(Info.PHONE_MODEL);
					bos.write("\n");
					bos.write(stacktrace);
					bos.flush();
				} catch (Throwable t1) {
				} finally {
					try {
						if(bos != null) {
							bos.close();
						}
					}
					catch(Throwable t2) {} 
				}
			}
			
			// With no files path, fn stays null and the submission thread has no file to delete
			// after sending.
			if(!isInternalTLB.get()) {
				final String fn = filename;
				final String stacktraceCopy = stacktrace;
			
				new Thread() {
					public void run() {
						ExceptionHandler.submitStackTraces(fn, stacktraceCopy);
					}
				}.start();
			}
		}

		// The callback runs only when there is an original handler to pass the exception to.
		if (originalExceptionHandler != null) {
			if(callback != null)
				callback.aboutToCallUnhandledException();
			originalExceptionHandler.uncaughtException(t, e);
		}
	}
}
