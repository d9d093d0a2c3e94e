/*
 * Stand-in for the smart link SDK's MulticastSmartLinker, playing the Wi-Fi module: after start it
 * reports onLinked with the MAC in the system property "smartlink.mac" (12 hex digits), then
 * onCompleted; without the property it reports onTimeOut. Reports are posted to the main looper;
 * none arrive after stop.
 */
package com.hiflying.smartlink.v7;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;

public class MulticastSmartLinker implements ISmartLinker {

	private static MulticastSmartLinker sInstance;

	private OnSmartLinkListener mListener;
	private boolean mRunning;

	public static MulticastSmartLinker getInstance() {
		if (sInstance == null) {
			sInstance = new MulticastSmartLinker();
		}
		return sInstance;
	}

	@Override
	public void setOnSmartLinkListener(OnSmartLinkListener listener) {
		mListener = listener;
	}

	@Override
	public void start(Context context, String password, String ssid) {
		// The context, password and ssid are ignored here, while the real linker sends the Wi-Fi
		// settings to the module.
		mRunning = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mRunning || mListener == null) {
					return;
				}
				mRunning = false;
				String mac = System.getProperty("smartlink.mac");
				if (mac == null) {
					mListener.onTimeOut();
				} else {
					mListener.onLinked(new SmartLinkedModule(mac));
					mListener.onCompleted();
				}
			}
		});
	}

	@Override
	public void stop() {
		mRunning = false;
	}
}
