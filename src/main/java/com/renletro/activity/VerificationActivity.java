package com.renletro.activity;

import android.widget.Button;
import android.widget.EditText;

import com.renletro.R;

/**
 * Base of the screens that ask for a verification code (PhoneActivity, MailActivity): holds the
 * code, the resend countdown on the code button and the time the code stays valid.
 */
public abstract class VerificationActivity extends BaseRetrieveActivity {

	/** The code the server sent; null when none or expired. */
	protected String verification;
	/** Seconds left before the code can be asked again; 60 when idle. */
	protected int secondCount = 60;
	/** When the code was received (ms). */
	protected long currentTime;
	protected Button mBtnVeriFic;
	protected EditText mEditVerFic;

	private Runnable action;

	/** Disables the code button and counts down on it once a second, enabling it again at 0. */
	protected void countdown() {
		mBtnVeriFic.setEnabled(false);
		// The first run comes at once and takes secondCount from 60 to 59. Each later run comes a
		// second after the one before.
		mBtnVeriFic.post(new Runnable() {
			@Override
			public void run() {
				secondCount--;
				if (secondCount <= 0) {
					// Reset to 60 so the next countdown starts from the full count.
					secondCount = 60;
					mBtnVeriFic.setEnabled(true);
					mBtnVeriFic.setText(purseString(R.string.text_activity_phone_btn_verification));
				} else {
					mBtnVeriFic.setText(String.format(purseString(R.string.text_activity_phone_reget_verification), secondCount));
					mBtnVeriFic.postDelayed(this, 1000);
				}
			}
		});
	}

	/** Drops the verification code after ms milliseconds. */
	protected void keep(int ms) {
		// Cancels a pending expiry, so a new code gets its full ms and the old timer cannot drop
		// it early.
		if (action != null) {
			mEditVerFic.removeCallbacks(action);
		}
		action = new Runnable() {
			@Override
			public void run() {
				verification = null;
			}
		};
		// Runs on the main thread, so it clears verification on the same thread that reads it.
		mEditVerFic.postDelayed(action, ms);
	}
}
