/* Stand-in for the smart link SDK's ISmartLinker: sends the Wi-Fi settings to a module. */
package com.hiflying.smartlink;

import android.content.Context;

public interface ISmartLinker {

	void setOnSmartLinkListener(OnSmartLinkListener listener);

	/** Starts sending the password of the Wi-Fi network ssid; the listener hears the result. */
	void start(Context context, String password, String ssid);

	void stop();
}
