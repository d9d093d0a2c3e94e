/* Stand-in for the smart link SDK's SmartLinkedModule: a Wi-Fi module that joined, by its MAC. */
package com.hiflying.smartlink;

public class SmartLinkedModule {

	private final String mMac;

	public SmartLinkedModule(String mac) {
		mMac = mac;
	}

	/** The MAC as 12 hex digits. */
	public String getMac() {
		return mMac;
	}
}
