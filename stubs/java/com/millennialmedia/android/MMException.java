/*
 * Stand-in for the Millennial Media SDK (com.millennialmedia.android), an ad service: only the members this project calls.
 */
package com.millennialmedia.android;

public class MMException extends Exception {
	public MMException(String message) {
		super(message);
	}
}
