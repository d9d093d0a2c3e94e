/*
 * Fills a list from the mode names and, on a tap, posts the tapped position as the work mode
 * through PostUtils, with a waiting indicator up until a reply arrives. Success returns RESULT_OK
 * and finishes; an error toasts and logs; a failure only logs, and the screen stays open in both.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.utils.PostUtils;

/**
 * Work mode screen: lists R.array.ac_modes, sends the chosen index for the device ("deviceid"
 * extra) and returns the mode's name to CtrlActivity as the "mode" extra.
 */
public class WorkModeActivity extends BaseActivity {

	/**
	 * Kept so the success callback can map the sent index back to its name.
	 */
	private String[] modes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content comes first: BaseActivity looks up the top bar's title and back button.
		setContentView(R.layout.activity_work_mode);
		super.onCreate(savedInstanceState);
		modes = resources.getStringArray(R.array.ac_modes);
		ListView list = (ListView) findViewById(R.id.list_work_modes);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, modes));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setWorkMode(position);
			}
		});
	}

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_ctrl_work_mode);
	}

	private void setWorkMode(final int workmode) {
		showWaiting();
		RequestParams params = new RequestParams();
		params.put("action", "workmode");
		// With no "deviceid" extra the request carries 0.
		params.put("deviceid", getIntent().getIntExtra("deviceid", 0));
		// Requires a current user in MyApp; the id comes from it.
		params.put("userid", application.getCurrentUser().getUserid());
		params.put("workmode", workmode);
		PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = "WorkModeActivity:setWorkMode():";

			@Override
			public void onSuccess(String msg) {
				hideWaiting();
				Intent data = new Intent();
				// workmode is the list position, so modes[workmode] is the name shown in that row,
				// e.g. position 1 gives the second entry.
				data.putExtra("mode", modes[workmode]);
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void onError(String msg) {
				hideWaiting();
				ToastUtils.showToast(WorkModeActivity.this, purseString(R.string.set_failed));
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				hideWaiting();
				// Unlike onError, no toast is shown here.
				Log.e(logTag + "onFailure()", response);
			}
		});
	}
}
