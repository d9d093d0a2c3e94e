package com.renletro.utils;

import android.content.Context;
import android.os.Environment;

import com.lib.uil.ToastUtils;
import com.renletro.R;

/** External storage state. */
public final class StorageUtils {

	/** True when external storage is mounted; otherwise toasts that there is none. */
	public static boolean checkStorageState(Context context) {
		// A read-only mount counts as absent and shows the toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		ToastUtils.showToast(context, context.getString(R.string.no_sdcard));
		return false;
	}

	private StorageUtils() {
	}
}
