/*
 * Adds a new device or edits an existing one, depending on the intent's tag extra. The add value
 * carries the device's mac, while tag 0 carries a deviceid whose details are fetched. Setup reads
 * the intent, wires the views, then requests the user's houses from user.php. Once the houses
 * arrive, both spinners are filled and, when editing, device.php's info reply preselects name,
 * mode, type and house. Submitting validates the form and posts an add or edit request to
 * device.php. One second later it either opens the control screen or finishes with a result saying
 * whether the type changed.
 */
package com.renletro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.lib.json.JSONUtils;
import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.adapter.MySpinnerAdapter;
import com.renletro.bean.HouseDevices;
import com.renletro.myviews.MySpinner;
import com.renletro.utils.PostUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** 编辑设备 */
public class DeviceEditActivity extends BaseUserActivity {
    /**
     * Set only for the add tag; shown in tvId and sent with the add request.
     */
    private String mac;
    private int tag;
    /**
     * Used only when editing; a missing extra leaves it 0.
     */
    private int deviceid;
    private TextView tvId;
    private EditText mEditName;
    private EditText mEditMode;
    private MySpinner mSpType;
    private MySpinner mSpAttribution;
    /**
     * Spinner positions, with -1 meaning nothing chosen; editDevice reads both again from the
     * spinners before validating.
     */
    private int selectedType = -1, selectedAttr = -1;
    /**
     * The device type loaded from the server when editing, compared with the submitted type to
     * choose the result code; stays -1 when adding.
     */
    private int originalType = -1;

