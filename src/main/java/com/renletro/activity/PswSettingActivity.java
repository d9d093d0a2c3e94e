/*
 * Collects a new password and posts it to user.php either as a registration or as a password
 * reset, chosen by the "regtype" intent extra, where -1 means reset. initData builds the shared
 * request params once, initView labels the finish button, and setPsw adds the typed password just
 * before posting. When a registration succeeds, login sends a separate login request. Its response
 * becomes the current user and opens either the binding screen (regtype 0) or the control screen.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lib.json.JSONUtils;
import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.bean.ShushibaoUser;
import com.renletro.listener.OnTextChangeListener;
import com.renletro.utils.PostUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密码界面<br/>
 * 传递参数regtype用于标示进行进行注册，-1重置密码，0注册时设置密码
 * 
 */
public class PswSettingActivity extends BaseRetrieveActivity {

	private EditText mEditPsw;
	private CheckBox mCheckBox;
	private Button mBtnFinish;

	/**
	 * Account id used for registration and for the follow-up login. It is written to the
	 * saved-state bundle and read back in restoreData.
	 */
	private String loginid;
	
	private int regtype;
	
	/**
	 * Built by initData for the chosen action. setPsw only adds the password, so initData must
	 * have run before the finish button can post.
	 */
	private RequestParams params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the content view is already in place when
		// the parent's creation code runs.
		setContentView(R.layout.activity_psw_setting);
		super.onCreate(savedInstanceState);

		initData();
		initView();
		setOnListener();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("loginid", loginid);
	}

	@Override
	protected void restoreData(Bundle savedInstanceState) {
		super.restoreData(savedInstanceState);

		loginid = savedInstanceState.getString("loginid");
	}

	private void initData() {
		Intent intent = getIntent();
		// A missing extra defaults to -1, so an intent without regtype is handled as a password
		// reset.
		regtype = intent.getIntExtra("regtype", -1);
		params = new RequestParams();
		if (regtype != -1) {// 注册
			loginid = intent.getStringExtra("loginid");
			params.put("action", "regist");
			params.put("loginid", loginid);
			params.put("regtype", regtype);
		} else {// 重置密码
			// A reset identifies the account by userid instead of loginid. If that extra is
			// absent, userid is 0.
			int userid = intent.getIntExtra("userid", 0);
			params.put("action", "resetpwd");
			params.put("userid", userid);
		}
	}

	private void initView() {
		mBtnFinish = (Button)findViewById(R.id.btn_finish);
		mCheckBox = (CheckBox)findViewById(R.id.check_show_psw);
		mEditPsw = (EditText)findViewById(R.id.edit_psw);
		if (regtype == -1) {// 重置密码
			// Only -1 and 0 relabel the button. Any other regtype keeps the text from the layout.
			mBtnFinish.setText(purseString(R.string.text_activity_psw_reset_psw));
		} else if (regtype == 0) {//注册
			mBtnFinish.setText(purseString(R.string.next));
		}
	}

	private void setOnListener() {
		
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Checked shows the password as plain text, and unchecked masks it again.
				mEditPsw.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance()
								: PasswordTransformationMethod.getInstance());
			}
		});
		
		mEditPsw.addTextChangedListener(new OnTextChangeListener() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button is enabled from six characters up: length 5 gives false and length 6
				// gives true.
				mBtnFinish.setEnabled(mEditPsw.getText().length() > 5);
			}
		});

		mBtnFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setPsw();
			}
		});
	}

	/**
	 * 设置密码
	 */
	private void setPsw() {

		showWaiting();
		String psw = mEditPsw.getText().toString();
		// The request then carries the action fields from initData plus this password.
		params.put("password", psw);
		
		PostUtils.post(this, "user.php", params,
				new PostUtils.OnReceiceListener() {
			private String logTag = "PswSettingActivity:setPsw():";
					
					@Override
					public void onSuccess(String msg) {
						// A reset ends here with a toast and clearRetrieve. regtype 0 logs in at
						// once. Any other registration type shows a success toast and logs in
						// after 1000 ms, and the waiting indicator stays up until the login
						// request ends.
						if (regtype == -1) {
							hideWaiting();
							ToastUtils.showToast(PswSettingActivity.this, purseString(R.string.text_activity_psw_reset_success));
							application.clearRetrieve();
						} else if (regtype == 0) {
							login();
						} else {
							ToastUtils.showToast(PswSettingActivity.this, purseString(R.string.reg_success));
							
							mBtnFinish.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									login();
								}
							}, 1000);
						}
						
					}
					
					@Override
					public void onError(String msg) {
						
						if (regtype == -1) {
							ToastUtils.showToast(PswSettingActivity.this, purseString(R.string.text_activity_psw_reset_failed));
						} else {
							ToastUtils.showToast(PswSettingActivity.this, purseString(R.string.reg_failed));
						}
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
	
	/**
	 * 登录
	 */
	private void login() {
		String psw = mEditPsw.getText().toString();
		// A fresh params object, separate from the registration one, so only login fields are
		// sent. The password is read again from the edit box.
		RequestParams params = new RequestParams();
		params.put("action", "login");
		params.put("loginid", loginid);
		params.put("password", psw);
		params.put("regtype", regtype);

		setLoginData(params);
	}
	
	/**
	 * 网络请求
	 * 
	 * @param params
	 */
	private void setLoginData(RequestParams params) {
		PostUtils.post(this, "user.php", params, new PostUtils.OnReceiceListener() {
			private String logTag = "PswSettingActivity:setLoginData():";
			
			@Override
			public void onSuccess(String msg) {
				try {
					// The user record is a JSON string under the "message" key of the response. A
					// malformed body falls into the catch and shows the login error toast.
					msg = new JSONObject(msg).optString("message");
					ShushibaoUser user = JSONUtils.parseJSON(msg, ShushibaoUser.class);
					application.setUser(user, true/*记住登录账号*/);
					
					// regtype 0 continues to BindActivity with the loginid. Other types open
					// CtrlActivity, store the user and login id, then call clearLogin.
					if (regtype == 0) {
						Intent intent = new Intent(PswSettingActivity.this, BindActivity.class);
						intent.putExtra("loginid", loginid);
						startActivity(intent);
					} else {
						startActivity(new Intent(PswSettingActivity.this, CtrlActivity.class));
						saveUser(user);
						saveLoginId(loginid);
						application.clearLogin();
					}

					hideWaiting();
					
				} catch (JSONException e) {
					ToastUtils.showToast(PswSettingActivity.this, purseString(R.string.log_error));
					hideWaiting();
				}
			}

			@Override
			public void onError(String msg) {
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

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_activity_psw_setting_title);
	}

}
