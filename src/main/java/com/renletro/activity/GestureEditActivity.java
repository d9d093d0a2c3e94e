/*
 * Lets the signed-in user set a gesture pattern by drawing it twice. The first valid drawing is
 * kept and shown on the lock indicator, and the second must match it exactly. All input arrives
 * through the GestureContentView callback, and only onGestureCodeInput does work here. On a match,
 * the code is stored through CacheUtil under the user name and gestureResult becomes 1005. The
 * overridden finish() then returns that value as the result code to the caller. Drawings shorter
 * than 4 characters are rejected and do not change the first/second state.
 */
package com.renletro.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renletro.R;
import com.renletro.utils.CacheUtil;
import com.renletro.widget.GestureContentView;
import com.renletro.widget.GestureDrawline;
import com.renletro.widget.LockIndicator;

/**
 * 手势密码设置页面，需绘制两次且一致
 */
public class GestureEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for a boolean that chooses whether the drawn line is shown; it defaults to
     * true when the caller omits it.
     */
    public static final String GESTURE_PATH = "GESTURE_PATH";
    /**
     * Result code sent back through finish() once the pattern is saved; GesturePasswordActivity
     * declares the same value and refreshes its toggles when it sees it.
     */
    public static final int GESTURE_ACTION_COMPLETE = 1005;
    private TextView mTextTip;
    private FrameLayout mGestureContainer;
    private GestureContentView mGestureContentView;
    private LockIndicator mLockIndicator;
    private String mParamSetUpcode = null; // 设置的初始密码

    private String mParamPhoneNumber;
    private int mParamIntentCode;
    private boolean mGesturePath;

    /**
     * Stays true until the first valid drawing. After that it is false, so every later drawing is
     * compared with mFirstPassword, and no path in this class resets it.
     */
    private boolean mIsFirstInput = true; // 判断是否为第一次绘制
    private String mFirstPassword = null; // 保存第一次设置的密码
    private String mConfirmPassword = null; // 再次设置的圖案
    private String userName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate runs with this
        // layout already in place.
        setContentView(R.layout.activity_gesture_edit);
        super.onCreate(savedInstanceState);
        // The user name is the key under which CacheUtil stores the code, so each account keeps
        // its own pattern.
        userName = application.getCurrentUser().getUsername();
        setUpViews();

    }

    @Override
    protected String getTopBarTitle() {
        return purseString(R.string.setting_gesture_pwd);
    }

    private void setUpViews() {
        mLockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        mGesturePath = getIntent().getBooleanExtra(GESTURE_PATH, true);
        // 初始化一个显示各种相的view
        mGestureContentView = new GestureContentView(this, false, "",
            new GestureDrawline.GestureCallBack() {

                @Override
                public void onGestureCodeInput(String inputCode) {
                    // A rejected drawing returns before mIsFirstInput is touched, so a too-short
                    // first attempt still leaves the next valid drawing counted as the first.
                    if (!isInputPassValidate(inputCode)) {
                        mTextTip.setText(Html
                            .fromHtml("<font color='#c70c1e'>最少链接4个点, 请重新输入</font>"));
                        mGestureContentView.clearDrawlineState(0L);
                        return;
                    }
                    // 第一次绘制时保存密码，之后的绘制与之比较

                    if (mIsFirstInput) {
                        mFirstPassword = inputCode;
                        // The indicator keeps showing the first pattern as a reference while the
                        // user draws the confirmation.
                        updateCodeList(inputCode);
                        mGestureContentView.clearDrawlineState(0L);
                    } else {
                        // Compares the whole code string. For example, a first drawing of "0125"
                        // and a second of "0126" take the mismatch branch.
                        if (inputCode.equals(mFirstPassword)) {
                            Toast.makeText(GestureEditActivity.this, "设置成功",
                                Toast.LENGTH_SHORT).show();
                            mGestureContentView.clearDrawlineState(0L);
                            // 按用户名保存手势密码
                            CacheUtil.putGestureCode(GestureEditActivity.this, userName, inputCode);
                            // Because finish() passes gestureResult to setResult, this value is
                            // what the caller's onActivityResult receives.
                            gestureResult = GESTURE_ACTION_COMPLETE;
                            finish();
                        } else {
                            mTextTip.setText(Html
                                .fromHtml("<font color='#c70c1e'>与上一次绘制不一致，请重新绘制</font>"));
                            // 左右移动动画
                            Animation shakeAnimation = AnimationUtils.loadAnimation(
                                GestureEditActivity.this, R.anim.shake);
                            mTextTip.startAnimation(shakeAnimation);
                            // Unlike the other branches, this passes 1300L rather than 0L to
                            // clearDrawlineState while the tip shakes.
                            mGestureContentView.clearDrawlineState(1300L);
                        }
                    }
                    // Also runs after a mismatch, so a retry is compared with the same first
                    // password rather than starting over.
                    mIsFirstInput = false;
                }

                @Override
                public void checkedSuccess() {

                }

                @Override
                public void checkedFail() {

                }
            });
        // 设置手势解锁显示到哪个布局里面
        mGestureContentView.setParentView(mGestureContainer);
        // 设置是否画线
        mGestureContentView.setDrawLine(mGesturePath);
        // 重置圖案
        updateCodeList("");
    }

    /**
     * 更新indicator
     * 
     * @param inputCode
     */
    private void updateCodeList(String inputCode) {
        // 更新lockIndicator
        mLockIndicator.setPath(inputCode);
    }

    /**
     * Returns false for null, empty or under 4 characters. For example, "012" is rejected and
     * "0123" is accepted; it counts characters of the code string.
     */
    private boolean isInputPassValidate(String inputPassword) {
        if (TextUtils.isEmpty(inputPassword) || inputPassword.length() < 4) {
            return false;
        }
        return true;
    }

    /**
     * Remains 0 unless a matching pattern was saved, so leaving early returns result code 0, which
     * GesturePasswordActivity's switch ignores.
     */
    public int gestureResult=0;

    @Override
    public void finish() {
        setResult(gestureResult);
        super.finish();
    }
}
