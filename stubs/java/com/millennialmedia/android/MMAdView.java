/*
 * Stand-in for the Millennial Media SDK (com.millennialmedia.android), an ad service: only the members this project calls.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner showing a plain "Millennial" placeholder once loaded; it fails when it was given no apid. */
public class MMAdView extends FrameLayout implements MMAd {
	private String apid;
	private RequestListener listener;
	private int adWidth, adHeight;

	public MMAdView(Context context) {
		super(context);
	}

	public void setApid(String apid) {
		this.apid = apid;
	}

	public void setMMRequest(MMRequest request) {
	}

	public void setWidth(int width) {
		adWidth = width;
	}

	public void setHeight(int height) {
		adHeight = height;
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void getAd() {
		MMRequest.answer(this, apid, listener, () -> {
			if (getChildCount() > 0) return;
			TextView t = new TextView(getContext());
			t.setText("Millennial");
			t.setGravity(Gravity.CENTER);
			t.setTextColor(Color.WHITE);
			t.setBackgroundColor(0xFF1565C0);
			addView(t, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		});
	}
}
