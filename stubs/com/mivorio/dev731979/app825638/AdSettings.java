// Stand-in for the ad network's settings: only the placement that the screens pass to BannerAds.
package com.mivorio.dev731979.app825638;

public final class AdSettings {
	private AdSettings() {
	}

	public enum Placement {
		CONTENT
	}
}
