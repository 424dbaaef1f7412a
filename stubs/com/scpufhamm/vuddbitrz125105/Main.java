// Stand-in for the AirPush ad SDK's entry point: no ad is loaded, so none is ever cached; each start
// reports that there is no ad, and showCachedAd throws as the SDK does when nothing is cached.
package com.scpufhamm.vuddbitrz125105;

import android.app.Activity;

public class Main {
	public Main(Activity activity) { }

	public void start360BannerAd(Activity activity) { noAd(); }

	public void startInterstitialAd(AdConfig.AdType adType) { noAd(); }

	public void startPushAd() { noAd(); }

	public void startIconAd() { noAd(); }

	public void showCachedAd(AdConfig.AdType adType) {
		throw new IllegalStateException("no " + adType + " ad cached");
	}

	private void noAd() {
		if (AdConfig.adListener != null) AdConfig.adListener.noAdListener();
	}
}
