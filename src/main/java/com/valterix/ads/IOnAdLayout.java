/*
 * Declares two boolean queries: whether layout must be forced, and whether the ad is horizontal.
 */
package com.valterix.ads;


public interface IOnAdLayout {

    public boolean needToForceLayout();

    public boolean isAdHorizontal();

}
