/*
 * Lets a logged-in user change the password. OK is enabled only while both fields hold at least
 * six characters, and a checkbox shows both fields as plain or masked text. OK posts a changepwd
 * action to user.php with the user id. Equal old and new passwords are refused locally with a
 * toast, and the request only starts when the network check passes, under a touchable waiting
 * dialog.
 */
package com.renletro.activity;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.listener.OnTextChangeListener;
import com.renletro.utils.PostUtils;

public class ChangePswActivity extends BaseUserActivity {


	private EditText	mEditOldPsw;
	private EditText	mEditNewPsw;
	private CheckBox	mCheckShowPsw;
	private Button		mBtnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate, which looks up the title and back views.
		setContentView(R.layout.activity_change_psw);
		super.onCreate(savedInstanceState);

		initView();
		setOnListener();
	}

	private void initView() {
		mEditOldPsw = (EditText) findViewById(R.id.edit_old_psw);

		mEditNewPsw = (EditText) findViewById(R.id.edit_new_psw);

		mCheckShowPsw = (CheckBox) findViewById(R.id.check_show_psw);

		mBtnOk = (Button) findViewById(R.id.btn_ok);
	}

	private void setOnListener() {
		// One listener serves both fields, so each edit rechecks both: old at 6 characters and new
		// at 5 leaves OK disabled, and new reaching 6 enables it.
		OnTextChangeListener listener = new OnTextChangeListener() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mEditOldPsw.getText().length() >= 6 && mEditNewPsw.getText().length() >= 6) {
					mBtnOk.setEnabled(true);
				} else {
					mBtnOk.setEnabled(false);
				}
			}
		};
		mEditOldPsw.addTextChangedListener(listener);
		mEditNewPsw.addTextChangedListener(listener);
		mCheckShowPsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Only the transformation changes, so the typed text is kept while switching.
					mEditOldPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					mEditNewPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mEditOldPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
					mEditNewPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		mBtnOk.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_ok:
			changePsw();
			break;

		default:
			break;
		}
	}

	/** 修改密码 */
	private void changePsw() {
		String oldPsw = mEditOldPsw.getText().toString();
		String newPsw = mEditNewPsw.getText().toString();
		// Compared exactly, so passwords that differ only in case are sent.
		if (oldPsw.equals(newPsw)) {
			ToastUtils.showToast(this, purseString(R.string.same_psw));
		} else {
			if (checkNetWork()) {
				// Every callback below ends it with hideWaiting.
				showWaitingTouchable();
				// Assumes a user is held; getCurrentUser() returning null would throw here.
				int userid = application.getCurrentUser().getUserid();
				RequestParams params = new RequestParams();
				params.put("action", "changepwd");
				params.put("userid", userid);
				params.put("oldpassword", oldPsw);
				params.put("newpassword", newPsw);

				PostUtils.post(this, "user.php", params, new PostUtils.OnReceiceListener() {
					// Prefix for the log tags, with the callback name appended.
					private String logTag = "ChangePswActivity:changePsw():";

					@Override
					public void onSuccess(String msg) {
						hideWaiting();
						ToastUtils.showToast(ChangePswActivity.this, purseString(R.string.change_psw_success));
						// Closes the screen 1000 ms after the success toast, posted through the OK
						// button's handler.
						mBtnOk.postDelayed(new Runnable() {

							@Override
							public void run() {
								finish();
							}
						}, 1000);
					}

					@Override
					public void onError(String msg) {
						hideWaiting();
						ToastUtils.showToast(ChangePswActivity.this, purseString(R.string.change_psw_failed));
						Log.e(logTag + "onError()", msg);
					}

					@Override
					public void onFailure(String response) {
						// Unlike onError, no toast is shown here; the response is only logged.
						hideWaiting();
						Log.e(logTag + "onFailure()", response);
					}
				});
			}
		}
	}

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_activity_change_psw_title);
	}

}
