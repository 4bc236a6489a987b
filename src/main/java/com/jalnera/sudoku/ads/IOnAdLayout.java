package com.jalnera.sudoku.ads;

/**
 * Interface which has variables that deal with ad layout location
 */
public interface IOnAdLayout {

    /**
     * Whether the ad needs a forced layout pass.
     */
    boolean needToForceLayout();

    /**
     * True when the ad is laid out horizontally.
     */
    boolean isAdHorizontal();
}
