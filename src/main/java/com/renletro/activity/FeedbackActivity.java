/*
 * Collects a feedback report, made up of a type chosen from a spinner, a description and a contact
 * link, and posts it to feedback.php. Submitting validates the three fields in order, checks the
 * network and shows a touchable waiting indicator. On success the screen closes one second after a
 * confirmation toast.
 */
package com.renletro.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.adapter.MySpinnerAdapter;
import com.renletro.myviews.MySpinner;
import com.renletro.utils.PostUtils;

public class FeedbackActivity extends BaseActivity {
	private MySpinner mSpType;
	private EditText mEditDesc;
	private EditText mEditLink;

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_feedback);
		super.onCreate(savedInstanceState);
		mSpType = (MySpinner) findViewById(R.id.sp_type);
		mEditDesc = (EditText) findViewById(R.id.edit_feedback);
		mEditLink = (EditText) findViewById(R.id.edit_link);
		findViewById(R.id.tv_submit).setOnClickListener(this);
		// The spinner is filled from the feedback_type string array.
		mSpType.setAdapter(new MySpinnerAdapter(FeedbackActivity.this, R.layout.item_spinner, resources.getStringArray(R.array.feedback_type)));

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_submit:
			submitProblem();
			break;

		default:
			break;
		}
	}

	/**
	 * 提交问题
	 */
	private void submitProblem() {
		// The type is sent as the selected entry's text, not its position; null means nothing is
		// selected.
		String type = mSpType.getSelectedItem();
		String desc = mEditDesc.getText().toString().trim();
		String link = mEditLink.getText().toString().trim();
		// Only the first missing field is reported; the request is sent only when all three are
		// filled and checkNetWork returns true.
		if (type == null) {
			ToastUtils.showToast(FeedbackActivity.this,
					purseString(R.string.input_type));
		} else if (desc.length() == 0) {
			ToastUtils.showToast(FeedbackActivity.this,
					purseString(R.string.input_problem_disc));
		} else if (link.length() == 0) {
			ToastUtils.showToast(FeedbackActivity.this,
					purseString(R.string.input_link));
		} else if (checkNetWork()) {
			showWaitingTouchable();
			RequestParams params = new RequestParams();
			params.put("type", type);
			params.put("link", link);
			params.put("description", desc);
			PostUtils.post(this, "feedback.php", params,
					new PostUtils.OnReceiceListener() {
						private String logTag = "FeedbackActivity:submitProblem():";

						@Override
						public void onSuccess(String msg) {
							hideWaiting();
							ToastUtils.showToast(FeedbackActivity.this,
									purseString(R.string.submit_success));
							// finish runs one second after the toast, posted through the spinner's
							// handler.
							mSpType.postDelayed(new Runnable() {

								@Override
								public void run() {
									finish();
								}
							}, 1000);
						}

						@Override
						public void onError(String msg) {
							hideWaiting();
							ToastUtils.showToast(FeedbackActivity.this,
									purseString(R.string.submit_failed));
							Log.e(logTag + "onError", msg);
						}

						@Override
						public void onFailure(String response) {
							// A transport failure only logs, with no toast, and the form stays
							// open.
							hideWaiting();
							Log.e(logTag + "onFailure()", response);
						}
					});
		}
	}

	@Override
	protected String getTopBarTitle() {
		return getResources().getString(R.string.text_activity_feedback_title);
	}

}
