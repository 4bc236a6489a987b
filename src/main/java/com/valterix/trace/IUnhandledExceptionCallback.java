package com.valterix.trace;

/**
 * Called on the crashing thread right before the original default handler, and only if one
 * existed.
 */
public interface IUnhandledExceptionCallback {
	/**
	 * This call is the exception handler callback. The user can use this opportunity to save any files or present any UI if needed.
	 */
	void aboutToCallUnhandledException();
}
