/* Stand-in for the smart link SDK's OnSmartLinkListener: what a Wi-Fi module search reports. */
package com.hiflying.smartlink;

public interface OnSmartLinkListener {

	/** A module joined the network. */
	void onLinked(SmartLinkedModule module);

	/** The search ended after a module linked. */
	void onCompleted();

	/** No module linked in time. */
	void onTimeOut();
}
