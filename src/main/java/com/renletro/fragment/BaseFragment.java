/*
 * Base class for the app's fragments. Each helper casts getActivity() to BaseActivity and forwards
 * to it, so these fragments must be hosted by a BaseActivity. Resources are cached in onCreate for
 * purseString. The empty onClick lets subclasses pass this as a click listener and override only
 * the ids they handle.
 */
package com.renletro.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.renletro.activity.BaseActivity;

public class BaseFragment extends Fragment implements View.OnClickListener {
	protected Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here, so purseString called before onCreate would hit a null field.
		resources = getResources();
		
	}

	protected boolean checkNetWork() {
		// A host that is not a BaseActivity fails this cast with ClassCastException.
		BaseActivity activity = (BaseActivity) getActivity();
		return activity.checkNetWork();
	}

	protected void showWaiting() {
		BaseActivity activity = (BaseActivity) getActivity();
		activity.showWaiting();
	}
	protected void showWaitingTouchable() {
		BaseActivity activity = (BaseActivity) getActivity();
		activity.showWaitingTouchable();
	}

	protected void hideWaiting() {
		BaseActivity activity = (BaseActivity) getActivity();
		activity.hideWaiting();
	}

	protected void noNetWork() {
		BaseActivity activity = (BaseActivity) getActivity();
		activity.noNetWork();
	}

	protected String purseString(int resources_id) {
		return resources.getString(resources_id);

	}

	@Override
	public void onClick(View v) {
	}
}
