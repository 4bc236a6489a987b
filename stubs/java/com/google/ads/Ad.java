/*
 * Stand-in for AdMob's legacy SDK (com.google.ads), an ad service: only the members this project calls.
 */
package com.google.ads;

/** An AdMob ad (banner or interstitial). */
public interface Ad {
}
