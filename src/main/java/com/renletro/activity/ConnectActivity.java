/*
 * Lets the user push the phone's current Wi-Fi SSID and an entered password to a device through
 * the multicast smart-link linker, then checks the linked device's MAC with the server. Pressing
 * OK shows a retry dialog and starts the linker, with this activity as its listener. Each listener
 * callback is re-posted through mViewHandler: onLinked stores the formatted MAC, onCompleted
 * clears the connecting flag and checks that MAC, and onTimeOut moves the dialog to its timeout
 * state. mIsConncting stops a second start while one is running, and tells onDestroy and the
 * cancel button whether stop() is needed.
 */
package com.renletro.activity;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.dialogFragment.MyDialogFragment;
import com.renletro.dialogFragment.RetryFragment;
import com.renletro.utils.PostUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectActivity extends BaseActivity implements OnSmartLinkListener {

	private EditText mEditPsw;
	private Button mBtnOk;
	private CheckBox mCheckShowPsw;
	private TextView mTvSSID;
	private ISmartLinker mSnifferSmartLinker;
	/**
	 * True only from a start() call that did not throw until completion, timeout or cancel; while
	 * it is set, connectDevice does nothing.
	 */
	private boolean mIsConncting = false;
	/**
	 * Created during field initialisation on the main thread, so the runnables the linker
	 * callbacks post here run on the UI thread.
	 */
	protected Handler mViewHandler = new Handler();
	/**
	 * Created on first use and then reused for every attempt; the linker callbacks and checkMac
	 * switch it between its states.
	 */
	private RetryFragment dialog;
	/**
	 * Formatted MAC of the last linked module, written in onLinked and read in onCompleted.
	 */
	private String mac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_connect);
		super.onCreate(savedInstanceState);
		mSnifferSmartLinker = MulticastSmartLinker.getInstance();
		initView();
		setOnListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIsConncting) {
			mSnifferSmartLinker.stop();
		}
		// Cleared on every destroy, whether or not a link was running, so the linker no longer has
		// this activity as its listener.
		mSnifferSmartLinker.setOnSmartLinkListener(null);
	}

	private void initView() {
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mTvSSID = (TextView) findViewById(R.id.tv_ssid);
		mEditPsw = (EditText) findViewById(R.id.edit_new_psw);
		mCheckShowPsw = (CheckBox) findViewById(R.id.check_show_psw);
		mTvSSID.setText(getSSid());
		// An empty SSID means no usable Wi-Fi connection, so the warning appears as soon as the
		// screen opens.
		if (mTvSSID.getText().length() == 0) {
			showNoWifi();
		}
	}

	private void setOnListener() {
		mBtnOk.setOnClickListener(this);
		findViewById(R.id.img_refresh).setOnClickListener(this);
		mCheckShowPsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// Checked shows the password as plain text and unchecked masks it again.
				mEditPsw.setTransformationMethod(checked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_ok:
			hideKeybord();
			// The SSID is read again at click time because the network may have changed since the
			// screen opened.
			if (getSSid().length() == 0) {
				showNoWifi();
				break;
			}
			// The dialog is shown before linking starts, so that the catch block in connectDevice
			// can report a failed start into it.
			showConnectDialog();
			connectDevice();
			break;
		case R.id.img_refresh:
			refresh();
			break;
		default:
			break;
		}
	}

	private void refresh() {
		mTvSSID.setText(getSSid());
		if (mTvSSID.getText().length() == 0) {
			MyDialogFragment dialog = new MyDialogFragment();
			dialog.setTitle(purseString(R.string.text_activity_connect_no_wifi_found));
			dialog.setPositive(purseString(R.string.ok), null);
			dialog.show(getSupportFragmentManager(), null);
		}
	}

	/**
	 * 连接设备的对话框
	 */
	private void showConnectDialog() {
		if (dialog == null) {
			dialog = new RetryFragment();
			dialog.setOnBtnClickListener(new RetryFragment.OnBtnClkListener() {
				@Override
				public void onPositiveClicked(View view) {
					// Retry simply calls connectDevice again, which is ignored while an attempt is
					// still running.
					connectDevice();
				}

				@Override
				public void onNegativeClicked(View view) {
					dialog.dismiss();
					if (mIsConncting) {
						mSnifferSmartLinker.stop();
						mIsConncting = false;
					}
				}
			});
		}
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * 配置网络连接设备
	 */
	private void connectDevice() {
		if (!mIsConncting) {
			try {
				// The listener is attached again before each start because onDestroy sets it to
				// null.
				mSnifferSmartLinker.setOnSmartLinkListener(ConnectActivity.this);
				mSnifferSmartLinker.start(getApplicationContext(), mEditPsw.getText().toString().trim(), getSSid());
				// Set only after start() returns normally; if start throws, the flag stays false
				// and the retry button can try again.
				mIsConncting = true;
			} catch (Exception e) {
				dialog.onConnectFailed();
				e.printStackTrace();
			}
		}
	}

	private void showNoWifi() {
		MyDialogFragment dialog = new MyDialogFragment();
		dialog.setTitle(purseString(R.string.text_activity_connect_no_wifi));
		dialog.setPositive(purseString(R.string.ok), null);
		dialog.show(getSupportFragmentManager(), null);
	}

	private void hideKeybord() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(mEditPsw.getWindowToken(), 0);
		}
	}

	private String getSSid() {
		// wifi name。
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		if (wm != null) {
			WifiInfo winfo = wm.getConnectionInfo();
			if (winfo != null) {
				String s = winfo.getSSID();
				// Android reports an SSID that decodes as UTF-8 wrapped in double quotes, so these
				// are stripped: the value "Home" in quotes becomes Home. The length check requires
				// at least one character between the quotes.
				if (s != null && s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
					return s.substring(1, s.length() - 1);
				}
				// The platform's unknown-SSID placeholder is mapped to an empty string, the same
				// as a null value, so callers test length only.
				return s == null || WifiManager.UNKNOWN_SSID.equals(s) ? "" : s;
			}
		}
		return "";
	}
	
	/**
	 * Uses the first 12 characters as six hex pairs and needs at least that many; for example,
	 * ACCF23A1B2C3 becomes ac:cf:23:a1:b2:c3. A null or empty input gives an empty string.
	 */
	private String formatMac(String mac) {
		String result = null;
		if (mac != null && mac.length() != 0) {
			StringBuffer sbuffer = new StringBuffer();
			for (int i = 0; i < 6; i++) {
				if (sbuffer.length() > 0) {
					sbuffer.append(":");
				}
				sbuffer = sbuffer.append(mac.substring(i * 2, i * 2 + 2));
			}
			result = sbuffer.toString().toLowerCase(Locale.US);
		}else{
			result = "";
		}
		return result;
	}
	
	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_activity_connect_title);
	}

	@Override
	public void onLinked(final SmartLinkedModule module) {
		mViewHandler.post(new Runnable() {
			@Override
			public void run() {
				mac = formatMac(module.getMac());
			}
		});
	}

	@Override
	public void onCompleted() {
		mViewHandler.post(new Runnable() {
			@Override
			public void run() {
				// The flag is cleared before the server check, so a retry from the dialog can
				// start a new link.
				mIsConncting = false;
				if (mac != null) {
					checkMac(mac);				
				}
			}
		});
	}

	@Override
	public void onTimeOut() {
		mViewHandler.post(new Runnable() {
			@Override
			public void run() {
				dialog.onTimeOut();
				mIsConncting = false;
			}
		});
	}
	
	/**
	 * 检查mac地址
	 */
	private void checkMac(final String mac) {
		// Moves the dialog into its checking state for as long as the request runs.
		dialog.onCheckingMac();
		RequestParams params = new RequestParams();
		params.put("action", "checkmac");
		// The house id comes from the launching intent and is 0 if the extra is absent.
		params.put("houseid", getIntent().getIntExtra("houseid", 0));
		params.put("mac", mac);
		PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {
			private String logTag = "ConnectActivity:checkMac():";
			@Override
			public void onSuccess(String responseText) {
				try {
					JSONObject object = new JSONObject(responseText);
					String message = object.optString("message", "");
					// A message of "true" keeps the dialog open in its onDeviceExit state; any
					// other message closes it and opens DeviceEditActivity with this MAC and a
					// fixed tag.
					if(message.equals("true")){
						dialog.onDeviceExit();
					}else{
						dialog.dismiss();
						Intent intent = new Intent(ConnectActivity.this, DeviceEditActivity.class);
						intent.putExtra("tag", 16776977);
						intent.putExtra("mac", mac);
						startActivity(intent);
					}
				} catch (JSONException e) {
					// A response that is not JSON is shown in the dialog as a failed connection.
					dialog.onConnectFailed();
					e.printStackTrace();
				}
			}
			@Override
			public void onError(String errorCodeMessage) {
				dialog.onConnectFailed();
				Log.e(logTag+"onError()", errorCodeMessage);
			}
			@Override
			public void onFailure(String failMessage) {
				dialog.onConnectFailed();
				Log.e(logTag+"onFailure()", failMessage);
			}
		});
	}
}
