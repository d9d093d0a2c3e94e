/*
 * Stand-in for the SlidingMenu library's SlidingMenu view: a FrameLayout holding the content and
 * the left (behind) and right (secondary) menus; only an open menu is VISIBLE, over the content.
 * Looks (shadow, fade, touch mode) are only stored; nothing slides.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_NONE = 2;

	private View mContent;
	private View mMenu;
	private View mSecondaryMenu;
	private int mBehindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	private int mBehindOffset;
	private int mMode;
	private int mShadowDrawable;
	private int mSecondaryShadowDrawable;
	private int mShadowWidth;
	private float mFadeDegree;
	private int mTouchModeAbove;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Puts the content view below the menus. */
	public void setContent(View view) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = view;
		addView(view, 0);
	}

	/** Sets the left menu. */
	public void setMenu(View view) {
		mMenu = replaceMenu(mMenu, view, Gravity.LEFT);
	}

	public void setMenu(int res) {
		setMenu(LayoutInflater.from(getContext()).inflate(res, this, false));
	}

	/** Sets the right menu. */
	public void setSecondaryMenu(View view) {
		mSecondaryMenu = replaceMenu(mSecondaryMenu, view, Gravity.RIGHT);
	}

	public void setSecondaryMenu(int res) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(res, this, false));
	}

	private View replaceMenu(View old, View view, int gravity) {
		if (old != null) {
			removeView(old);
		}
		view.setVisibility(View.GONE);
		// Menus lie over the content in the same frame, while the library slides the content
		// aside.
		addView(view, new FrameLayout.LayoutParams(mBehindWidth, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
		applyWidth(view);
		return view;
	}

	/** Width of both menus. */
	public void setBehindWidth(int width) {
		mBehindWidth = width;
		applyWidth(mMenu);
		applyWidth(mSecondaryMenu);
	}

	/** Space the menus leave uncovered (used while no width is set). */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		applyWidth(mMenu);
		applyWidth(mSecondaryMenu);
	}

	private void applyWidth(View menu) {
		if (menu == null) {
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) menu.getLayoutParams();
		lp.width = mBehindWidth;
		boolean fill = mBehindWidth == ViewGroup.LayoutParams.MATCH_PARENT;
		lp.leftMargin = fill && menu == mSecondaryMenu ? mBehindOffset : 0;
		lp.rightMargin = fill && menu == mMenu ? mBehindOffset : 0;
		menu.setLayoutParams(lp);
	}

	public void showMenu() {
		show(mMenu);
	}

	public void showSecondaryMenu() {
		show(mSecondaryMenu);
	}

	public void showContent() {
		show(null);
	}

	/** Closes an open menu; there is no animation. */
	public void showContent(boolean animate) {
		show(null);
	}

	private void show(View menu) {
		if (mMenu != null) {
			mMenu.setVisibility(menu == mMenu ? View.VISIBLE : View.GONE);
		}
		if (mSecondaryMenu != null) {
			mSecondaryMenu.setVisibility(menu == mSecondaryMenu ? View.VISIBLE : View.GONE);
		}
	}

	/** Closes an open menu, or else opens the left one. */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** True when either menu is open. */
	public boolean isMenuShowing() {
		return isShown(mMenu) || isShown(mSecondaryMenu);
	}

	public boolean isSecondaryMenuShowing() {
		return isShown(mSecondaryMenu);
	}

	private static boolean isShown(View menu) {
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadowDrawable = resId;
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}
}
