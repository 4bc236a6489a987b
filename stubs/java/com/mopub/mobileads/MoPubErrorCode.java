/*
 * Stand-in for the MoPub SDK (com.mopub.mobileads), an ad service: only the members this project calls.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	MISSING_AD_UNIT_ID, NO_FILL
}
