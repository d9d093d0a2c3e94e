/*
 * Shows the house-info editing layout under a localized title, setting the layout before
 * super.onCreate, with no further behavior.
 */
package com.renletro.activity;

import android.os.Bundle;

import com.renletro.R;

/**
 *
 * Description: 修改房屋信息activity
 */
public class HouseEditActivity extends BaseActivity {

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_activity_house_edit_title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_house_edit);
		super.onCreate(savedInstanceState);
	}

}
