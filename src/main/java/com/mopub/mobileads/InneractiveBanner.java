/*
 * Declares a public class in this package that has no members.
 */
package com.mopub.mobileads;

public class InneractiveBanner {

}
