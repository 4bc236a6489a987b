/*
 * Mutable box for one string result, filled by UrlFetchTask when its request ends.
 */
package com.valterix.ads.fetch;

public final class ResponseHolder
{

	private String value;

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

}
