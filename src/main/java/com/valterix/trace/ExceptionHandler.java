/*
 * Sets up crash reporting. register reads the user's sending preference once, fills Info with
 * package and device details, installs DefaultExceptionHandler as the default handler unless one
 * is already in place, and sends trace files left by earlier crashes on a background thread. The
 * two submitStackTraces methods post traces as UTF-8 form fields to Info.URL, one from saved files
 * and one from a trace just caught, while submitInternalErrorReport posts errors of the reporting
 * code itself. All network work is skipped while sendReports is false.
 */
package com.valterix.trace;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.valterix.util.version.VersionSpecificFunctionFacade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/*
Important:
-Add this permission:
 
 <uses-permission android:name="android.permission.INTERNET" />


USAGE:
ExceptionHandler.register(this, null);


 */
/**
 * Registers the uncaught exception handler and submits saved stack traces to the trace server
 */
public class ExceptionHandler {
	public static final boolean DONT_WORRY_ABOUT_INTERNAL_SUBMISSION_FAILING = true;
	
	/** Set to true while debugging. */
	public static final boolean DEBUG = false;
	public static String TAG = ExceptionHandler.class.getName();

	
	/**
	 * Static, so the preference is read only on the first register call in a process. Later calls
	 * keep the value already in sendReports.
	 */
	private static boolean donePrefs = false;
	/**
	 * Checked by every submission method and by DefaultExceptionHandler. It stays true if the
	 * preference cannot be read.
	 */
	static boolean sendReports = true;

