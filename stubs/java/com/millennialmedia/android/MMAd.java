/*
 * Stand-in for the Millennial Media SDK (com.millennialmedia.android), an ad service: only the members this project calls.
 */
package com.millennialmedia.android;

public interface MMAd {
}
