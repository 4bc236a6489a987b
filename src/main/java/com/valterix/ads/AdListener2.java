/*
 * Callback pair announcing whether an ad finished loading or failed.
 */
package com.valterix.ads;

public interface AdListener2 
{

	public void onAdLoaded();
	public void onAdFailed();
	
}
