// Stand-in for the legacy AdMob SDK's AdSize (not served by any registry): only the size the code names.
package com.google.ads;

public enum AdSize {
	SMART_BANNER
}
