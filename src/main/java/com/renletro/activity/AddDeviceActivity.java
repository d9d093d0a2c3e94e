/*
 * Shows the add-device screen. Tapping OK opens ConnectActivity and passes on the house id this
 * screen was started with, or 0 when it had none.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renletro.R;

public class AddDeviceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate because the base class looks up the title and
		// back views there.
		setContentView(R.layout.activity_add_device);
		super.onCreate(savedInstanceState);

		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	protected String getTopBarTitle() {
		return getResources().getString(R.string.text_activity_add_device_title);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_ok:
			Intent intent = new Intent(this, ConnectActivity.class);
			intent.putExtra("houseid", getIntent().getIntExtra("houseid", 0));
			startActivity(intent);
			break;

		default:
			break;
		}
	}

}
