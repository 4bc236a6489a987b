package com.jalnera.sudoku.ads;

/**
 * This interface is used when the host activity wants to get notified about ad events
 *
 */
public interface AdEventListener {

    /**
     * Called when an ad fetch completes.
     */
    void onFinishFetchAd();

    /**
     * Called when an ad fetch fails.
     */
    void onAdFetchFailure();

}
