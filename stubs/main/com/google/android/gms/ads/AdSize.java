// Stand-in for Google Play services ads, which no registry serves: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

	public static final AdSize BANNER = new AdSize(50);
	/** The smart banner is 50 dp high on a phone. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	private final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}

	public int getHeightInPixels(Context context) {
		// Smart banners get 50 dp on any screen here, unlike the SDK, which sizes them by screen.
		return (int) (heightDp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
