/*
 * Stand-in for Samsung AdHub (com.sec.android.ad), an ad service: only the members this project calls.
 */
package com.sec.android.ad.targeting;

import java.util.ArrayList;
import java.util.List;

public class UserProfile {
	private final List<String> interests = new ArrayList<String>();

	public void setInterests(List<String> interests) {
		this.interests.clear();
		this.interests.addAll(interests);
	}
}
