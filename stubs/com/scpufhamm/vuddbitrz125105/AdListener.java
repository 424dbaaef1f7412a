// Stand-in for the AirPush ad SDK's ad callbacks, as MainActivity implements them.
package com.scpufhamm.vuddbitrz125105;

public interface AdListener {
	void onAdClickedListener();

	void onAdLoadedListener();

	void onAdClosed();

	void onAdLoadingListener();

	void onAdCached(AdConfig.AdType adType);

	void onCloseListener();

	void onAdExpandedListner();

	void noAdListener();

	void onAdShowing();

	void onIntegrationError(String errorMessage);

	void onAdError(String errorMessage);
}
