/*
 * Queries whether an ad is currently available and whether it is paused.
 */
package com.valterix.ads;

public interface AdStatus 
{

	boolean isAvailable();

	boolean isPaused();

}
