/*
 * Static values shared by the trace classes: register fills them, trace files and reports carry
 * them, and reports are posted to URL.
 */
package com.valterix.trace;

public class Info {
	public static String FILES_PATH = null;
	public static String APP_VERSION = "unknown";
	public static String APP_PACKAGE = "unknown";
	public static String ANDROID_VERSION = "unknown";
	public static String PHONE_MODEL = "unknown";
	public static String URL = "http://www.server.example/community/admin/trace/traceReceiver";
}
