/*
 * Base for screens where both the back image and the back key call initResult when dataChanged is
 * set, then finish.
 */
package com.renletro.activity;

import android.view.KeyEvent;
import android.view.View;

import com.renletro.R;

public abstract class BaseCurveActivity extends BaseUserActivity {

	protected boolean dataChanged;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			if (dataChanged) {
				initResult();
			}
			finish();
			break;

		default:
			break;
		}

	}

	protected abstract void initResult();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dataChanged) {
				initResult();
			}
			finish();
			// Consumes the back key so the default back handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
