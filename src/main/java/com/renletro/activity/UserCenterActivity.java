/*
 * Shows the signed-in user's name, phone, email and avatar, loaded with an "info" post to
 * user.php, and links to the account, phone, mail and gesture password screens. Tapping the avatar
 * offers camera or gallery; the picked image goes through the system crop to a 180-pixel square
 * file, is uploaded with "changeheader", and the profile is reloaded. The field header carries the
 * temporary file name through this chain of activity results and is kept in the saved state.
 * isUpLoading stops the profile request from hiding the waiting indicator while an upload runs,
 * and dataChanged makes leaving the screen return RESULT_OK.
 */
package com.renletro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lib.json.JSONUtils;
import com.lib.uil.ToastUtils;
import com.lib.uil.UILUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.bean.ShushibaoUser;
import com.renletro.dialogFragment.PopMenuFragment;
import com.renletro.myviews.RoundImageView;
import com.renletro.utils.PostUtils;
import com.renletro.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseUserActivity
{
    /**
     * Cropped avatars are written here and uploaded from here.
     */
    private final String dirPath = Environment.getExternalStorageDirectory()
            .getPath() + "/Shushibao/header/";

    /**
     * Full-size camera pictures are written here before cropping.
     */
    private final String photoPath = Environment.getExternalStorageDirectory()
            .getPath() + "/Shushibao/photos/";

    /**
     * Width and height, in pixels, of the cropped avatar.
     */
    private final int cropSize = 180;

    /**
     * A file name, not a path, shared by the camera, gallery, crop and upload steps, which each
     * join it to photoPath or dirPath.
     */
    private String header;

    private RoundImageView mImgUser;

    private TextView mTvNickName, mTvTel, mTvMail;

    private PopMenuFragment mPicMenuFragment;

    private File sdcardTempFile;

    private final int REQUEST_CAMERA = 100,

    REQUEST_EDIT = 101,

    REQUEST_GALLERY = 102;

    /**
     * isUpLoading is set while an avatar upload runs; dataChanged is set after a successful
     * upload.
     */
    private boolean isUpLoading, dataChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before super.onCreate, and initView runs before setOnListener, which
        // uses mImgUser.
        setContentView(R.layout.activity_user_center);
        super.onCreate(savedInstanceState);
        initView();
        setOnListener();
        // The folders are created before any picture can be taken or cropped into them.
        initPath();
        initUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Android can recreate this activity while the camera or crop screen is in front, and
        // onActivityResult needs this name to find the files.
        outState.putString("header", header);
    }

    @Override
    protected void restoreData(Bundle savedInstanceState)
    {
        super.restoreData(savedInstanceState);
        // Reads back the name saved in onSaveInstanceState.
        header = savedInstanceState.getString("header");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // On the first focus gain, the waiting indicator is shown if the profile has not arrived
        // yet.
        if (hasFocus && isFirst && !loadedBeforeFocus)
        {
            showWaitingTouchable();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void setOnListener()
    {
        mImgUser.setOnClickListener(this);
        findViewById(R.id.layout_manage_account).setOnClickListener(this);
        findViewById(R.id.layout_bind_phone).setOnClickListener(this);
        findViewById(R.id.layout_bind_mail).setOnClickListener(this);
        findViewById(R.id.layout_gesture_pwd).setOnClickListener(this);
    }

    private void initView()
    {
        mImgUser = (RoundImageView) findViewById(R.id.img_user);
        mTvNickName = (TextView) findViewById(R.id.tv_nickname_result);
        mTvTel = (TextView) findViewById(R.id.tv_tel_result);
        mTvMail = (TextView) findViewById(R.id.tv_mail_result);
    }

    private void initPath()
    {
        File dir = new File(dirPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        dir = new File(photoPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
    }

    private void initUserInfo()
    {
        RequestParams params = new RequestParams();
        params.put("action", "info");
        params.put("userid", application.getCurrentUser().getUserid());

        PostUtils.post(this, "user.php", params,
                new PostUtils.OnReceiceListener()
                {
                    private String logTag = "UserCenterActivity:initUserInfo():";

                    @Override
                    public void onSuccess(String msg)
                    {
                        try
                        {
                            JSONObject result = new JSONObject(msg);
                            String message = result.optString("message", "");
                            // A null user leaves the fields as they were.
                            ShushibaoUser user = JSONUtils.parseJSON(message,
                                    ShushibaoUser.class);
                            if (user != null)
                            {
                                application.setUser(user, true);
                                String username = user.getUsername();
                                // This local holds the avatar value from the server and shadows
                                // the header field, which keeps the temporary file name.
                                String header = user.getHeader();
                                String mobile = user.getMobile();
                                String email = user.getEmail();
                                mTvNickName.setText(username == null ? ""
                                        : username);
                                mTvTel.setText(mobile == null ? "" : mobile);
                                mTvMail.setText(email == null ? "" : email);
                                if (header != null)
                                {
                                    UILUtils.displayImage(header, mImgUser);
                                }
                            }
                            // While an upload runs the indicator stays up; the upload's success
                            // handler clears the flag and starts this request again, and that
                            // later response hides it.
                            if (!isUpLoading)
                            {
                                hideWaiting();
                            }
                        } catch (JSONException e)
                        {
                            if (!isUpLoading)
                            {
                                hideWaiting();
                            }
                        }
                    }

                    @Override
                    public void onError(String msg)
                    {
                        if (!isUpLoading)
                        {
                            hideWaiting();
                        }
                        Log.e(logTag + "onError()", msg);
                    }

                    @Override
                    public void onFailure(String response)
                    {
                        if (!isUpLoading)
                        {
                            hideWaiting();
                        }
                        Log.e(logTag + "onFailure()", response);
                    }
                });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.img_back:
                // Setting RESULT_OK only after an avatar change tells the caller to refresh.
                if (dataChanged)
                {
                    initResult();
                }
                finish();
                break;
            case R.id.layout_bind_mail:
                startActivity(new Intent(this, MailActivity.class));
                break;
            case R.id.layout_gesture_pwd:
                startActivity(new Intent(this, GesturePasswordActivity.class));
                break;
            case R.id.img_user:
                editPic();
                break;
            case R.id.layout_bind_phone:
                Intent intent = new Intent(this, PhoneActivity.class);
                intent.putExtra("tag", 16776963);
                startActivity(intent);
                break;
            case R.id.layout_manage_account:
                startActivity(new Intent(this, ChangePswActivity.class));
                break;

            default:
                break;
        }
    }

    private void editPic()
    {
        // A new menu is built only when none is open, so another tap on the avatar while the menu
        // shows does nothing.
        if (mPicMenuFragment == null || !mPicMenuFragment.isMenuOpened())
        {
            mPicMenuFragment = new PopMenuFragment();
            mPicMenuFragment.addMenuItem(1,
                    purseString(R.string.text_ctrl_activity_menu_take_photos),
                    true);
            mPicMenuFragment
                    .addMenuItem(
                            2,
                            purseString(R.string.text_ctrl_activity_menu_choose_from_gallery),
                            true);
            mPicMenuFragment
                    .setOnMenuItemClickListener(new PopMenuFragment.OnMenuItemClickListener()
                    {

                        @Override
                        public void onItemClick(int itemId)
                        {
                            switch (itemId)
                            {
                                case 1:
                                    fromCamera();
                                    break;
                                case 2:
                                    fromGallery();
                                    break;

                                default:
                                    break;
                            }
                            // The menu closes after any item, including ids it has no action for.
                            mPicMenuFragment.closeMenu();
                        }
                    });

            mPicMenuFragment.showMenu(getSupportFragmentManager(), mImgUser);
        }
    }

    private void fromGallery()
    {
        if (StorageUtils.checkStorageState(this))
        {
            // The number in the name is the calling thread's running time in milliseconds from
            // SystemClock.currentThreadTimeMillis.
            header = "tmp_pic_"
                    + SystemClock.currentThreadTimeMillis()
                    + ".jpg";
            sdcardTempFile = new File(dirPath, header);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            // The picked image's Uri is returned in the result intent and cropped in
            // onActivityResult.
            intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    }

    private void fromCamera()
    {
        if (StorageUtils.checkStorageState(this))
        {
            header = "tmp_pic_"
                    + SystemClock.currentThreadTimeMillis()
                    + ".jpg";
            sdcardTempFile = new File(photoPath, header);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full picture to photoPath/header, e.g.
            // photos/tmp_pic_1234.jpg, and onActivityResult rebuilds that path from header.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(sdcardTempFile));
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    private void cropImageUri(Uri uri)
    {
        Intent intent = new Intent();
        intent.setAction("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Requests a 1:1 crop scaled to cropSize in both directions.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", cropSize);
        intent.putExtra("outputY", cropSize);
        // With return-data false the crop is written to the file below, e.g.
        // header/tmp_pic_1234.jpg, rather than returned in the intent; REQUEST_EDIT then uploads
        // that file.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(dirPath, header)));
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void upLoad()
    {
        if (header != null)
        {
            // On the first run the waiting indicator is not shown here.
            if (!isFirst)
            {
                showWaitingTouchable();
            }
            isUpLoading = true;
            int userid = application.getCurrentUser().getUserid();
            File file = new File(dirPath, header);

            RequestParams params = new RequestParams();
            params.put("action", "changeheader");
            params.put("userid", userid);

            try
            {
                // If the cropped file is missing this put throws, and the upload stops with a
                // message.
                params.put("file", file);
            } catch (FileNotFoundException e)
            {
                hideWaiting();
                ToastUtils.showToast(this,
                        purseString(R.string.file_not_found));
                return;
            }

            PostUtils.post(this, "user.php", params,
                    new PostUtils.OnReceiceListener()
                    {
                        private String logTag = "UserCenterActivity:upLoad():";

                        @Override
                        public void onSuccess(String msg)
                        {
                            // Success does not hide the waiting indicator; the profile reload it
                            // starts does.
                            dataChanged = true;
                            isUpLoading = false;
                            ToastUtils.showToast(
                                    UserCenterActivity.this,
                                    purseString(R.string.change_header_success));
                            initUserInfo();
                        }

                        @Override
                        public void onError(String msg)
                        {
                            hideWaiting();
                            isUpLoading = false;
                            ToastUtils.showToast(
                                    UserCenterActivity.this,
                                    purseString(R.string.change_header_failed));
                            Log.e(logTag + "onError()", msg);
                        }

                        @Override
                        public void onFailure(String response)
                        {
                            // A failure hides the indicator without a message, unlike onError.
                            hideWaiting();
                            isUpLoading = false;
                            Log.e(logTag + "onFailure()", response);
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Results other than RESULT_OK, such as a cancelled camera or crop, end the chain with
        // nothing uploaded.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // Each step starts the next: the camera and gallery lead to the crop, and the crop
                // leads to the upload.
                case REQUEST_CAMERA:
                    cropImageUri(Uri.fromFile(new File(photoPath, header)));
                    break;
                case REQUEST_EDIT:
                    upLoad();
                    break;
                case REQUEST_GALLERY:
                    Uri selectedImage = intent.getData();
                    cropImageUri(selectedImage);
                    break;

                default:
                    break;
            }
        }
    }

    private void initResult()
    {
        setResult(RESULT_OK);
    }

    @Override
    protected String getTopBarTitle()
    {
        return purseString(R.string.text_activity_user_center_title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // An open avatar menu is closed and the method returns without calling
            // super.onKeyDown.
            if (mPicMenuFragment != null && mPicMenuFragment.isMenuOpened())
            {
                mPicMenuFragment.closeMenu();
                return false;
            }else if(dataChanged)
            {
                // After an avatar change, back returns RESULT_OK and consumes the key; otherwise
                // the base class handles it.
                initResult();
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
