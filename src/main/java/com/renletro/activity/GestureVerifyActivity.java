/*
 * Checks a drawn gesture against the code stored for the current user and reports the outcome
 * through the result code. GestureContentView is built with verify mode on and the stored code,
 * then calls checkedSuccess or checkedFail; onGestureCodeInput is left empty. The GESTURE_ACTION
 * extra decides what success means: 1002 clears the stored code. 1005 is lock-screen mode, which
 * shows the avatar and manager links, hides back, blocks the back key, and keeps
 * application.isLocked true until the screen finishes. On success, the result code equals the
 * action passed in.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lib.uil.ToastUtils;
import com.lib.uil.UILUtils;
import com.renletro.R;
import com.renletro.myviews.RoundImageView;
import com.renletro.utils.CacheUtil;
import com.renletro.widget.GestureContentView;
import com.renletro.widget.GestureDrawline;

// 手势验证 页面
public class GestureVerifyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the action int; when absent it reads 0, and a success then returns
     * result code 0.
     */
    public static final String GESTURE_ACTION = "GESTURE_ACTION";
    /**
     * 关闭手势密码
     */
    public static final int GESTURE_CLOSE = 1002;
    /**
     * 锁屏之后，请求手势解锁
     */
    public static final int GESTURE_LOCK = 1005;
    /**
     * Read once in ObtainExtraData, which must run before setUpViews because this value goes into
     * the GestureContentView constructor.
     */
    private String mGestureCode;
    private TextView mTextTip;
    private FrameLayout mGestureContainer;
    private GestureContentView mGestureContentView;

    private int mParamIntentCode;

    private boolean mGesturePath;
    private TextView mTextForget;
    private TextView mTextOther;
    private RoundImageView mImgUser;
    private String userName;
    private int gestureAction;

    private long mExitTime = 0;
    /**
     * Stays 0 unless verification succeeds, so leaving another way returns result code 0.
     */
    private int gestureResult = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_gesture_verify);
        super.onCreate(savedInstanceState);
        // Order matters: extras load the code and line flag that setUpViews needs, and setUpViews
        // finds mImgUser before updateView uses it.
        ObtainExtraData();
        setUpViews();
        setUpListeners();
        updateView();

    }

    private void ObtainExtraData() {
        userName = application.getCurrentUser().getUsername();
        mGestureCode = CacheUtil.getGestureCode(this, userName);
        // Uses the per-user flag from the settings toggle, not an intent extra, to decide whether
        // the line is drawn.
        mGesturePath = CacheUtil.getGesturePath(this, userName);
        gestureAction = getIntent().getIntExtra(GESTURE_ACTION, 0);
    }

    public void updateView() {
        if (gestureAction == GESTURE_LOCK) {
            // Set while the lock screen is up and cleared on success and in finish().
            application.isLocked = true;
            // With the back arrow hidden and the back key consumed in onKeyDown, the lock screen
            // is left by verifying or through the two links.
            findViewById(R.id.img_back).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_gesture_manager).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_title)).setText(R.string.app_name);
            mImgUser.setVisibility(View.VISIBLE);
            UILUtils.displayImage(application.getCurrentUser().getHeader(), mImgUser);
        }
    }

    private void setUpViews() {

        mTextTip = (TextView) findViewById(R.id.text_tip);
        mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        //忘记手势密码
        mTextForget = (TextView) findViewById(R.id.tv_manager_gesture);
        //使用其他账户登录
        mTextOther = (TextView) findViewById(R.id.tv_other_account);
        //用户头像
        mImgUser = (RoundImageView) findViewById(R.id.img_user);

        // 初始化一个显示各种相的view
        mGestureContentView = new GestureContentView(this, true, mGestureCode,
            new GestureDrawline.GestureCallBack() {

                @Override
                public void onGestureCodeInput(String inputCode) {

                }

                @Override
                public void checkedSuccess() {
                    mGestureContentView.clearDrawlineState(0L);
                    ToastUtils.showToast(GestureVerifyActivity.this,
                        purseString(R.string.vertify_gesture_pwd_succeed));
                    // The result echoes the caller's action. For example, launched with 1003 from
                    // GesturePasswordActivity, a success returns 1003 and the caller opens the
                    // editor. An empty stored code, as set for 1002 below, makes
                    // GesturePasswordActivity show the lock as off.
                    gestureResult = gestureAction;
                    if (gestureResult == GESTURE_CLOSE) {// 关闭手势密码
                        // 清空手势画线密码, 重设或者开启手势密码在设置里面
                        CacheUtil.putGestureCode(GestureVerifyActivity.this, userName, "");
                    } else if (gestureResult == GestureVerifyActivity.GESTURE_LOCK) {
                        application.isLocked=false;
                    }

                    finish();
                }

                @Override
                public void checkedFail() {
                    // Passes 1300L rather than the 0L used on success while the tip is shown in
                    // red and shaken.
                    mGestureContentView.clearDrawlineState(1300L);
                    mTextTip.setVisibility(View.VISIBLE);
                    mTextTip.setText(purseString(R.string.vertify_gesture_pwd_failed));
                    // The tip is made visible only after a failure.
                    mTextTip.setTextColor(resources.getColor(R.color.maincolor_red));
                    // 左右移动动画
                    Animation shakeAnimation = AnimationUtils.loadAnimation(GestureVerifyActivity.this,
                        R.anim.shake);
                    mTextTip.startAnimation(shakeAnimation);
                }
            });
        // 设置手势解锁显示到哪个布局里面
        mGestureContentView.setParentView(mGestureContainer);
        // 设置是否显示路线
        mGestureContentView.setDrawLine(mGesturePath);
    }

    private void setUpListeners() {
        mTextForget.setOnClickListener(this);
        mTextOther.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.tv_manager_gesture:
            // Opens the settings screen without finishing this one, so the lock screen stays
            // beneath it.
            goToGesturePasswordPager();
            break;
        case R.id.tv_other_account:
            goToGestureLoginPager();
            break;
        default:
            break;
        }

    }

    public void goToGestureLoginPager() {
        // a login ends the lock screen with the other login screens
        application.addLogin(this);
        Intent intent = new Intent(GestureVerifyActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    public void goToGesturePasswordPager() {
        Intent intent = new Intent(GestureVerifyActivity.this, GesturePasswordActivity.class);
        startActivity(intent);
    }

    @Override
    protected String getTopBarTitle() {
        return purseString(R.string.vertify_gesture_pwd);
    }

    @Override
    public void finish() {
        // Covers every way out, including success and links that end the screen, so the lock flag
        // never stays set after this activity closes.
        if (gestureAction == GESTURE_LOCK) {
            application.isLocked = false;
        }
        setResult(gestureResult);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 锁屏验证时屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && gestureAction == GESTURE_LOCK) {
            // Returning true consumes the key, so back does nothing only in lock mode; other modes
            // fall through to the default handling.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
