/*
 * Declares two no-argument callbacks: one for a finished ad fetch, one for a failed one.
 */
package com.valterix.ads;


public interface AdEventListener {

    public abstract void onFinishFetchAd();

    public abstract void onAdFetchFailure();

}
