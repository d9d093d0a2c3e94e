/*
 * Sets or verifies a user's security question and answer. The mode comes from the integer "tag"
 * extra: 16776963 means set, and any other value, including a missing one, means verify. OK checks
 * that a question is chosen and the answer is not empty, then posts to user.php. Setting sends the
 * question number and answer for the logged-in user. Verifying fetches the record for the "userid"
 * extra, compares its question and stored answer here in the activity, and opens
 * PswSettingActivity on a match.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.lib.json.JSONUtils;
import com.lib.uil.MD5Utils;
import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.adapter.MySpinnerAdapter;
import com.renletro.bean.ShushibaoUser;
import com.renletro.myviews.MySpinner;
import com.renletro.utils.PostUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptoguardActivity extends BaseRetrieveActivity {

	private int tag;
	private MySpinner mSpCrypt;
	private EditText mEditAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_cryptoguard);
		// Read before super.onCreate, so tag already holds its intent value if getTopBarTitle is
		// called during it.
		initData();
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initData() {
		tag = getIntent().getIntExtra("tag", 0);
	}

	private void initView() {
		String[] questions = resources.getStringArray(R.array.cryptoguard_questions);
		mSpCrypt = (MySpinner) findViewById(R.id.spinner_cryptoguard);
		mSpCrypt.setAdapter(new MySpinnerAdapter(this, R.layout.item_spinner, questions));
		mEditAnswer = (EditText) findViewById(R.id.edit_answer);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_ok:
			submitCryptoguard();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交密保问题
	 */
	private void submitCryptoguard() {
		if (tag == 16776963) {// 设置
			setCryptoguard();
		} else {// 验证
			verifCryptoguard();
		}
	}

	/**
	 * A checkPosition of 0 means nothing is selected: callers add 1 to the spinner position, so -1
	 * becomes 0, while the first entry becomes 1.
	 */
	private boolean checkInput(int checkPosition, String strAnswer) {
		boolean result = false;
		if (checkPosition == 0) {
			ToastUtils.showToast(this, purseString(R.string.text_activity_cryptoguard_spinner_cryptoguard));
		} else if (strAnswer.length() == 0) {
			ToastUtils.showToast(this, purseString(R.string.input_answer));
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 验证密保问题
	 */
	private void verifCryptoguard() {
		final int checkPosition = mSpCrypt.getSelectedItemPosition() + 1;
		final String strAnswer = mEditAnswer.getText().toString().trim();
		if (checkInput(checkPosition, strAnswer)) {
			showWaiting();
			final int userid = getIntent().getIntExtra("userid", 0);
			// The stored answer is compared with the MD5 of the trimmed input, not with the text
			// itself.
			final String md5Answer = MD5Utils.String2MD5(strAnswer);
			RequestParams params = new RequestParams();
			params.put("action", "info");
			params.put("userid", userid);
			PostUtils.post(CryptoguardActivity.this, "user.php", params, new PostUtils.OnReceiceListener() {
				private String logTag = "CryptoguardActivity:verifCryptoguard():";
				@Override
				public void onSuccess(String responseText) {
					try {
						JSONObject object = new JSONObject(responseText);
						String message = object.optString("message", "");
						// The "message" field holds the user record as its own JSON string, which
						// is parsed a second time here.
						ShushibaoUser shushibaoUser = JSONUtils.parseJSON(message, ShushibaoUser.class);
						// If the user record is missing, only the waiting indicator is hidden and
						// no toast appears.
						if (shushibaoUser != null) {
							int question = shushibaoUser.getQuestion();
							String answer = shushibaoUser.getAnswer();
							// The record must have an answer, its question number must equal the
							// chosen checkPosition, and the hashes must match.
							if (answer != null && question == checkPosition && answer.equals(md5Answer)) {
								Intent intent = new Intent(CryptoguardActivity.this, PswSettingActivity.class);
								intent.putExtra("userid", userid);
								startActivity(intent);
							} else {
								ToastUtils.showToast(CryptoguardActivity.this, purseString(R.string.text_activity_cryptoguard_wrong_answer));
							}
						}
						hideWaiting();
					} catch (JSONException e) {
						hideWaiting();
						ToastUtils.showToast(CryptoguardActivity.this, purseString(R.string.text_activity_cryptoguard_wrong_answer));
					}
				}

				@Override
				public void onError(String errorCodeMessage) {
					hideWaiting();
					ToastUtils.showToast(CryptoguardActivity.this, purseString(R.string.text_activity_cryptoguard_wrong_answer));
					Log.e(logTag+"onError()", errorCodeMessage);
				}

				@Override
				public void onFailure(String failMessage) {
					// Unlike onError, a transport failure hides the waiting indicator without
					// showing a toast.
					hideWaiting();
					Log.e(logTag+"onFailure()", failMessage);
				}
			});
		}
	}

	/**
	 * 设置密保
	 */
	private void setCryptoguard() {
		final int checkPosition = mSpCrypt.getSelectedItemPosition() + 1;
		final String strAnswer = mEditAnswer.getText().toString().trim();
		if (checkInput(checkPosition, strAnswer)) {
			showWaiting();
			// Setting always uses the logged-in user, not the "userid" extra used for verifying.
			final int userid = application.getCurrentUser().getUserid();
			RequestParams params = new RequestParams();
			params.put("action", "setprotect");
			params.put("userid", userid);
			params.put("question", checkPosition);
			// The answer is sent as trimmed plain text.
			params.put("answer", strAnswer);
			PostUtils.post(CryptoguardActivity.this, "user.php", params, new PostUtils.OnReceiceListener() {
				private String logTag = "CryptoguardActivity:setCryptoguard():";
				@Override
				public void onSuccess(String responseText) {
					hideWaiting();
					ToastUtils.showToast(CryptoguardActivity.this, purseString(R.string.set_success));
					// The login id extra is optional and saved only when present.
					String loginid = getIntent().getStringExtra("loginid");
					if (loginid != null) {
						saveLoginId(loginid);
					}
					// One second later, CtrlActivity is opened and then the application's login
					// state is cleared.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivity(new Intent(CryptoguardActivity.this, CtrlActivity.class));
							application.clearLogin();
						}
					}, 1000);
				}

				@Override
				public void onError(String errorCodeMessage) {
					hideWaiting();
					ToastUtils.showToast(CryptoguardActivity.this, purseString(R.string.set_failed));
					Log.e(logTag+"onError()", errorCodeMessage);
				}

				@Override
				public void onFailure(String failMessage) {
					hideWaiting();
					Log.e(logTag+"onFailure()", failMessage);
				}
			});
		}
	}

	@Override
	protected String getTopBarTitle() {
		// The same tag test as submitCryptoguard picks the title for setting or for retrieving.
		return purseString(tag == 16776963 ? R.string.text_activity_cryptoguard_title : R.string.text_activity_retrieve_tv_retrieve_cryptoguard);
	}
}
