package com.renletro.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/** State of the app's process. */
public final class SysUtil {

	/** True when the app's process is the one in the foreground. */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses can return null; that counts as not in the foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named exactly as the package counts, and only at
			// IMPORTANCE_FOREGROUND; a merely visible app returns false.
			if (process.processName.equals(context.getPackageName())
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	private SysUtil() {
	}
}
