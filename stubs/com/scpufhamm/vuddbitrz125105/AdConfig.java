// Stand-in for the AirPush ad SDK's configuration: keeps the values the code sets; no ad is fetched or shown.
package com.scpufhamm.vuddbitrz125105;

public class AdConfig {
	public enum AdType { smartwall }

	public enum EulaLanguage { ENGLISH }

	static AdListener adListener;
	static EulaListener eulaListener;
	static boolean cachingEnabled;

	public static void setAdListener(AdListener listener) { adListener = listener; }

	public static void setEulaListener(EulaListener listener) { eulaListener = listener; }

	public static void setAppId(int appId) { }

	public static void setApiKey(String apiKey) { }

	public static void setCachingEnabled(boolean enabled) { cachingEnabled = enabled; }

	public static void setPlacementId(int placementId) { }

	public static void setEulaLanguage(EulaLanguage language) { }

	public static void setTestMode(boolean testMode) { }
}