	/**
	 * Matches saved stack trace files.
	 */
	private static final FilenameFilter FILTER = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith(".stacktrace");
		}
	};

	/**
	 * - Populates Info with the application and phone details.
	 * - Registers the unhandled exception handler and submits saved stack traces in the background.
	 * @return whether saved stack traces were found
	 */
	public static boolean register(Context context, IUnhandledExceptionCallback exceptionCallBack) {
		if(!donePrefs) {
			donePrefs = true;
			
			try {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				sendReports = settings.getBoolean("sending_error_reports", true);
			}
			catch(Throwable t){
				
			}
		}
		
		
		/////Populate the static Info:
		try {
			final PackageManager pm = context.getPackageManager(); 
			final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0); 
			
		     // Filled before the handler is installed so that trace file names and reports already
		     // carry this version and device.
		     Info.APP_VERSION = pi.versionName;
		     Info.APP_PACKAGE = pi.packageName;
		     Info.PHONE_MODEL = new StringBuilder(Build.MODEL).append(" - ").append(VersionSpecificFunctionFacade.getAndroidID(context)).toString();
		     Info.ANDROID_VERSION = Build.VERSION.RELEASE;
		     // FILES_PATH stays null without a files directory, which turns off both saving and
		     // searching trace files.
		     if(context.getFilesDir() != null) {
		    	 Info.FILES_PATH = context.getFilesDir().getAbsolutePath();
		     }
		     if(Info.APP_PACKAGE == null) {
		    	 Exception e = new Exception("APP_PACKAGE is NULL");
		    	 submitInternalErrorReport(e);
		     }
		}
		catch(Throwable t) {
			submitInternalErrorReport(t);
		}
		//////////
		
		boolean stackTracesFound = false;
	
		// The instanceof check keeps repeated register calls from wrapping the handler again. On
		// such calls nothing is searched or sent and the method returns false.
		final Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(currentHandler instanceof DefaultExceptionHandler)) {
			
			// The previous default handler, possibly null, is kept so the new one can pass
			// exceptions on to it.
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler, exceptionCallBack));
			
			String[] list = searchForStackTraces();
			if (list != null && list.length > 0) {
				stackTracesFound = true;
			}
	
			// Send the saved stack traces in the background
			if (stackTracesFound) {
				new Thread() {
					public void run() {
						submitStackTraces();
					}
				}.start();
			}
		}
		return stackTracesFound;
	}

	/**
	 * Returns the names of .stacktrace files, or null when there is no files path, when the folder
	 * had to be created just now, or when listing fails.
	 */
	private static String[] searchForStackTraces() {
		if (Info.FILES_PATH != null) {
			File dir = new File(Info.FILES_PATH + "/");
			// Try to create the files folder if it doesn't exist
			if(!dir.exists()) {
				dir.mkdir();
			}
			else {
				try {
					return dir.list(FILTER);
				}
				catch(Throwable t) {}
			}
		}
		return null;
	}

	public static void submitStackTraces() {
		
		if(sendReports) {
			try {
				String[] list = searchForStackTraces();
				if (list != null && list.length > 0) {
					String newLine = System.getProperty("line.separator", "\n");
					
					for (int i = 0; i < list.length; i++) {
						File file = new File(Info.FILES_PATH + "/" + list[i]);
						// Strips the last hyphen and everything after it, so "1.2-4711.stacktrace"
						// gives "1.2" and "1.2-beta-4711.stacktrace" gives "1.2-beta".
						String version = list[i].replaceFirst("-[^-]*$", "");
						// Only traces saved by the running version are sent, and the comparison
						// ignores case.
						if(Info.APP_VERSION != null && version != null && Info.APP_VERSION.equalsIgnoreCase(version)) {
							StringBuilder contents = new StringBuilder();
							BufferedReader input = new BufferedReader(new FileReader(file));
							String line = null;
							String androidVersion = null;
							String phoneModel = null;
							// The first two lines hold the Android version and phone model as
							// DefaultExceptionHandler wrote them. The rest is rejoined with the
							// platform line separator.
							while ((line = input.readLine()) != null) {
								if(androidVersion == null) {
									androidVersion = line;
									continue;
								}
								else if(phoneModel == null){
									phoneModel = line;
									continue;
								}
								contents.append(line).append(newLine);
							}
							input.close();
							String stacktrace = contents.toString();
							
	
							ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("package_name", Info.APP_PACKAGE));
							// The version comes from the file name and the device details from the
							// file, not from the current Info.
							nvps.add(new BasicNameValuePair("package_version", version));
							nvps.add(new BasicNameValuePair("phone_model", phoneModel));
							nvps.add(new BasicNameValuePair("android_version", androidVersion));
							nvps.add(new BasicNameValuePair("stacktrace", stacktrace));
		
							HttpPost httpPost = new HttpPost(Info.URL);
							httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		
							// The response is ignored and the client shut down. Any exception ends
							// the whole loop through the outer catch, leaving the remaining files in place.
							DefaultHttpClient client = new DefaultHttpClient();
							client.execute(httpPost);
							client.getConnectionManager().shutdown();
						}
						try {
							// Reached for every listed file, so files from other versions are
							// deleted without being sent.
							file.delete();
						}
						catch(Throwable t2) {}
					}
				}
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Sends one trace with the current Info details and deletes its file only after execute
	 * returns without throwing. On failure the file stays for the next register call to send.
	 */
	public static void submitStackTraces(String fileName, String stacktrace) {
		if(sendReports) {
			try {
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("package_name", Info.APP_PACKAGE));
				nvps.add(new BasicNameValuePair("package_version", Info.APP_VERSION));
				nvps.add(new BasicNameValuePair("phone_model", Info.PHONE_MODEL));
				nvps.add(new BasicNameValuePair("android_version", Info.ANDROID_VERSION));
				nvps.add(new BasicNameValuePair("stacktrace", stacktrace));
				HttpPost httpPost = new HttpPost(Info.URL);
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	
				new DefaultHttpClient().execute(httpPost);
				
				if(fileName != null) {
					File file = new File(fileName);
					file.delete();
				}
			} 
			catch (Throwable t) {}
		}
	}
	
	/**
	 * Reports failures inside this reporting code. The package name carries an "INTERNAL:" prefix
	 * so these arrive apart from application crashes, and nothing is written to a file.
	 */
	public static void submitInternalErrorReport(final Throwable e) {
		if(sendReports) {
			String threadName = "NO NAME BY DEV";
			// The name is taken on the calling thread, because inside the new thread currentThread
			// would return that thread instead.
			final Thread ct = Thread.currentThread();
			try {
				
				threadName = ct.getName();
				if(threadName == null) {
					threadName = "";
				}
			}
			catch(Throwable e2){}
			final String tn = threadName;
			
			new Thread() {
				@Override
				public void run() {
					final Writer result = new StringWriter();
					final PrintWriter printWriter = new PrintWriter(result);
					e.printStackTrace(printWriter);
					
					ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("package_name", "INTERNAL:" + Info.APP_PACKAGE));
					nvps.add(new BasicNameValuePair("package_version", Info.APP_VERSION));
					nvps.add(new BasicNameValuePair("phone_model", Info.PHONE_MODEL));
					nvps.add(new BasicNameValuePair("android_version", Info.ANDROID_VERSION));
					nvps.add(new BasicNameValuePair("stacktrace", tn + " - " + result.toString()));
	
					HttpPost httpPost = new HttpPost(Info.URL);
					try{
						httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
						
						new DefaultHttpClient().execute(httpPost);
					} 
					catch (OutOfMemoryError t) {
						
					}
					catch (Throwable t) {
					}
				}
			}.start();
		}
	}
}