    /**
     * houseList and houseidList are filled in the same order from the same reply, so a house id's
     * index in houseidList is its position in the attribution spinner and in houseList.
     */
    private ArrayList<HouseDevices> houseList = new ArrayList<HouseDevices>();
    private ArrayList<Integer> houseidList = new ArrayList<Integer>();

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_edit);
        super.onCreate(savedInstanceState);
        // initData must come first, since initView reads mac and tag.
        initData();
        initView();
        initHouseList();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // On first focus, before data has loaded, shows the non-touchable waiting indicator that
        // the house and device callbacks later hide.
        if (hasFocus && isFirst && !loadedBeforeFocus)
            showWaiting();
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 初始化视图组件
     */
    private void initView() {
        tvId = (TextView) findViewById(R.id.tv_id);
        mEditName = (EditText) findViewById(R.id.edit_name);
        mEditMode = (EditText) findViewById(R.id.edit_mode);
        mSpType = (MySpinner) findViewById(R.id.spinner_type);
        mSpAttribution = (MySpinner) findViewById(R.id.spinner_attribution);
        Button btnOk = (Button) findViewById(R.id.btn_ok);
        tvId.setText(mac);
        // Only the add-mode tag relabels the button; otherwise the layout's text stays.
        if (tag == 16776977) {
            // 添加设备
            btnOk.setText(purseString(R.string.add));
        }
        btnOk.setOnClickListener(this);
    }

    /**
     * 获取intent传递过来的数据
     */
    private void initData() {
        Intent intent = getIntent();
        tag = intent.getIntExtra("tag", 0);
        // In add mode only mac is read and deviceid stays 0; any other tag reads deviceid instead.
        if (tag == 16776977) {
            mac = intent.getStringExtra("mac");
        } else {
            deviceid = intent.getIntExtra("deviceid", 0);
        }
    }

    /**
     * 初始化所有房子的集合
     */
    private void initHouseList() {
        RequestParams params = new RequestParams();
        params.put("action", "housedevices");
        params.put("userid", application.getCurrentUser().getUserid());
        PostUtils.post(DeviceEditActivity.this, "user.php", params,
                new PostUtils.OnReceiceListener() {

                    private String logTag = "DeviceEditActivity:initHouseList():";

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(String msg) {
                        try {
                            String message = new JSONObject(msg).optString(
                                    "message", "");
                            Type type = new TypeToken<ArrayList<HouseDevices>>() {
                            }.getType();
                            ArrayList<HouseDevices> list = (ArrayList<HouseDevices>) JSONUtils
                                    .parseJSONArray(message, type);
                            houseList.clear();
                            houseList.addAll(list);
                            for (HouseDevices houseDevices : list) {
                                houseidList.add(houseDevices.getHouseid());
                            }
                            // The spinners must be built before initDevice runs, because its reply
                            // selects positions in them.
                            initSpinner();
                            // Only tag 0 loads an existing device, and initDevice hides the
                            // indicator itself; any other tag, including the add value, just hides
                            // it here.
                            if (tag == 0) {
                                // 编辑设备
                                initDevice();
                            } else {
                                // 添加设备
                                hideWaiting();
                            }
                        } catch (JSONException e) {
                            // On a malformed reply the indicator is hidden and the form is left
                            // without houses.
                            hideWaiting();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(String msg) {
                        hideWaiting();
                        Log.e(logTag + "onError()", msg);
                    }

                    @Override
                    public void onFailure(String response) {
                        hideWaiting();
                        Log.e(logTag + "onFailure()", response);
                    }
                });

    }

    /**
     * 获取设备信息并显示到视图上
     */
    private void initDevice() {
        RequestParams params = new RequestParams();
        params.put("action", "info");
        params.put("deviceid", deviceid);
        PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {
            private String logTag = "DeviceEditActivity:initDevice():";

            @Override
            public void onSuccess(String msg) {
                try {
                    // The message is itself a JSON object sent as a string, so it is parsed a
                    // second time.
                    String message = new JSONObject(msg).optString("message");
                    JSONObject js = new JSONObject(message);
                    String mac = js.optString("mac");
                    String name = js.optString("name");
                    String mode = js.optString("mode");
                    // optInt gives 0 for a missing type, which also selects spinner position 0.
                    int type = js.optInt("type");
                    int houseid = js.optInt("houseid");
                    originalType = type;
                    tvId.setText(mac);
                    mEditName.setText(name);
                    mEditMode.setText(mode);
                    // The type number is used directly as the type spinner position, so
                    // device_type entries line up with type values by index.
                    mSpType.setSelection(type);
                    // indexOf maps the house id to its spinner position; an id not in the list
                    // gives -1.
                    selectedAttr = houseidList.indexOf(houseid);
                    mSpAttribution.setSelection(selectedAttr);
                    hideWaiting();
                } catch (JSONException e) {
                    hideWaiting();
                    // Any failure to load the device closes the screen.
                    finish();
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String msg) {
                hideWaiting();
                finish();
                Log.e(logTag + "onError()", msg);
            }

            @Override
            public void onFailure(String response) {
                hideWaiting();
                finish();
                Log.e(logTag + "onFailure()", response);
            }
        });
    }

    /**
     * 初始化spinner
     */
    private void initSpinner() {
        String[] deviceTypes = resources.getStringArray(R.array.device_type);
        mSpType.setAdapter(new MySpinnerAdapter(DeviceEditActivity.this,
                R.layout.item_spinner_device, deviceTypes));
        // These listeners keep selectedType and selectedAttr current, although editDevice still
        // reads the positions again itself.
        mSpType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                selectedType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // House names are listed in houseList order, matching houseidList and the houseid lookup
        // in editDevice.
        String[] houseNames = new String[houseList.size()];
        for (int i = 0; i < houseNames.length; i++) {
            houseNames[i] = houseList.get(i).getName();
        }
        mSpAttribution.setAdapter(new MySpinnerAdapter(DeviceEditActivity.this,
                R.layout.item_spinner_device, houseNames));
        mSpAttribution
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        selectedAttr = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_ok:
                editDevice();
                break;

            default:
                break;
        }
    }

    /**
     * 添加或编辑设备
     */
    private void editDevice() {
        String deviceName = mEditName.getText().toString().trim();
        String deviceMode = mEditMode.getText().toString().trim();
        // Positions are read fresh here, so validation reflects the spinners' current state; -1
        // means no selection.
        selectedType = mSpType.getSelectedItemPosition();
        selectedAttr = mSpAttribution.getSelectedItemPosition();
        // Checks run in the order name, type, house, and only the first failure is shown; mode may
        // be empty.
        if (deviceName.equals("")) {
            ToastUtils.showToast(DeviceEditActivity.this,
                    purseString(R.string.input_device_name));
        } else if (selectedType == -1) {
            ToastUtils.showToast(DeviceEditActivity.this,
                    purseString(R.string.select_device_model));
        } else if (selectedAttr == -1) {
            ToastUtils.showToast(DeviceEditActivity.this,
                    purseString(R.string.select_device_attribution));
        } else {
            RequestParams params = new RequestParams();
            // Add requests identify the device by mac and edits by deviceid; the remaining fields
            // are common to both.
            if (tag == 16776977) {
                params.put("action", "add");
                params.put("mac", mac);
            } else {
                params.put("action", "edit");
                params.put("deviceid", deviceid);
            }
            params.put("type", selectedType);
            params.put("name", deviceName);
            params.put("mode", deviceMode);
            params.put("userid", application.getCurrentUser().getUserid());
            // The house position indexes houseList, which shares its order with the spinner's
            // names.
            params.put("houseid", houseList.get(selectedAttr).getHouseid());
            PostUtils.post(DeviceEditActivity.this, "device.php", params,
                    new PostUtils.OnReceiceListener() {
                        private String logTag = "DeviceEditActivity:editDevice():";

                        @Override
                        public void onSuccess(String msg) {
                            ToastUtils
                                    .showToast(
                                            DeviceEditActivity.this,
                                            purseString(tag == 16776977 ? R.string.save_success
                                                    : R.string.edit_success));
                            // Navigation runs one second after the toast, posted through tvId's
                            // handler.
                            tvId.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (tag == 16776977) {
                                        // Adding opens the control screen with the chosen type
                                        // position as devicetype and leaves this screen open.
                                        Intent intent = new Intent(
                                                DeviceEditActivity.this,
                                                CtrlActivity.class);
                                        intent.putExtra("devicetype",
                                                selectedType);
                                        startActivity(intent);
                                    } else {
                                        // RESULT_OK means the type is unchanged; RESULT_FIRST_USER
                                        // tells the caller the type differs from the loaded one,
                                        // for example loaded 1 and submitted 2.
                                        setResult(originalType == selectedType ? Activity.RESULT_OK
                                                : Activity.RESULT_FIRST_USER);
                                        finish();
                                    }

                                }
                            }, 1000);
                        }

                        @Override
                        public void onError(String msg) {
                            // In add mode, any error is reported as a duplicate device name.
                            if (tag == 16776977) {
                                ToastUtils
                                        .showToast(
                                                DeviceEditActivity.this,
                                                purseString(R.string.same_device_name));
                            } else {
                                ToastUtils
                                        .showToast(
                                                DeviceEditActivity.this,
                                                purseString(R.string.edit_failed));
                            }

                            Log.e(logTag + "onError()", msg);
                        }

                        @Override
                        public void onFailure(String response) {
                            // A transport failure only logs; no toast is shown and the form stays
                            // as it was.
                            Log.e(logTag + "onFailure()", response);
                        }
                    });
        }
    }

    @Override
    protected String getTopBarTitle() {
        return purseString(R.string.text_activity_device_title);
    }

}
