/*
 * Runs the phone-number flows picked by the "tag" intent extra: registration, password recovery
 * and binding a phone to the current user. The user first asks sms.php for a code for the typed
 * number. The reply is kept in verification and the number in phoneNum, and Next is enabled only
 * when the typed code matches. nextStep then checks that the code still exists and the number is
 * unchanged, and posts to user.php the action the tag selects. The code, number, countdown and
 * receipt time survive configuration changes, and both timers are shortened by the elapsed time on
 * restore.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.listener.OnTextChangeListener;
import com.renletro.utils.PatternUtils;
import com.renletro.utils.PostUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用手机号进行注册、找回密码与绑定手机
 */
public class PhoneActivity extends VerificationActivity {
	private Button mBtnNext;
	private EditText mEditPhone;
	private TextView mTvRegistOther;
	/**
	 * Read from the "tag" extra, default 0; it chooses the title, the Next label, whether the
	 * other-registration link is visible, and which request nextStep sends.
	 */
	private int tag;// 标记是注册、找回密码还是绑定手机
	/**
	 * The number the current code was requested for, fixed when the request is sent rather than
	 * when Next is pressed.
	 */
	private String phoneNum;
	/**
	 * Code lifetime in milliseconds: 5 × 60 × 1000 = 300000.
	 */
	private final int keepCount = 5 * 60 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// tag is read first so that initView and getTopBarTitle already see the right value.
		initTag();
		setContentView(R.layout.activity_phone);
		super.onCreate(savedInstanceState);
		initView();
		setOnListener();
		if (savedInstanceState != null) {// 判断有无配置变化
			InstanceState(savedInstanceState);
		}
	}

	/**
	 * @describe:配置变化后恢复状态
	 */
	private void InstanceState(Bundle savedInstanceState) {
		phoneNum = savedInstanceState.getString("phoneNum");
		verification = savedInstanceState.getString("verification");
		secondCount = savedInstanceState.getInt("secondCount");
		String editPhone = savedInstanceState.getString("mEditPhone");
		if (editPhone != null) {
			mEditPhone.setText(editPhone);
		}
		// Elapsed milliseconds since the code arrived, measured from the currentTime saved in
		// onSaveInstanceState.
		long timePast = System.currentTimeMillis()
				- savedInstanceState.getLong("currentTime");
		if (timePast > 0) {
			// Example: 90000 ms elapsed leaves 210000 ms for keep, while 300000 ms or more drops
			// the code, so nextStep then reports it as overdue.
			if (timePast < keepCount)
				keep((int) (keepCount - timePast));
			else
				verification = null;
			// The countdown resumes only if the whole seconds elapsed are fewer than the seconds
			// left. With secondCount 40 and 90 s elapsed it does not resume, and the request
			// button is re-enabled instead if the restored number is valid.
			if ((int) (timePast / 1000) < secondCount) {
				secondCount -= (int) (timePast / 1000);
				countdown();
			} else {
				if (PatternUtils.isMobileNO(editPhone)) {
					mBtnVeriFic.setEnabled(true);// 手机号符合规则才能使用
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("phoneNum", phoneNum);
		outState.putString("mEditPhone", mEditPhone.getText().toString());
		outState.putString("verification", verification);
		outState.putInt("secondCount", secondCount);
		// Saving the receipt time lets a restore work out how much of both timers has passed.
		outState.putLong("currentTime", currentTime);
	}

	private void initView() {
		mBtnNext = (Button) findViewById(R.id.btn_next);
		mBtnVeriFic = (Button) findViewById(R.id.btn_verification);

		mEditPhone = (EditText) findViewById(R.id.edit_phone);
		mEditVerFic = (EditText) findViewById(R.id.edit_verification);
		mTvRegistOther = (TextView) findViewById(R.id.tv_regist_other);
		// The link is visible, and Next keeps its "next" label, only for the tag that nextStep
		// routes to registByPhone; other tags hide the link and label the button OK.
		mTvRegistOther.setVisibility(tag == 16776961 ? View.VISIBLE
				: View.INVISIBLE);
		mBtnNext.setText(tag == 16776961 ? purseString(R.string.next)
				: purseString(R.string.ok));
	}

	private void setOnListener() {
		mBtnNext.setOnClickListener(this);
		mBtnVeriFic.setOnClickListener(this);
		mTvRegistOther.setOnClickListener(this);

		// 控制Btn验证是否可点击
		mEditPhone.addTextChangedListener(new OnTextChangeListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The field changes the request button only while secondCount equals 60; at any
				// other value, typing leaves the button as it is.
				if (secondCount == 60) {
					mBtnVeriFic.setEnabled(PatternUtils.isMobileNO(mEditPhone
							.getText().toString()));// 手机号符合规则才能使用
				}
			}
		});
		// 控制mBtnNext是否可以点击
		mEditVerFic.addTextChangedListener(new OnTextChangeListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only exactly six characters equal to the received code enable Next; any other
				// input, or no code yet, disables it.
				if (mEditVerFic.getText().toString().length() == 6
						&& verification != null
						&& verification.equals(s.toString())) {
					mBtnNext.setEnabled(true);
				} else {
					mBtnNext.setEnabled(false);
				}

			}
		});
	}

	private void initTag() {
		tag = getIntent().getIntExtra("tag", 0);
	}

	@Override
	protected String getTopBarTitle() {
		String title = "";
		switch (tag) {
		case 16776961:
			title = purseString(R.string.reg_by_phone);
			break;
		case 16776962:
			title = purseString(R.string.find_by_phone);
			break;
		case 16776963:
			title = purseString(R.string.bind_phone);
			break;
		default:
			break;
		}
		return title;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_next:
			nextStep();
			break;
		case R.id.btn_verification:
			getVerification();
			break;
		case R.id.tv_regist_other:
			startActivity(new Intent(this, RegistOtherActivity.class));
			break;
		}
	}

	/**
	 * next按钮的操作
	 */
	private void nextStep() {
		// Both checks run before the waiting indicator appears, so a rejected tap leaves the
		// screen unchanged.
		if (!checkNetWork() || isVeriFiOrNumWrong()) {
			return;
		}
		showWaitingTouchable();
		switch (tag) {
		case 16776961:// 利用手机号码进行注册
			registByPhone();
			break;
		case 16776962:// 利用手机号码找回密码
			retrieveByPhone();
			break;
		case 16776963:// 绑定手机
			bindPhone();
			break;
		}
	}

	/**
	 * 利用手机号码查找
	 */
	private void retrieveByPhone() {
		RequestParams params = new RequestParams();
		params.put("action", "checkmobile");
		params.put("mobile", phoneNum);
		PostUtils.post(this, "user.php", params,
				new PostUtils.OnReceiceListener() {
					private String logTag = "PhoneActivity:retrieveByPhone():";

					@Override
					public void onSuccess(String msg) {
						try {
							// Hiding first means the indicator is gone even if parsing then
							// throws.
							hideWaiting();
							JSONObject js = new JSONObject(msg);
							// "false" means no account has this number; otherwise the message is
							// read as the user id, and optInt gives 0 if it is not numeric.
							if (js.optString("message").equals("false")) {
								ToastUtils
										.showToast(
												PhoneActivity.this,
												purseString(R.string.phone_not_binded));
							} else {
								int userid = js.optInt("message");
								Intent intent = new Intent(PhoneActivity.this,
										PswSettingActivity.class);
								intent.putExtra("userid", userid);
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.showToast(PhoneActivity.this,
									purseString(R.string.get_verification_failed));
						}
					}

					@Override
					public void onError(String msg) {
						hideWaiting();
						ToastUtils.showToast(PhoneActivity.this,
								purseString(R.string.get_verification_failed));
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
	 * 判断验证码或者手机号是否错误
	 * 
	 * @return 验证码与手机号其中一个错误则返回true
	 */
	private boolean isVeriFiOrNumWrong() {
		// A null code means none has been received yet, or the restore found it at least keepCount
		// old.
		if (verification == null) {
			ToastUtils.showToast(this,
					purseString(R.string.verification_overdue));
			return true;
		}
		// Comparing with phoneNum rejects a number changed after the code was requested.
		if (!mEditPhone.getText().toString().equals(phoneNum)) {
			ToastUtils.showToast(this, purseString(R.string.wrong_phone_num));
			return true;
		}
		return false;
	}

	private void bindPhone() {
		int userid = application.getCurrentUser().getUserid();
		RequestParams params = new RequestParams();
		params.put("action", "bindmobile");
		params.put("userid", userid);
		params.put("mobile", phoneNum);
		PostUtils.post(this, "user.php", params,
				new PostUtils.OnReceiceListener() {
					private String logTag = "PhoneActivity:bindPhone():";

					@Override
					public void onSuccess(String msg) {
						hideWaiting();
						ToastUtils.showToast(PhoneActivity.this,
								purseString(R.string.bind_success));
						// finish is posted through mBtnNext with a 1000 ms delay, so the success
						// toast is seen before the screen closes.
						mBtnNext.postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 1000);
					}

					@Override
					public void onError(String msg) {
						hideWaiting();
						// Every error reply is reported as the number already being bound.
						ToastUtils.showToast(PhoneActivity.this,
								purseString(R.string.phone_has_binded));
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
	 * 是否能注册
	 */
	private void registByPhone() {
		RequestParams params = new RequestParams();
		params.put("action", "checkmobile");
		params.put("mobile", phoneNum);
		PostUtils.post(this, "user.php", params,
				new PostUtils.OnReceiceListener() {
					private String logTag = "PhoneActivity:registByPhone():";

					@Override
					public void onSuccess(String msg) {
						try {
							hideWaiting();
							JSONObject js = new JSONObject(msg);
							// Here "false" means the number is free, so the flow goes on to
							// password setup with regtype 2 and the number as loginid.
							if (js.optString("message").equals("false")) {
								Intent intent = new Intent(PhoneActivity.this,
										PswSettingActivity.class);
								intent.putExtra("regtype", 2);
								intent.putExtra("loginid", phoneNum);
								startActivity(intent);
							} else {
								ToastUtils
										.showToast(
												PhoneActivity.this,
												purseString(R.string.phone_has_registed));
							}
						} catch (JSONException e) {
							ToastUtils.showToast(PhoneActivity.this,
									purseString(R.string.reg_failed));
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

	/**
	 * 根据手机号返回验证码
	 */
	private void getVerification() {
		if (!checkNetWork()) {
			return;
		}
		showWaitingTouchable();
		final String phone = mEditPhone.getText().toString();
		// phoneNum is set before the reply arrives, so it records the number the code was sent to.
		phoneNum = phone;
		RequestParams params = new RequestParams();
		params.put("mobile", phone);
		PostUtils.post(this, "sms.php", params,
				new PostUtils.OnReceiceListener() {
					private String logTag = "PhoneActivity:getVerification():";

					@Override
					public void onSuccess(String msg) {
						try {
							hideWaiting();
							JSONObject js = new JSONObject(msg);
							// The reply's message is the code itself, and the watcher on
							// mEditVerFic compares input against it locally.
							verification = js.optString("message"); // 验证码
							countdown();
							keep(keepCount);
							// The receipt time is recorded after the countdown and keep start, and
							// onSaveInstanceState saves it.
							currentTime = System.currentTimeMillis();// 记录获得验证码的时间
						} catch (JSONException e) {
							ToastUtils.showToast(PhoneActivity.this,
									purseString(R.string.get_verification_failed));
						}
					}

					@Override
					public void onError(String msg) {
						hideWaiting();
						ToastUtils.showToast(PhoneActivity.this,
								purseString(R.string.get_verification_failed));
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
