/*
 * Registration step for an email address. Requesting a code posts to email.php and stores the
 * reply's message as the expected code. It then starts a 60-second countdown that blocks new
 * requests and, through keep, an expiry timer that clears the code. Next is enabled only when the
 * six typed characters equal the stored code. Next then checks that the code is still valid and
 * that the address is unchanged before posting checkemail; a "false" message opens
 * PswSettingActivity with regtype 1. Saved state carries a timestamp, so both timers resume with
 * the time already elapsed taken off.
 */
package com.renletro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.activity.PswSettingActivity;
import com.renletro.listener.OnTextChangeListener;
import com.renletro.utils.PatternUtils;
import com.renletro.utils.PostUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MailRegistFragment extends BaseFragment implements View.OnClickListener {
	private View inflate;
	private Button mBtnVeriFic;
	private EditText mEditMail;
	private EditText mEditVerFic;
	private Button mBtnNext;

	/**
	 * 60 means no countdown is running. The email watcher enables the request button only in that
	 * state.
	 */
	private int secondCount = 60;
	private String mailAddr;
	private String verification;

	// how long a received verification code stays valid
	private final int keepCount = 30 * 60 * 1000;
	/**
	 * Set only when state is saved, so a restore can measure the time elapsed since the save.
	 */
	private long currentTime;
	private Runnable action;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (inflate != null) {
		} else {
			inflate = inflater.inflate(R.layout.fragment_mail_regist,
					container, false);
			initView();
			setOnListener();
			if (savedInstanceState != null) {
				InstanceState(savedInstanceState);

			}
		}

		return inflate;
	}

	/**
	 * Restores the saved fields, then shortens both timers by the time spent away.
	 */
	private void InstanceState(Bundle savedInstanceState) {
		mailAddr = savedInstanceState.getString("mailAddr");
		verification = savedInstanceState.getString("verification");
		secondCount = savedInstanceState.getInt("secondCount");

		String mail = savedInstanceState.getString("mEditMail");

		if (mail != null)
			mEditMail.setText(mail);
		long pastTime = System.currentTimeMillis()
				- savedInstanceState.getLong("currentTime");

		// A zero or negative difference means the clock did not move forward, so neither timer is
		// re-armed.
		if (pastTime > 0) {

			// Example: saved 10 minutes ago, 600000 ms is under 1800000 ms, so the code expires
			// after the remaining 1200000 ms.
			if (pastTime < keepCount) {
				keep((int) (keepCount - pastTime));
			} else {
				verification = null;
			}
			// Example: 40 seconds left at save and 15 passed gives 25, and the countdown resumes.
			// If 50 had passed, the button is re-enabled instead when the restored address is
			// valid.
			if (secondCount < 60 && (int) (pastTime / 1000) < secondCount) {
				secondCount -= (int) (pastTime / 1000);

				countdown();
			} else {
				if (PatternUtils.isEmail(mail)) {
					mBtnVeriFic.setEnabled(true);
				}
			}

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored alongside the other fields so the restore can compute pastTime.
		currentTime = System.currentTimeMillis();
		outState.putString("mailAddr", mailAddr);
		outState.putString("mEditMail", mEditMail.getText().toString());
		outState.putString("verification", verification);
		outState.putInt("secondCount", secondCount);
		outState.putLong("currentTime", currentTime);
	}

	private void initView() {
		mBtnNext = (Button) inflate.findViewById(R.id.btn_next_mail);
		mBtnVeriFic = (Button) inflate.findViewById(R.id.btn_verification);
		mEditMail = (EditText) inflate.findViewById(R.id.edit_mail);
		mEditVerFic = (EditText) inflate.findViewById(R.id.edit_verification);
	}

	private void setOnListener() {
		mBtnNext.setOnClickListener(this);
		mBtnVeriFic.setOnClickListener(this);
		mEditMail.addTextChangedListener(new OnTextChangeListener() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// While a countdown runs, editing the address cannot re-enable the request button
				// early.
				if (secondCount == 60) {
					mBtnVeriFic.setEnabled(PatternUtils.isEmail(mEditMail
							.getText().toString()));
				}
			}
		});

		mEditVerFic.addTextChangedListener(new OnTextChangeListener() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The button requires exactly six characters that match the stored code; any other
				// text, or an expired code (null), disables it.
				if (mEditVerFic.getText().toString().length() == 6) {
					if ((verification != null)
							&& verification.equals(s.toString())) {

						mBtnNext.setEnabled(true);
					} else {
						mBtnNext.setEnabled(false);
					}
				} else {
					mBtnNext.setEnabled(false);
				}

			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewGroup parent = (ViewGroup) inflate.getParent();
		parent.removeView(inflate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_verification:
			getVerification();
			break;
		case R.id.btn_next_mail:
			checkMail();
			break;

		default:
			break;
		}

	}

	private void getVerification() {
		if (checkNetWork()) {
			showWaitingTouchable();
			String mail = mEditMail.getText().toString();
			// Records the address the code was sent to; isVeriFiOrMailWrong later compares the
			// field against it.
			mailAddr = mail;
			RequestParams params = new RequestParams();
			params.put("email", mail);
			PostUtils.post(getActivity(), "email.php", params,
					new PostUtils.OnReceiceListener() {
						private String logTag = "MailRegistFragment:getVerification():";

						@Override
						public void onSuccess(String msg) {
							try {
								hideWaiting();
								// On a parse failure the overlay is already hidden, and neither
								// the countdown nor the expiry timer starts.
								verification = new JSONObject(msg).optString("message");

								countdown();
								// Every successful request restarts the full 30-minute validity
								// period.
								keep(keepCount);
							} catch (JSONException e) {
								ToastUtils.showToast(getActivity(),
										purseString(R.string.get_verification_failed));
							}
						}

						@Override
						public void onError(String msg) {
							hideWaiting();
							ToastUtils.showToast(
									getActivity(),
									purseString(R.string.get_verification_failed));
							Log.e(logTag + "onError()", msg);
						}

						@Override
						public void onFailure(String msg) {
							hideWaiting();
							Log.e(logTag + "onFailure()", msg);
						}
					});
		}
	}

	private void checkMail() {

		if (!checkNetWork()) {
			return;
		}
		// Checks expiry first, so an expired code is reported even if the address also changed.
		if (!isVeriFiOrMailWrong()) {
			showWaitingTouchable();
			RequestParams params = new RequestParams();
			params.put("action", "checkemail");
			params.put("email", mailAddr);
			PostUtils.post(getActivity(), "user.php", params,
					new PostUtils.OnReceiceListener() {
						private String logTag = "MailRegistFragment:checkMail():";

						@Override
						public void onSuccess(String msg) {
							try {
								hideWaiting();

								// Only "false" continues to password setup; any other message
								// means the address is taken.
								if (new JSONObject(msg).optString("message").equals("false")) {
									Intent intent = new Intent(getActivity(),
											PswSettingActivity.class);
									intent.putExtra("regtype", 1);
									intent.putExtra("loginid", mailAddr);
									startActivity(intent);
								} else {
									hideWaiting();
									ToastUtils
											.showToast(
													getActivity(),
													purseString(R.string.mail_has_registed));
								}
							} catch (JSONException e) {
								hideWaiting();
							}
						}

						@Override
						public void onError(String msg) {
							hideWaiting();
							Log.e(logTag + "onError()", msg);
						}

						@Override
						public void onFailure(String msg) {
							hideWaiting();
							Log.e(logTag + "onFailure()", msg);
						}
					});
		}
	}

	/**
	 * Returns true and shows the matching toast when the code has expired (null) or the field no
	 * longer equals the address the code was sent to.
	 */
	private boolean isVeriFiOrMailWrong() {
		boolean wrong = true;
		if (verification == null) {
			ToastUtils.showToast(getActivity(),
					purseString(R.string.verification_overdue));
		} else if (!mEditMail.getText().toString().equals(mailAddr)) {
			ToastUtils.showToast(getActivity(),
					purseString(R.string.wrong_mail_address));
		} else {
			wrong = false;
		}
		return wrong;
	}

	private void countdown() {
		mBtnVeriFic.setEnabled(false);
		// The first run is posted with no delay and decrements at once, so from 60 the button
		// first shows 59. Each later tick follows one second after the previous one.
		mBtnVeriFic.post(new Runnable() {
			@Override
			public void run() {
				secondCount--;
				// Reaching zero restores 60, which is the idle value, and makes the request button
				// usable again.
				if (secondCount <= 0) {
					secondCount = 60;
					mBtnVeriFic.setEnabled(true);
					mBtnVeriFic.setText(purseString(R.string.text_activity_phone_btn_verification));
				} else {
					String second = purseString(R.string.text_activity_phone_reget_verification);
					mBtnVeriFic.setText(String.format(second, secondCount));
					mBtnVeriFic.postDelayed(this, 1000);
				}
			}
		});
	}

	// drops the verification code after the given delay
	private void keep(int ms) {
		// Cancels any pending expiry so only the timer for the latest code stays active.
		if (action != null) {
			mEditVerFic.removeCallbacks(action);
		}
		action = new Runnable() {

			@Override
			public void run() {
				verification = null;
			}
		};
		mEditVerFic.postDelayed(action, ms);
	}
}
