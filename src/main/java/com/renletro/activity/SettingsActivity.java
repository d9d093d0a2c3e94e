/*
 * Registers the activity itself as click listener on two rows and maps each row's id to a screen
 * to start.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renletro.R;

/** Settings screen: rows that open feedback and the house-info screen. */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// As in the other screens, the content view is set before the base onCreate.
		setContentView(R.layout.activity_settings);
		super.onCreate(savedInstanceState);
		findViewById(R.id.layout_feedback).setOnClickListener(this);
		findViewById(R.id.layout_house_edit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base class sees every click first; ids other than the two rows fall to the default
		// branch and do nothing.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.layout_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.layout_house_edit:
			startActivity(new Intent(this, HouseEditActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_activity_settings_title);
	}
}
