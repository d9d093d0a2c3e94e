/*
 * Asks for an account name and checks on the server whether it exists. Next is enabled only when
 * the trimmed input exceeds 5 bytes. A click posts a checkusername action to user.php while a
 * waiting indicator is shown, and each callback hides it. A "message" of "false" shows a not-found
 * toast. Any other value is read as an integer user id and passed as the "userid" extra to
 * CryptoguardActivity.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.listener.OnTextChangeListener;
import com.renletro.myviews.ClearEditText;
import com.renletro.utils.PostUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 检查账号是否存在，存在则跳转到密保验证页面
 */
public class IdCheckActivity extends BaseRetrieveActivity {

	private ClearEditText mEditId;
	private Button mBtnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_id_check);
		super.onCreate(savedInstanceState);
		initView();
		setOnListener();
	}

	@Override
	protected String getTopBarTitle(){
		return  purseString(R.string.text_activity_retrieve_tv_retrieve_cryptoguard) ;
	}
	private void initView() {

		mEditId = (ClearEditText) findViewById(R.id.edit_id);
		mBtnNext = (Button) findViewById(R.id.btn_next);
	}

	private void setOnListener() {
		mBtnNext.setOnClickListener(this);
		mEditId.addTextChangedListener(new OnTextChangeListener() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts bytes in the platform default charset (UTF-8 on Android), not characters.
				// "abcdef" (6 bytes) enables the button and "abcde" (5) does not; two Chinese
				// characters (6 bytes) also enable it.
				mBtnNext.setEnabled(mEditId.getText().toString().trim()
						.getBytes().length > 5);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_next:
			checkId();
			break;
		default:
			break;
		}
	}

	private void checkId() {
		// The request is built and sent only when checkNetWork returns true.
		if (checkNetWork()) {
			showWaitingTouchable();
			final String loginid = mEditId.getText().toString().trim();

			RequestParams params = new RequestParams();
			params.put("action", "checkusername");
			params.put("username", loginid);
			PostUtils.post(IdCheckActivity.this, "user.php", params,
					new PostUtils.OnReceiceListener() {
						private String logTag = "IdRegistFragment:nextStep():";

						@Override
						public void onSuccess(String msg) {

							try {
								// hideWaiting runs before parsing, so the indicator is removed
								// even when the JSON is invalid.
								hideWaiting();
								JSONObject obj = new JSONObject(msg);
								// optString gives an empty string for a missing key, so equals
								// never sees null.
								String message = obj.optString("message");
								if (message.equals("false")) {
									ToastUtils.showToast(IdCheckActivity.this,
											purseString(R.string.id_not_exist));
								} else {
									// 账号存在时返回用户id
									Intent intent = new Intent(
											IdCheckActivity.this,
											CryptoguardActivity.class);
									// The message must be decimal integer text; for example, "42"
									// becomes userid 42.
									intent.putExtra("userid", Integer.valueOf(message));
									startActivity(intent);
								}
							} catch (JSONException e) {
							}
						}

						@Override
						public void onError(String msg) {
							// Both failure callbacks only hide the indicator and log, leaving the
							// user on this screen to try again.
							hideWaiting();
							Log.e(logTag + "onError()", msg);
						}

						@Override
						public void onFailure(String response) {
							hideWaiting();
							Log.e(logTag + "onFailure()", response);
						}
					});
		}

	}

}
