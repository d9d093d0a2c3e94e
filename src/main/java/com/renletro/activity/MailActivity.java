/*
 * Verifies an email address with a code the server sends, then either starts password retrieval or
 * binds the address to the current user, depending on the incoming tag. getVerification stores the
 * server's code in verification, starts the resend countdown and the code's keep timer, and stamps
 * currentTime. The code field enables OK only when its six characters match the stored code.
 * nextStep then checks that the code is still set and the address is unchanged. Saved state
 * carries the timestamp, so on restore the elapsed time is subtracted from both the code lifetime
 * and the countdown.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.listener.OnTextChangeListener;
import com.renletro.utils.PatternUtils;
import com.renletro.utils.PostUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MailActivity extends VerificationActivity {

	private EditText mEditMail;
	private Button mBtnOk;
	private int tag;
	/**
	 * Code lifetime in milliseconds, passed to keep.
	 */
	private final int keepCount = 1800000; //半小时
	/**
	 * Address the code was requested for. nextStep requires the field to still equal it.
	 */
	private String mailAddr;
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		
		setContentView(R.layout.activity_mail);
		super.onCreate(savedInstanceState);
		initData();
		initView();
		setOnListener();
		// Restoring runs after initView, because it writes to mEditMail and mBtnVeriFic.
		if(savedInstanceState != null){
			InstanceState(savedInstanceState);
		}
	};
	
	private void InstanceState(Bundle savedInstanceState) {
		mailAddr = savedInstanceState.getString("mailAddr");
		verification = savedInstanceState.getString("verification");
		secondCount = savedInstanceState.getInt("secondCount");
		String editMail = savedInstanceState.getString("mEditMail");
		if(editMail != null){
			mEditMail.setText(editMail);
		}
		// For example, a save 10 minutes earlier gives 600000 ms elapsed, which is below 1800000,
		// so keep(1200000) runs. After 40 minutes the code is cleared, and nextStep reports it
		// overdue.
		long timePast = System.currentTimeMillis() - savedInstanceState.getLong("currentTime");
		// A non-positive elapsed time restores neither timer.
		if(timePast > 0){
			if(timePast < keepCount){
				keep(keepCount-(int)timePast);
			}else{
				verification = null;
			}
			// For example, 45 seconds left at save with 20 seconds elapsed resumes the countdown
			// at 25. Otherwise the request button is re-enabled if the field holds a valid email.
			if((int)(timePast/1000) < secondCount){
				secondCount -= (int)(timePast/1000);
				countdown();
			}else if(PatternUtils.isEmail(editMail)){
				mBtnVeriFic.setEnabled(true);
			}
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mailAddr", mailAddr);
		outState.putString("mEditMail", mEditMail.getText().toString());
		outState.putString("verification", verification);
		outState.putInt("secondCount",secondCount);
		// currentTime is the moment the code arrived, not the moment of saving.
		outState.putLong("currentTime",currentTime);
	}
	
	private void initData() {
		// Defaults to 0, which selects the bind flow in nextStep.
		tag = getIntent().getIntExtra("tag", 0);
	}

	private void initView() {
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnVeriFic = (Button) findViewById(R.id.btn_verification);
		mEditMail = (EditText) findViewById(R.id.edit_mail);
		mEditVerFic = (EditText) findViewById(R.id.edit_verification);

		// This tag value selects the retrieval flow, whose button reads "next".
		if (tag == 16776962) {
			mBtnOk.setText(purseString(R.string.next));
		}
	}

	private void setOnListener() {
		mBtnOk.setOnClickListener(this);
		mBtnVeriFic.setOnClickListener(this);
		mEditMail.addTextChangedListener(new OnTextChangeListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The button follows email validity only while secondCount is 60. Other values
				// leave it as the countdown set it.
				if (secondCount == 60) {
					mBtnVeriFic.setEnabled(PatternUtils.isEmail(mEditMail.getText()
							.toString()));
				}
			}
		});
		mEditVerFic.addTextChangedListener(new OnTextChangeListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// OK is enabled only for exactly six characters equal to the stored code. The
				// comparison is local.
				if (mEditVerFic.getText().toString().length() == 6) {
					if (verification != null && verification.equals(s.toString())) {
						mBtnOk.setEnabled(true);
					} else {
						mBtnOk.setEnabled(false);
					}
				} else {
					mBtnOk.setEnabled(false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.btn_ok:
			nextStep();
			break;

		case R.id.btn_verification:
			getVerification();
			break;

		default:
			break;
		}
	}

	private void getVerification() {
		String mail = mEditMail.getText().toString();
		// The address is recorded when the request is sent, not when it succeeds.
		mailAddr = mail;
		RequestParams params = new RequestParams();
		params.put("email", mail);
		PostUtils.post(this, "email.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = "MailActivity:getVerification():";

			@Override
			public void onSuccess(String msg) {
				try {
					JSONObject js = new JSONObject(msg);
					// The response's message field is the code itself.
					verification = js.optString("message");
					countdown();
					keep(keepCount);
					// Stamped on receipt for the elapsed-time calculation in InstanceState.
					currentTime = System.currentTimeMillis();
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showToast(MailActivity.this,
							purseString(R.string.get_verification_failed));
				}
			}

			@Override
			public void onError(String msg) {
				ToastUtils.showToast(MailActivity.this,
						purseString(R.string.get_verification_failed));
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				Log.e(logTag + "onFailure()", response);
			}
		});
	}

	private void nextStep() {

		if (!isVeriFiOrMailWrong()) {
			if (tag == 16776962) {
				retrieveByMail();
			} else {
				bindMail();
			}
		}
	}

	private void retrieveByMail() {
		RequestParams params = new RequestParams();
		params.put("action", "checkemail");
		params.put("email", mailAddr);
		PostUtils.post(this, "user.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = "MailActivity:retrieveByMail():";

			@Override
			public void onSuccess(String msg) {
				try {
					JSONObject js = new JSONObject(msg);
					// The string "false" means no account has this address. Any other value is
					// read as the user id, and optInt gives 0 if it is not numeric.
					if (js.optString("message").equals("false")) {
						ToastUtils.showToast(MailActivity.this,
								purseString(R.string.mail_not_binded));
					} else {
						int userid = js.optInt("message");
						Intent intent = new Intent(MailActivity.this,
								PswSettingActivity.class);
						intent.putExtra("userid", userid);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String msg) {
				ToastUtils.showToast(MailActivity.this,
						purseString(R.string.get_verification_failed));
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				Log.e(logTag + "onFailure()", response);
			}
		});
	}

	private void bindMail() {

		// Binds to the logged-in user's id.
		int userid = application.getCurrentUser().getUserid();
		RequestParams params = new RequestParams();
		params.put("action", "bindemail");
		params.put("userid", userid);
		params.put("email", mailAddr);
		PostUtils.post(this, "user.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = "MailActivity:bindMail():";

			@Override
			public void onSuccess(String msg) {

				ToastUtils.showToast(MailActivity.this,
						purseString(R.string.bind_success));
				// The 1000 ms delay lets the success toast show before the screen closes.
				mBtnOk.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 1000);
			}

			@Override
			public void onError(String msg) {
				// Any server-side error is shown as the address already being bound.
				ToastUtils.showToast(MailActivity.this,
						purseString(R.string.mail_has_binded));
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				Log.e(logTag + "onFailure()", response);
			}
		});
	}

	private boolean isVeriFiOrMailWrong() {

		boolean isWrong = true;
		if (verification == null) {
			ToastUtils.showToast(this, purseString(R.string.verification_overdue));
		} else if (!mEditMail.getText().toString().equals(mailAddr)) {
			ToastUtils.showToast(this, purseString(R.string.wrong_mail_address));
		} else {
			isWrong = false;
		}
		return isWrong;
	}

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_activity_mail_title);
	}
}
