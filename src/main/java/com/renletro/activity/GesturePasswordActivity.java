/*
 * Settings screen for the gesture lock, with an on/off toggle, a toggle for showing the drawn
 * line, and a row to change the pattern. Turning the lock on launches GestureEditActivity. Turning
 * it off, or changing the pattern, launches GestureVerifyActivity with the action as both request
 * code and extra. The result code from those screens drives onActivityResult: 1002 and 1005 reload
 * the toggles from CacheUtil, and 1003 opens the editor. The line toggle writes straight to
 * CacheUtil.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.renletro.R;
import com.renletro.utils.CacheUtil;

/**         
* 
* Description:  手势密码设置 页面
 */
public class GesturePasswordActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * 关闭手势密码
	 */
	public static final int GESTURE_CLOSE = 1002;
	/**
	 * 重设手势密码
	 */
	public static final int GESTURE_UPDATE = 1003;
	/**
	 * 开启手势密码
	 */
	public static final int GESTURE_OPEN = 1004;
	/**
	 * Same value as GestureEditActivity.GESTURE_ACTION_COMPLETE, and numerically equal to
	 * GestureVerifyActivity.GESTURE_LOCK.
	 */
	public static final int GESTURE_ACTION_COMPLETE = 1005;

	private LinearLayout mLyoutGesturePwd;
	private LinearLayout mLyoutGesturePath;
	private LinearLayout mLyoutGestureUpdate;
	private ToggleButton togBtGesturePwd;
	private ToggleButton togBtGesturePath;
	private String userName;

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.gesture_pwd);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_gesture_pwd);
		super.onCreate(savedInstanceState);
		userName = application.getCurrentUser()
				.getUsername();
		initView();
		// updateView needs the views from initView. It also runs before initListen, so setting the
		// line toggle from the cache does not trigger onCheckedChanged.
		updateView();
		initListen();

	}

	public void initView() {
		mLyoutGesturePwd = (LinearLayout) findViewById(R.id.layout_gesture_pwd);
		mLyoutGesturePath = (LinearLayout) findViewById(R.id.layout_gesture_path);
		mLyoutGestureUpdate = (LinearLayout) findViewById(R.id.layout_update_gesture_pwd);
		togBtGesturePwd = (ToggleButton) findViewById(R.id.toggle_gesture_pwd);
		togBtGesturePath = (ToggleButton) findViewById(R.id.toggle_gesture_path);
	}

	public void updateView() {

		// 第一布局的手势密码状态是否设置隐藏
		if (!TextUtils.isEmpty(CacheUtil.getGestureCode(this,
				userName))) {
			togBtGesturePwd.setChecked(true);
			mLyoutGesturePath.setVisibility(View.VISIBLE);
			mLyoutGestureUpdate.setVisibility(View.VISIBLE);
		} else {
			togBtGesturePwd.setChecked(false);
			mLyoutGesturePath.setVisibility(View.GONE);
			mLyoutGestureUpdate.setVisibility(View.GONE);
		}

		togBtGesturePath.setChecked(CacheUtil.getGesturePath(this,
				userName));

	}

	public void initListen() {
		// The lock toggle uses a click listener, not a checked-change one, so updateView's
		// setChecked calls never launch a screen.
		togBtGesturePwd.setOnClickListener(this);
		mLyoutGestureUpdate.setOnClickListener(this);
		togBtGesturePath.setOnCheckedChangeListener(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.toggle_gesture_pwd:
			// By the time the click arrives the ToggleButton has already flipped, so unchecked
			// here means the user just tried to turn the lock off.
			if (!togBtGesturePwd.isChecked()) {
				goToGestureVertiryPager(GESTURE_CLOSE);
			} else {
				// 跳转到手势解锁界面
				goToGestureEditPager(GESTURE_OPEN);

			}
			// 恢复开关状态，结果返回后再刷新
			togBtGesturePwd.toggle();
			break;

		case R.id.layout_update_gesture_pwd:
			goToGestureVertiryPager(GESTURE_UPDATE);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 开启手势解锁，可以修改手势密码，验证手势密码后会进行重置
		switch (resultCode) {
		case GESTURE_CLOSE:
			updateView();
			break;
		// A successful verification returns the action it was given, so 1003 here means the old
		// pattern was confirmed and a new one may be drawn.
		case GESTURE_UPDATE:
			goToGestureEditPager(GESTURE_OPEN);
			break;
		case GESTURE_ACTION_COMPLETE: // 开启手势成功后刷新页面
			updateView();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 跳转到手势解锁界面
	public void goToGestureEditPager(int resultCode) {
		Intent intent = new Intent(GesturePasswordActivity.this,
				GestureEditActivity.class);
		// Passes the current line toggle, so the editor shows or hides the drawn line to match.
		intent.putExtra(GestureEditActivity.GESTURE_PATH,
				togBtGesturePath.isChecked());
		// 开启手势密码图案
		startActivityForResult(intent, resultCode);
	}

	// 跳转到手势验证界面
	public void goToGestureVertiryPager(int resultCode) {
		Intent intent = new Intent(GesturePasswordActivity.this,
				GestureVerifyActivity.class);
		// 验证通过后要执行的操作
		intent.putExtra(GestureVerifyActivity.GESTURE_ACTION, resultCode);
		// The same constant serves as request code and action, and GestureVerifyActivity returns
		// it as the result code on success.
		startActivityForResult(intent, resultCode);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each change is written at once, keyed by the user name, and read back by updateView and
		// GestureVerifyActivity.
		CacheUtil.setGesturePath(this, userName, isChecked);
	}

}
