/*
 * Stand-in for the Millennial Media SDK (com.millennialmedia.android), an ad service: only the members this project calls.
 */
package com.millennialmedia.android;

public class MMRequest {
	private String keywords;

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/** Answers the request on the main thread: it fails when no apid was given. */
	static void answer(final MMAd ad, final String apid, final RequestListener listener, final Runnable onLoad) {
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
			if (listener == null) return;
			if (apid == null || apid.length() == 0) {
				listener.requestFailed(ad, new MMException("no apid"));
			} else {
				onLoad.run();
				listener.requestCompleted(ad);
			}
		});
	}
}
