/*
 * Stand-in for the Greystripe SDK (com.greystripe.sdk), an ad service: only the members this project calls.
 */
package com.greystripe.sdk;

public interface GSAd {
}
