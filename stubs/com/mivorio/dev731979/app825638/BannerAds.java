// Stand-in for the ad network's banner SDK, which is not rebuilt here: it shows no ad and leaves
// the ad layout empty.
package com.mivorio.dev731979.app825638;

import android.app.Activity;
import android.widget.LinearLayout;

public final class BannerAds {
	private BannerAds() {
	}

	public static void show(Activity activity, LinearLayout adLayout, AdSettings.Placement placement) {
	}
}
