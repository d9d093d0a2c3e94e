package com.renletro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.renletro.activity.CtrlActivity;

/**
 * Receives JPush's custom messages and, while CtrlActivity is in the foreground, passes their
 * extras on to its MessageReceiver.
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())
				&& CtrlActivity.isForeground) {
			Intent msgIntent = new Intent("com.renletro.MESSAGE_RECEIVED_ACTION");
			// The receiver reads this "extras" key. The value may be null if the message had no
			// extras.
			msgIntent.putExtra("extras", intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			context.sendBroadcast(msgIntent);
		}
	}
}
