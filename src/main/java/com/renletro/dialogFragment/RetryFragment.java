package com.renletro.dialogFragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renletro.R;

/**
 * ConnectActivity's connecting dialog: shows how the connection goes, with a retry (positive)
 * and a cancel (negative) button. Only cancel closes it.
 */
public class RetryFragment extends DialogFragment implements View.OnClickListener {

	/** The two buttons; the activity stops or restarts the connection. */
	public interface OnBtnClkListener {
		void onPositiveClicked(View view);

		void onNegativeClicked(View view);
	}

	/**
	 * These values index messages in showState, so their order must match it: 0 connecting through
	 * 4 connect failed.
	 */
	private static final int STATE_CONNECTING = 0;
	private static final int STATE_TIME_OUT = 1;
	private static final int STATE_CHECKING_MAC = 2;
	private static final int STATE_DEVICE_EXIT = 3;
	private static final int STATE_CONNECT_FAILED = 4;

	private OnBtnClkListener listener;
	private int state = STATE_CONNECTING;
	private View view;

	public void setOnBtnClickListener(OnBtnClkListener listener) {
		this.listener = listener;
	}

	/** Every show starts in the connecting state. */
	@Override
	public void show(FragmentManager manager, String tag) {
		// Reset before the dialog shows, so an earlier failure message never shows first.
		state = STATE_CONNECTING;
		super.show(manager, tag);
	}

	/** Also called after the dialog was cancelled, so it only closes a dialog still shown. */
	@Override
	public void dismiss() {
		if (isAdded()) {
			super.dismiss();
		}
	}

	public void onTimeOut() {
		setState(STATE_TIME_OUT);
	}

	public void onCheckingMac() {
		setState(STATE_CHECKING_MAC);
	}

	/** The device is already added. */
	public void onDeviceExit() {
		setState(STATE_DEVICE_EXIT);
	}

	public void onConnectFailed() {
		setState(STATE_CONNECT_FAILED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		// Not cancelable, so back and outside taps do nothing; the negative button's listener
		// decides.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dialog_retry, container, false);
		view.findViewById(R.id.btn_retry_positive).setOnClickListener(this);
		view.findViewById(R.id.btn_retry_negative).setOnClickListener(this);
		showState();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With view null, setState only stores the state, and the next onCreateView shows it.
		view = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry_positive:
			// Set before the listener runs, so retry hides and the progress shows at once.
			setState(STATE_CONNECTING);
			// setOnBtnClickListener must be called before the buttons can be pressed.
			listener.onPositiveClicked(v);
			break;
		case R.id.btn_retry_negative:
			listener.onNegativeClicked(v);
			break;
		}
	}

	private void setState(int state) {
		this.state = state;
		if (view != null) {
			showState();
		}
	}

	/** Busy states show the progress and no retry; the others show the retry button. */
	private void showState() {
		int[] messages = { R.string.text_dialog_retry_connecting, R.string.text_dialog_retry_time_out,
				R.string.text_dialog_retry_checking_mac, R.string.text_dialog_retry_device_exit,
				R.string.text_dialog_retry_connect_failed };
		// Retry is hidden while busy and for device exit; time out and connect failed show it.
		boolean busy = state == STATE_CONNECTING || state == STATE_CHECKING_MAC;
		((TextView) view.findViewById(R.id.tv_retry_message)).setText(messages[state]);
		view.findViewById(R.id.progress_retry).setVisibility(busy ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btn_retry_positive).setVisibility(
				busy || state == STATE_DEVICE_EXIT ? View.GONE : View.VISIBLE);
	}
}
