/*
 * Shared base for the app's screens. On create it stores the application and resources, fills the
 * title view from getTopBarTitle and wires the back image to finish, so subclasses must set their
 * layout before calling super.onCreate. It offers a network check with a toast, and a waiting
 * dialog in plain and touchable forms guarded by one isLoading flag. A static isForeground flag is
 * set in onResume and recomputed in onStop. When it is false on resume, a logged-in user with a
 * saved gesture code is sent to the gesture lock screen.
 */
package com.renletro.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lib.uil.ConnectedUtils;
import com.lib.uil.ToastUtils;
import com.renletro.R;
import com.renletro.app.MyApp;
import com.renletro.dialogFragment.WaitingDialog;
import com.renletro.utils.CacheUtil;
import com.renletro.utils.SysUtil;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener
{



	public final int	BYNAME		= 0;
	protected final int	BYEMAIL		= 1;
	protected final int	BYNUM		= 2;

	protected final int	POST_DURATION	= 1 * 1000;

	/**
	 * True until the window first gains focus; hideWaiting reads it to set loadedBeforeFocus.
	 */
	protected boolean	isFirst		= true;

	protected MyApp		application;
	protected Resources	resources;
	/**
	 * Static, so every screen shares it; it starts false, so the first resume with a user held
	 * also runs the gesture check.
	 */
	public static boolean isForeground = false;

	private WaitingDialog waitingDialog;
	private WaitingDialog waitingDialogTouchable;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		application = (MyApp) getApplication();
		resources = getResources();
		setTopBarTitle();
		setOnBackListener();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		isFirst = false;
		
		
		
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismisses a dialog that may still be showing. This also clears isLoading.
		hideWaiting();
	}

	private void setOnBackListener()
	{
		View back = findViewById(R.id.img_back);
		if (back != null)
		{
			back.setOnClickListener(this);
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.img_back:
			finish();
			break;

		default:
			break;
		}

	}

	/** 检查网络是否已连接 */
	public boolean checkNetWork()
	{
		boolean isConnected = ConnectedUtils.isNetworkConnected(this);
		if (!isConnected)
		{
			noNetWork();
		}
		return isConnected;
	}

	/** 无网络连接时的处理 */
	public void noNetWork()
	{
		ToastUtils.showToast(this, purseString(R.string.no_network));
	}

	private boolean	isLoading;
	/** Set by a hide before the window's first focus: the load has answered, so that focus shows no dialog. */
	protected boolean	loadedBeforeFocus;

	/** 显示等待dialog */
	public void showWaiting()
	{
		// A show while a waiting dialog is already up adds none; hideWaiting clears the flag.
		if (!isLoading)
		{
			isLoading = true;
			if (waitingDialog == null)
			{
				// Created on first use, anchored to the top bar view, and reused afterwards.
				waitingDialog = new WaitingDialog(findViewById(R.id.topbar), false);
			}
			waitingDialog.show();
		}
	}
	
	/**
	 * Show the waiting dialog created with the touchable flag.
	 */
	public void showWaitingTouchable() {
	    // Shares isLoading with showWaiting, so whichever dialog is shown first blocks the other
	    // until hideWaiting.
	    if(!isLoading) {
	        isLoading = true;
	        if(null == waitingDialogTouchable){
	            waitingDialogTouchable = new WaitingDialog(findViewById(R.id.topbar),true);
	        }
	        waitingDialogTouchable.show();
	    }
	}

	/** 隐藏等待dialog */
	public void hideWaiting()
	{
		// Dismisses whichever dialogs were ever created, plain and touchable.
		isLoading = false;
		loadedBeforeFocus |= isFirst;
		if (waitingDialog != null)
		{
			waitingDialog.dismiss();
		}
		if (waitingDialogTouchable != null){
		    waitingDialogTouchable.dismiss();
		}

	}

	/** 设置title */
	private void setTopBarTitle()
	{
		String title = getTopBarTitle();
		// When the title is null the title view is left alone; otherwise the layout must contain
		// tv_title.
		if (getTopBarTitle() != null)
		{
			((TextView) findViewById(R.id.tv_title)).setText(title);
		}
	}

	/** 获取title */
	protected abstract String getTopBarTitle();

	/** 获取String资源 */
	protected String purseString(int resId)
	{
		return resources.getString(resId);
	}

	/** 跳转到手势验证界面 */
	public void goToGestureVertifyPager() {
		Intent mIntent = new Intent(this, GestureVerifyActivity.class);
		mIntent.putExtra("GESTURE_ACTION", GestureVerifyActivity.GESTURE_LOCK);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checks only after a background return with a user held; with no user the flag stays
		// false and the check repeats on the next resume.
		if (!isForeground && application.getCurrentUser() != null) {
			String gestureCode = CacheUtil.getGestureCode(BaseActivity.this, application.getCurrentUser().getUsername());
			if (application.isLogined() && !TextUtils.isEmpty(gestureCode) && !application.isLocked) {
				goToGestureVertifyPager();
			}
			isForeground = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Recomputed on every stop from SysUtil.isAppOnForeground, so the next onResume runs the
		// lock check only if that reported false.
		isForeground = SysUtil.isAppOnForeground(BaseActivity.this);
	}

}
