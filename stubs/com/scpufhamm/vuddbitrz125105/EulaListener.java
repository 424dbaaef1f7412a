// Stand-in for the AirPush ad SDK's EULA callbacks, as MainActivity implements them.
package com.scpufhamm.vuddbitrz125105;

public interface EulaListener {
	void showingEula();

	void optinResult(boolean isAccepted);
}
