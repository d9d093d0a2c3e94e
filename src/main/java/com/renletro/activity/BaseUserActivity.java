/*
 * Keeps the current user across activity recreation. It saves the user into the state bundle, and
 * on recreate puts it back into the application when none is held.
 */
package com.renletro.activity;

import android.os.Bundle;

import com.renletro.bean.ShushibaoUser;

public abstract class BaseUserActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate, which sets application.
		if (savedInstanceState != null) {
			restoreData(savedInstanceState);
		}

	}

	protected void restoreData(Bundle savedInstanceState) {
		ShushibaoUser user = (ShushibaoUser) savedInstanceState.getSerializable("user");
		if (application.getCurrentUser() == null && user != null) {
			application.setUser(user, true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("user", application.getCurrentUser());
		super.onSaveInstanceState(outState);
	}

}
