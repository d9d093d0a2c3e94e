/*
 * Hosts the main control screen for a user's devices: it loads the account's houses and devices,
 * shows the devices of one type in a pager, and mirrors the selected device's readings, mode,
 * power, lock and wind speed. Startup is ordered: onCreate restores state, builds the views and
 * menus, then initData fetches houses, and initDeviceList and refreshDeviceList pick the devices
 * of the current deviceType and fill the pager. Every change the user makes is posted to the
 * server through PostUtils. Changes that alter the device's state re-read it through
 * getLatestDeviceInfo, which updates both the pager entry and the screen. The waiting dialog is
 * shared by all these flows, coordinated through isLoading, isUpLoading, isFirst and
 * loadedBeforeFocus. Side menus, a flip animation between the temperature and mode panels, photo
 * capture, cropping and upload, and push-message refreshes hang off the same state.
 */
package com.renletro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lib.json.JSONUtils;
import com.lib.uil.ScreenUtils;
import com.lib.uil.ToastUtils;
import com.lib.uil.UILUtils;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.ObjectAnimator;
import com.renletro.R;
import com.renletro.app.MyApp;
import com.renletro.bean.Curve;
import com.renletro.bean.Device;
import com.renletro.bean.HouseDevices;
import com.renletro.bean.ShushibaoUser;
import com.renletro.dialogFragment.MyDialogFragment;
import com.renletro.dialogFragment.PopMenuFragment;
import com.renletro.dialogFragment.WaitingDialog;
import com.renletro.fragment.HouseItemFragment;
import com.renletro.myviews.ArcMenu;
import com.renletro.myviews.MultiViewPager;
import com.renletro.myviews.RoundImageView;
import com.renletro.myviews.SeekArc;
import com.renletro.utils.CacheUtil;
import com.renletro.utils.JpushUtil;
import com.renletro.utils.NumUtils;
import com.renletro.utils.PostUtils;
import com.renletro.utils.StorageUtils;
import com.renletro.utils.SysUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the menu and mode views and as the checked listener for
 * the power and lock toggles; onClick and onCheckedChanged dispatch on the view id.
 */
public class CtrlActivity extends SlidingFragmentActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private final static String TAG = "CtrlActivity";
	/**
	 * Length in milliseconds of each half of the flip animation; the SeekArc handler also waits
	 * duration + 30 so the arc menu can close before the panel turns.
	 */
	private final int duration = 250;
	private MultiViewPager mPager;
	private RoundImageView mImgUser;
	private RadioGroup mGroupType;
	private SeekArc mSeekArc;
	private ArcMenu mArcMenu;
	private View mLayoutMode;
	private TextView mTvUser;
	private TextView mTvPM25;
	private TextView mTvTVOC;
	private TextView mTvTemp;
	private ToggleButton mTgSwitch;
	private ImageView mImgArrow;
	private TextView mTvDeviceName;
	private ImageView mImgWifiState;
	private ImageView mImgCurrentDevice;
	private TextView mTvTempInt;
	private TextView mTvTempDec;
	private TextView mTvModeResult;
	private TextView mTvHumidity;
	private TextView mTvMode;
	private ImageView mImgMode;
	private RadioGroup mGroupWind;

	private View mLayoutTemp;

	private MyApp application;
	private ArrayList<HouseDevices> houseList = new ArrayList<HouseDevices>();
	private ArrayList<Device> allDeviceList = new ArrayList<Device>();// 该户型下的所有设备
	private ArrayList<Device> deviceList = new ArrayList<Device>();// 该户型下当前类型的设备
	/**
	 * Holds the pager fragments by device position, so itemList.get(i) matches deviceList.get(i);
	 * it is cleared whenever the pager is rebuilt and refilled by getItem.
	 */
	private ArrayList<HouseItemFragment> itemList = new ArrayList<HouseItemFragment>();
	private Device currentDevice;
	private TextView mTvTacticsResult;
	private PopMenuFragment mPicMenuFragment;
	private ToggleButton mTgLock;
	private PopMenuFragment mExitMenuFragment;
	private WaitingDialog waitingDialog;
	/**
	 * Index into deviceList (the filtered list), not into allDeviceList, and also the pager page
	 * of the current device.
	 */
	private int currentDeviceIndex;
	private int currentHouseIndex;
	/**
	 * Set by the first back press and cleared 2000 ms later; a second press while it is set closes
	 * the app.
	 */
	private boolean exit;
	private boolean isUpLoading;// 正在上传图片
	private boolean isRefreshing;// 正在刷新设备信息
	/**
	 * Records which device a running getLatestDeviceInfo request is for, so a repeated call for
	 * the same index can be detected.
	 */
	private int refreshingIndex;// 正在刷新的设备位置
	private boolean isInitingPager;// 正在初始化pager
	private boolean isLoading;// 等待框显示状态
	private boolean loadedBeforeFocus;// a hide came before the first focus: the load has answered
	private PopMenuFragment mDelMenuFragment;
	private File sdcardTempFile;
	/**
	 * 0 or 1; selects which devices refreshDeviceList keeps, the SeekArc maximum, the temperature
	 * offset, the model ids sent by the mode buttons and whether wind speed controls show.
	 */
	private int deviceType;
	/**
	 * One file name shared by the camera, gallery, crop and upload steps; it is kept in the saved
	 * state so the chain can finish if the activity is recreated while another app is open.
	 */
	private String deviceImgName;
	/**
	 * Device to upload the picture for when currentDevice is null, for example right after a
	 * restore; upLoad refreshes it from currentDevice when one exists.
	 */
	private int deviceId;

	// arcmenu
	private boolean isBack;
	/**
	 * Indexed by (modelid - 1) % 5, so model ids 1 to 5 and 6 to 10 share the same five names; for
	 * example modelid 8 gives 7 % 5 = 2.
	 */
	private final static int[] mModeNameRes = {
			R.string.text_ctrl_activity_tv_manual,
			R.string.text_ctrl_activity_tv_energy_saving,
			R.string.text_ctrl_activity_tv_comfortable,
			R.string.text_ctrl_activity_tv_customize,
			R.string.text_ctrl_activity_tv_temp_ctrl };
	/**
	 * Parallel to mModeNameRes: the same index gives the icon for that mode.
	 */
	private int[] mModeResultRes = {
			R.drawable.mode_manual, R.drawable.mode_energy_saving,
			R.drawable.mode_comfortable, R.drawable.mode_customize,
			R.drawable.mode_temp_ctrl };

	/**
	 * Device id to select after the next list refresh, set by navigateTo; -1 means no request, and
	 * refreshDeviceList resets it to -1 once used.
	 */
	private int idForSearch = -1;
	/**
	 * Holds gallery picks' temp names and every cropped output; upLoad reads the file to send from
	 * here.
	 */
	private final String dirPath = Environment
			.getExternalStorageDirectory().getPath() + "/Shushibao/device/";
	/**
	 * Camera captures are written here, then cropped into dirPath under the same file name.
	 */
	private final String photoPath = Environment
			.getExternalStorageDirectory().getPath() + "/Shushibao/photos/";
	/**
	 * Width and height in pixels requested from the crop activity.
	 */
	private final int crop = 700;
	/**
	 * Request codes told apart in onActivityResult; REQUEST_DEVICE_EDIT is shared by adding,
	 * editing and tactics screens, all of which refresh the current device on return.
	 */
	private final int REQUEST_CAMERA = 100;
	private final int REQUEST_EDIT = 101;
	private final int REQUEST_GALLERY = 102;
	private final int REQUEST_WORKMODE = 103;
	private final int REQUEST_MAIN = 104;
	private final int REQUEST_USER = 105;
	private final int REQUEST_DEVICE_EDIT = 106;
	/**
	 * Lets the add-device prompt appear at most once per activity instance.
	 */
	private boolean noDeviceShown = true;

	private MessageReceiver mMessageReceiver;
	/**
	 * True between onResume and onPause; the code shown here only writes it.
	 */
	public static boolean isForeground;

	/**
	 * Order matters: restoreData runs before initSeekArc so the arc maximum follows the restored
	 * deviceType, and before setOnListener so checking the restored type button does not fire
	 * DeviceTypeListener; initData runs last, once the views it fills exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MyApp) getApplication();
		setContentView(R.layout.activity_ctrl);
		if (savedInstanceState != null) {
			restoreData(savedInstanceState);
		}
		initSlidingMenu();
		initView();
		initSeekArc();
		initArcMenu();
		setOnListener();
		initPath();
		setAlias();
		initData();
	}

	/**
	 * Reads back the keys written by onSaveInstanceState; a missing deviceId reads as 0. The saved
	 * user is put back only when the application has lost its own.
	 */
	private void restoreData(Bundle savedInstanceState) {
		deviceImgName = savedInstanceState.getString("imgPath");
		deviceId = savedInstanceState.getInt("deviceId", 0);
		currentHouseIndex = savedInstanceState.getInt("currentHouseIndex", 0);
		currentDeviceIndex = savedInstanceState.getInt("currentDeviceIndex", 0);
		deviceType = savedInstanceState.getInt("deviceType", 0);
		ShushibaoUser user = (ShushibaoUser) savedInstanceState
				.getSerializable("user");
		if (application.getCurrentUser() == null) {
			application.setUser(user, true);
		}
		// Looked up here because initView has not run yet; the type button is checked before any
		// listener is attached, so no reload is triggered.
		mGroupType = (RadioGroup) findViewById(R.id.group_type);
		switch (deviceType) {
		case 0:
			((RadioButton) mGroupType.findViewById(R.id.rb_air_cdtn))
					.setChecked(true);
			break;
		case 1:
			((RadioButton) mGroupType.findViewById(R.id.rb_floor_htg))
					.setChecked(true);
			break;
		}
	}

	/**
	 * Stores what restoreData needs to rebuild the screen; deviceId is written only when a device
	 * is selected.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("user", application.getCurrentUser());
		outState.putInt("currentHouseIndex", currentHouseIndex);
		outState.putInt("currentDeviceIndex", currentDeviceIndex);
		outState.putInt("deviceType", deviceType);
		if (currentDevice != null) {
			outState.putInt("deviceId", currentDevice.getDeviceid());
		}
		outState.putString("imgPath", deviceImgName);
	}

	/**
	 * Stays true until the window first gains focus; hideWaiting and upLoad read it to tell
	 * whether that first focus has happened.
	 */
	private boolean isFirst = true;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The first focus shows the waiting dialog that the initial data load will later hide,
		// unless that load has answered already.
		if (hasFocus && isFirst) {
			isFirst = false;
			if (!loadedBeforeFocus) {
				showWaiting();
			}
			initMenuWidth();
		}
	}

	/**
	 * Runs on every start; the receiver is registered once thanks to the guard in
	 * registerMessageReceiver, and the user's name and picture are fetched again each time.
	 */
	@Override
	protected void onStart() {
		registerMessageReceiver(); // used for receive msg
		initUserInfo();
		super.onStart();
	}

	/**
	 * Sets the flag before judgeBackAndForeground, which may send the user to the gesture lock
	 * screen.
	 */
	@Override
	protected void onResume() {
		isForeground = true;
		judgeBackAndForeground();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * the catch keeps onDestroy going to super in that case.
	 */
	@Override
	protected void onDestroy() {
		try {
			hideWaiting();
			if (mMessageReceiver != null) {
				unregisterReceiver(mMessageReceiver);
			}
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	/**
	 * Sizes the sliding menus from the screen width once the window has focus; integer division
	 * runs first, so a 1080-pixel screen gives 1080 / 4 * 3 = 810 and a 1081-pixel one also gives
	 * 810.
	 */
	private void initMenuWidth() {
		int screenWidth = ScreenUtils.getScreenWidth(this);
		getSlidingMenu().setBehindWidth(screenWidth / 4 * 3);
	}

	/**
	 * Requires a current user. On success it stores the returned user in the application and fills
	 * the side-menu name and picture; errors are only logged.
	 */
	private void initUserInfo() {
		RequestParams params = new RequestParams();
		params.put("action", "info");
		params.put("userid", application.getCurrentUser().getUserid());
		PostUtils.post(this, "user.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = TAG + ":initUserInfo():";

			@Override
			public void onSuccess(String msg) {
				try {
					JSONObject json = new JSONObject(msg);
					String message = json.optString("message", "");
					ShushibaoUser shushibaoUser = JSONUtils.parseJSON(message,
							ShushibaoUser.class);
					if (shushibaoUser != null) {
						application.setUser(shushibaoUser, true);
						String header = shushibaoUser.getHeader();
						String nickname = shushibaoUser.getNickname();
						// The name falls back in order: nickname, then username, then email when
						// regtype is 1 or mobile when regtype is 2; for any other regtype it stays
						// null and the label is set to empty.
						nickname = nickname != null ? nickname : shushibaoUser
								.getUsername();
						nickname = nickname == null ? shushibaoUser
								.getRegtype() == 1 ? shushibaoUser.getEmail()
								: shushibaoUser.getRegtype() == 2 ? shushibaoUser
										.getMobile() : nickname : nickname;
						mTvUser.setText(nickname != null ? nickname : "");
						if (header != null) {
							UILUtils.displayImage(header, mImgUser);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String msg) {
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				Log.e(logTag + "onFailure()", response);
			}
		});
	}

	/**
	 * Only looks up views; listeners are attached later in setOnListener.
	 */
	private void initView() {
		mLayoutTemp = findViewById(R.id.layout_temp);
		mLayoutMode = findViewById(R.id.layout_mode);
		mTvUser = (TextView) findViewById(R.id.tv_user);
		mTvPM25 = (TextView) findViewById(R.id.tv_pm);
		mTvTemp = (TextView) findViewById(R.id.tv_temp);
		mTvTVOC = (TextView) findViewById(R.id.tv_tvoc);
		mTvModeResult = (TextView) findViewById(R.id.tv_mode_result);
		mTvMode = (TextView) findViewById(R.id.tv_mode_selected);
		mTvHumidity = (TextView) findViewById(R.id.tv_humidity);
		mTvDeviceName = (TextView) findViewById(R.id.tv_device_name);
		mTvTempInt = (TextView) findViewById(R.id.tv_temp_int);
		mTvTempDec = (TextView) findViewById(R.id.tv_temp_decimal);
		mTvTacticsResult = (TextView) findViewById(R.id.tv_tactics_result);
		mTgSwitch = (ToggleButton) findViewById(R.id.toggle_switch);
		mTgLock = (ToggleButton) findViewById(R.id.toggle_lock);
		mImgArrow = (ImageView) findViewById(R.id.img_arrow);
		mImgMode = (ImageView) findViewById(R.id.img_mode_selected);
		mImgCurrentDevice = (ImageView) findViewById(R.id.bg_current_device);
		mImgWifiState = (ImageView) findViewById(R.id.img_wifi_state);
		mImgUser = (RoundImageView) findViewById(R.id.img_user);
		mGroupType = (RadioGroup) findViewById(R.id.group_type);
		mGroupWind = (RadioGroup) findViewById(R.id.group_wind_speed);
	}

	/**
	 * Wind speed controls only apply to deviceType 0, so they are hidden for type 1.
	 */
	private void setWindSpeedVisibility() {
		findViewById(R.id.layout_mode_ctrl).setVisibility(
				deviceType == 1 ? View.GONE : View.VISIBLE);
	}

	/**
	 * On the first call it finds the arc and attaches its listener; later calls, made from
	 * DeviceTypeListener, only change the maximum for the new type.
	 */
	private void initSeekArc() {
		if (mSeekArc != null) {
			setSeekArcMax();
		} else {
			mSeekArc = (SeekArc) findViewById(R.id.seekArc);

			mSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekArc seekArc) {
					// The upload runs only when the drag really changed the value; if the mode
					// panel is showing it is flipped back to the temperature panel, after closing
					// the arc menu first when it is open.
					if (seekArc.isProgressChanged()) {
						if (isBack && mArcMenu.isExpanded()) {
							mArcMenu.switchState();
							mArcMenu.postDelayed(new Runnable() {

								@Override
								public void run() {
									// isBack is checked again because the panel may have flipped
									// during the delay.
									if (isBack) {
										setModeVisible(true);
										flip();
									}
								}
							}, duration + 30);// 这里给小段时间把弧形菜单隐藏后再翻转，提高动画效果
						} else {
							if (isBack) {
								setModeVisible(true);
								flip();
							}
						}
						mTvMode.setText(mModeNameRes[0]);//在进行调温后的模型为手动调模式
						mImgMode.setImageResource(mModeResultRes[0]);
						uploadTemp(seekArc.getProgress());
					}
				}

				@Override
				public void onStartTrackingTouch(SeekArc seekArc) {
				}

				@Override
				public void onProgressChanged(SeekArc seekArc, int progress,
						boolean fromUser) {
					// Updates the digits live while dragging; nothing is sent until the touch
					// ends.
					showTemp(progress);
				}
			});
			setSeekArcMax();
		}
	}

	/**
	 * With two steps per degree, a maximum of 40 covers 20 degrees for type 0 and 60 covers 30
	 * degrees for type 1; any other type leaves the maximum unchanged.
	 */
	private void setSeekArcMax() {
		switch (deviceType) {
		case 0:
			mSeekArc.setMax(40);
			break;
		case 1:
			mSeekArc.setMax(60);
			break;
		}
	}

	/**
	 * Builds a new adapter on every call, so every page fragment is recreated from the current
	 * deviceList; callers clear itemList first so getItem can refill it.
	 */
	private void initPager() {
		if (mPager != null) {
			mPager.removeAllViews();
		} else {
			mPager = (MultiViewPager) findViewById(R.id.multiViewPager_house_select);
		}
		mAdapter = new DevicePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);

		// The adapter has one page per device: the current device's page is at its own index, as
		// in navigateTo.
		mPager.setCurrentItem(currentDeviceIndex, false);
	}

	/**
	 * Adds six curve items; the item's position becomes the curve choice in setCurve.
	 */
	private void initArcMenu() {
		int[] itemDrawables = new int[] { R.drawable.curve_learn,
				R.drawable.curve_old, R.drawable.curve_south,
				R.drawable.curve_north, R.drawable.curve_work,
				R.drawable.curve_rest };

		mArcMenu = (ArcMenu) findViewById(R.id.arcmenu_temp_ctrl);
		int itemCount = itemDrawables.length;
		for (int i = 0; i < itemCount; i++) {
			ImageView item = new ImageView(this);
			item.setImageResource(itemDrawables[i]);

			// Copied into a final local so each anonymous listener keeps its own position.
			final int position = i;
			mArcMenu.addItem(item, new ArcMenu.OnItemClickListener() {

				@Override
				public boolean onClick(View v) {

					return setCurve(position);
				}
			});

		}
		// When the menu closes because an item was chosen, the mode buttons come back and the
		// panel flips to the temperature side.
		mArcMenu.setOnShrinkListener(new ArcMenu.OnShrinkListener() {

			@Override
			public void onShrink(boolean isItemSelected) {
				if (isItemSelected) {
					setModeVisible(true);
					flip();
				}
			}
		});
		// Hides the mode buttons while the menu is open and shows them again when it closes.
		mArcMenu.setOnExpandListener(new ArcMenu.OnExpandListener() {

			@Override
			public void onExpand(boolean isExpand) {
				setModeVisible(!isExpand);
			}
		});
	}

	/**
	 * Returns true only when the device lacks the chosen curve (after a toast); the value is
	 * handed back to ArcMenu's item listener. When the request is sent it returns false, and
	 * success re-reads the device.
	 */
	private boolean setCurve(int position) {
		boolean consumed = false;
		if (isDeviceAvailable() && isDeviceOnline()) {
			int type = currentDevice.getType();
			int curveid = 0;
			// Type 0 devices use curve ids 1 to 6 and type 1 devices ids 7 to 12: position 4 gives
			// 5 for type 0 and 11 for type 1. Any other type leaves curveid 0.
			switch (type) {
			case 0:
				curveid = position + 1;
				break;
			case 1:
				curveid = position + 7;
				break;
			}
			if (!isCurveAvailable(curveid)) {
				consumed = true;
			} else {
				showWaiting();
				RequestParams params = new RequestParams();
				params.put("action", "setcurve");
				params.put("curveid", curveid);
				params.put("userid", application.getCurrentUser().getUserid());
				params.put("deviceid", currentDevice.getDeviceid());
				PostUtils.post(this, "device.php", params,
						new PostUtils.OnReceiceListener() {

							private String logTag = TAG + ":setCurve():";

							@Override
							public void onSuccess(String msg) {
								getLatestDeviceInfo();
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
		}
		return consumed;
	}

	/**
	 * Scans the device's curves for the id; on a miss it shows a toast and returns false.
	 */
	private boolean isCurveAvailable(int curveid) {
		boolean available = true;
		List<Curve> curves = currentDevice.getCurves();
		for (Curve curve : curves) {
			if (curve.getCurveid() == curveid) {
				return available;
			}
		}
		// Curve ids 5 and 11 get the work label; every other missing id gets the rest label.
		String tip = String.format(
				purseString(R.string.no_curve),
				purseString((curveid == 5 || curveid == 11) ? R.string.text_activity_tactics_tv_curve_work
						: R.string.text_activity_tactics_tv_curve_rest));
		ToastUtils.showToast(this, tip);
		available = false;
		return available;
	}

	/**
	 * Without a current user the screen sends the user to the splash screen and finishes.
	 * Otherwise it fetches all houses with their devices, and initDeviceList(true) uses the
	 * devices embedded in that reply.
	 */
	private void initData() {
		if (application != null && application.getCurrentUser() != null) {
			RequestParams params = new RequestParams();
			params.put("action", "housedevices");
			params.put("userid", application.getCurrentUser().getUserid());
			PostUtils.post(this, "user.php", params, new PostUtils.OnReceiceListener() {

				private String logTag = TAG + ":initData():";

				@Override
				public void onSuccess(String msg) {
					try {
						JSONObject json = new JSONObject(msg);
						String message = json.optString("message", "");
						Type type = new TypeToken<ArrayList<HouseDevices>>() {
						}.getType();
						// Gson needs the TypeToken to keep the element type of the generic list.
						ArrayList<HouseDevices> hdList = (ArrayList) JSONUtils
								.parseJSONArray(message, type);
						houseList.clear();
						houseList.addAll(hdList);
						// The arrow only shows when there is more than one house to choose from.
						mImgArrow
								.setVisibility(houseList.size() > 1 ? View.VISIBLE
										: View.GONE);
						initDeviceList(true);
					} catch (JSONException e) {
						// While a picture upload is running the dialog belongs to it, so a failed
						// load here leaves it up.
						if (!isUpLoading) {
							hideWaiting();
						}
					}
				}

				@Override
				public void onError(String msg) {
					if (!isUpLoading) {
						hideWaiting();
					}
					Log.e(logTag + "onError()", msg);
				}

				@Override
				public void onFailure(String response) {
					if (!isUpLoading) {
						hideWaiting();
					}
					Log.e(logTag + "onFailure()", response);
				}
			});
		} else {
			// Reached only when no user is logged in.
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}

	}

	/**
	 * With isFirstTime the devices already parsed with the houses are used; otherwise the house's
	 * device list is fetched from the server. Both paths end in refreshDeviceList.
	 */
	private void initDeviceList(boolean isFirstTime) {
		// Hides the dialog and stops when the house index is out of range, including an empty
		// house list.
		if (houseList == null || houseList.size() <= currentHouseIndex) {
			hideWaiting();
			return;
		}
		HouseDevices houseDevice = houseList.get(currentHouseIndex);
		if (isFirstTime) {
			List<Device> list = houseDevice.getDevices();
			allDeviceList.clear();
			if (list != null) {
				allDeviceList.addAll(list);
			}
			refreshDeviceList();
		} else {
			RequestParams params = new RequestParams();
			params.put("action", "list");
			params.put("userid", application.getCurrentUser().getUserid());
			params.put("houseid", houseDevice.getHouseid());
			PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {

				private String logTag = TAG + ":initDeviceList():";

				@Override
				public void onSuccess(String msg) {
					try {
						JSONObject json = new JSONObject(msg);
						String message = json.optString("message", "");
						Type type = new TypeToken<ArrayList<Device>>() {
						}.getType();
						ArrayList<Device> dList = (ArrayList) JSONUtils.parseJSONArray(
								message, type);
						allDeviceList.clear();
						// A null parse result leaves the list empty, which refreshDeviceList
						// treats as no devices.
						if (dList != null) {
							allDeviceList.addAll(dList);
						}
						refreshDeviceList();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						// no-op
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
	}

	/**
	 * Rebuilds deviceList from allDeviceList for the current deviceType, rebuilds the pager and
	 * shows either the empty state or the selected device.
	 */
	private void refreshDeviceList() {
		deviceList.clear();
		// While this is true the pager's toggle listener sends no power requests, so toggles set
		// up during the rebuild are not mistaken for user changes.
		isInitingPager = true;
		if (allDeviceList.size() != 0) {
			for (Device device : allDeviceList) {
				if (device.getType() == deviceType) {// 挑选出室温、地暖设备
					deviceList.add(device);
				}
			}
		}
		if (deviceList.size() == 0) {
			setNoDevice();
			itemList.clear();
			initPager();
			if (!isUpLoading) {
				hideWaiting();
			}
			// The prompt only appears when the house has no devices of any type; an empty list of
			// one type alone does not trigger it.
			if (noDeviceShown) {
				if (allDeviceList.size() == 0) {
					noDeviceShown = false;
					showAddDevice();
				}
			}
		} else {

			if (idForSearch != -1) {//跳转到该设备
				for (int i = 0; i < deviceList.size(); i++) {
					if (idForSearch == deviceList.get(i).getDeviceid()) {
						currentDeviceIndex = i;
						break;
					}
				}
			}
			itemList.clear();
			initPager();
			idForSearch = -1;

			// Clamps an index left over from a longer list, for example index 3 after the list
			// shrank to 2 devices, back to the first device.
			if (currentDeviceIndex >= deviceList.size()) {
				currentDeviceIndex = 0;
			}
			currentDevice = deviceList.get(currentDeviceIndex);
			initCurrentDevice();

		}
		isInitingPager = false;
	}

	/**
	 * Offers to go to the add-device screen; cancel just closes the dialog.
	 */
	private void showAddDevice() {
		MyDialogFragment myDF = new MyDialogFragment();
		myDF.setTitle(purseString(R.string.dialog_title_go_add_device));
		myDF.setPositive(purseString(R.string.ok),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						addDevice();
					}
				});
		myDF.setNegative(purseString(R.string.cancel), null);
		myDF.show(getSupportFragmentManager(), null);
	}

	/**
	 * Resets the readout to zeros and default images and clears the selection, so checks such as
	 * isDeviceAvailable then report no device.
	 */
	private void setNoDevice() {
		setTemp(0);
		showTemp(0);
		currentDevice = null;
		currentDeviceIndex = 0;
		mTvDeviceName.setText("");
		mTvTemp.setText(String.format(
				purseString(R.string.text_ctrl_activity_tv_temp), 0));
		mTvTVOC.setText(String.format(
				purseString(R.string.text_ctrl_activity_tv_tvoc), 0));
		mTvPM25.setText(String.format(
				purseString(R.string.text_ctrl_activity_tv_pm), 0, ""));
		mTvHumidity.setText(String.format(
				purseString(R.string.text_ctrl_activity_tv_humidity), "0%"));
		mImgCurrentDevice.setImageResource(R.drawable.img_house1);
		mImgWifiState.setImageResource(R.drawable.wifi_off);
	}

	private DevicePagerAdapter mAdapter;

	/**
	 * Fills the main panel from currentDevice and ends by hiding the dialog unless an upload owns
	 * it; with no device it only does the hide.
	 */
	private void initCurrentDevice() {
		if (currentDevice == null) {
			if (!isUpLoading) {
				hideWaiting();
			}
			return;
		}
		String deviceName = currentDevice.getName();
		String image = currentDevice.getImage();
		int online = currentDevice.getOnline();
		float tempure = currentDevice.getTempure();
		float tempureset = currentDevice.getTempureset();
		float humidity = currentDevice.getHumidity();
		float tvoc = currentDevice.getTvoc();
		float pm25 = currentDevice.getPm25();
		if (deviceName != null) {
			mTvDeviceName.setText(deviceName);
		}
		if (image != null) {
			UILUtils.displayImage(image, mImgCurrentDevice,
					getResources().getDimensionPixelOffset(R.dimen.corner));
		} else {
			mImgCurrentDevice.setImageResource(R.drawable.img_house1);
		}
		mImgWifiState
				.setImageResource(online == 1 ? R.drawable.wifi_on
						: R.drawable.wifi_off);

		mTvTemp.setText(String.format(
				purseString(R.string.text_ctrl_activity_tv_temp), tempure));
		mTvTVOC.setText(String.format(
				purseString(R.string.text_ctrl_activity_tv_tvoc),
				NumUtils.formatDecimal(tvoc)));
		mTvPM25.setText(String.format(
				purseString(R.string.text_ctrl_activity_tv_pm),
				NumUtils.formatDecimal(pm25), ""));
		mTvHumidity.setText(String.format(
				purseString(R.string.text_ctrl_activity_tv_humidity),
				NumUtils.formatDecimal(humidity) + "%"));

		// Model 0 shows the last icon; other ids wrap by five, so modelid 2 and modelid 7 both
		// give index 1.
		int modelid = currentDevice.getModelid();
		mImgMode.setImageResource(modelid == 0 ? mModeResultRes[4]
				: mModeResultRes[(modelid - 1) % 5]);
		// Models 0, 5 and 10 show the device's curve name instead of a fixed mode name.
		if (modelid == 0 || modelid == 5 || modelid == 10) {
			mTvMode.setText(currentDevice.getCurvename());
		} else {
			mTvMode.setText(mModeNameRes[(modelid - 1) % 5]);
		}
		// Moves the arc to the set temperature; SeekArc's progress callback then updates the
		// digits through showTemp.
		setTemp(tempureset);
		setCurrentDeviceState();
		if (!isUpLoading) {
			hideWaiting();
		}
	}

	/**
	 * Brings the toggles, curve label, pager item and, for type 0, work mode and wind speed in
	 * line with currentDevice.
	 */
	private void setCurrentDeviceState() {

		// Listeners are removed first so setting the toggles from data does not send lock or power
		// requests back to the server.
		mTgLock.setOnCheckedChangeListener(null);
		mTgSwitch.setOnCheckedChangeListener(null);
		Integer locked = currentDevice.getLocked();
		Integer onoff = currentDevice.getOnoff();
		// A null or 0 value means off or unlocked; any other value means on or locked.
		mTgLock.setChecked(locked == null ? false : locked == 0 ? false : true);
		mTgSwitch.setChecked(onoff == null ? false : onoff == 0 ? false : true);
		String curvename = currentDevice.getCurvename();
		mTvTacticsResult.setText(curvename == null ? purseString(R.string.no_curve_name)
				: "(" + curvename + ")");
		// Pushes the same data into the current page so its own display matches the main panel.
		if (itemList.size() > 0) {
			itemList.get(currentDeviceIndex).updateData(currentDevice);
		}
		mTgLock.setOnCheckedChangeListener(this);
		mTgSwitch.setOnCheckedChangeListener(this);

		if (deviceType == 0) {
			String[] modes = getResources().getStringArray(R.array.ac_modes);
			Integer workmode = currentDevice.getWorkmode();
			// A null or out-of-range work mode shows the entry at index 4 of the mode array.
			mTvModeResult
					.setText(workmode == null ? modes[4] : workmode < modes.length ? modes[workmode]
							: modes[4]);
			Integer windspeed = currentDevice.getWindspeed();
			// Detached for the same reason as the toggles; speed 0 is high, 1 middle, 2 low, 3
			// auto, and null selects auto. Any other value leaves the group as it was.
			mGroupWind.setOnCheckedChangeListener(null);
			if (windspeed != null) {
				switch (windspeed) {
				case 0:
					mGroupWind.check(R.id.radiobtn_high);
					break;
				case 1:
					mGroupWind.check(R.id.radiobtn_middle);
					break;
				case 2:
					mGroupWind.check(R.id.radiobtn_low);
					break;
				case 3:
					mGroupWind.check(R.id.radiobtn_auto);
					break;
				}
			} else {
				mGroupWind.check(R.id.radiobtn_auto);
			}
			mGroupWind.setOnCheckedChangeListener(mWindListener);
		}
	}

	private void getLatestDeviceInfo() {
		// Bails out if the index is stale or a refresh of the same device is already running.
		// This also clears isRefreshing, so a second call made while a request is in flight lets
		// the call after it proceed.
		if (currentDeviceIndex >= deviceList.size() || isRefreshing && refreshingIndex == currentDeviceIndex) {
			hideWaiting();
			isRefreshing = false;
			return;
		}
		isRefreshing = true;
		refreshingIndex = currentDeviceIndex;
		// The index is captured so the reply updates the device it was requested for even if the
		// user has moved on.
		final int index = currentDeviceIndex;
		currentDevice = deviceList.get(currentDeviceIndex);
		RequestParams params = new RequestParams();
		params.put("action", "info");
		params.put("deviceid", currentDevice.getDeviceid());
		PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = TAG + ":getLatestDeviceInfo():";

			@Override
			public void onSuccess(String msg) {
				try {
					// Cleared before parsing, so a bad reply still lets later refreshes run.
					isRefreshing = false;
					JSONObject json = new JSONObject(msg);
					String message = json.optString("message", "");
					Device device = JSONUtils.parseJSON(message, Device.class);
					// Replaces the entry of the device the request was sent for, so the pager data
					// matches it; the screen shows it only while it is still the current device.
					deviceList.set(index, device);
					if (index == currentDeviceIndex) {
						currentDevice = device;
						initCurrentDevice();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String msg) {
				hideWaiting();
				isRefreshing = false;
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				hideWaiting();
				isRefreshing = false;
				Log.e(logTag + "onFailure()", response);
			}
		});
	}

	public void registerMessageReceiver() {
		// One receiver serves the screen until onDestroy unregisters it.
		if (mMessageReceiver != null) {
			return;
		}
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Registered at runtime for one app-defined action; the priority only orders delivery of
		// ordered broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("com.renletro.MESSAGE_RECEIVED_ACTION");
		registerReceiver(mMessageReceiver, filter);
	}

	/**
	 * Refreshes the current device when a pushed message names it; messages for other devices, or
	 * arriving with no device selected, are ignored.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (currentDevice == null) {
				return;
			}
			if ("com.renletro.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
				String extras = intent.getStringExtra("extras");
				try {
					JSONObject json = new JSONObject(extras);
					// optInt gives 0 when the extras have no deviceid.
					int deviceid = json.optInt("deviceid");
					if (deviceid == currentDevice.getDeviceid()) {
						// Skips the refresh while one is already running, so several pushes in a
						// row do not stack requests.
						if (!isRefreshing) {
							showWaiting();
							getLatestDeviceInfo();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One page per entry of deviceList; getCount reads the live list, so callers must rebuild the
	 * adapter after changing it.
	 */
	class DevicePagerAdapter extends FragmentStatePagerAdapter {

		public DevicePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets its position, its device and whether it starts selected.
			HouseItemFragment f = new HouseItemFragment();
			f.setDevice(position, deviceList.get(position),
					currentDeviceIndex == position);
			f.setOnToggledListener(new HouseItemFragment.OnToggledListener() {

				@Override
				public void onCheckedChanged(int position, Device baseDevice,
						boolean isCheced) {
					// For the current device the main switch is set instead, whose own listener
					// sends the request and updates this page; for other devices the request is
					// sent directly.
					if (position == currentDeviceIndex) {// 当前设备时同步主开关
						mTgSwitch.setChecked(isCheced);
					} else if (!isInitingPager
							&& isDeviceAvailable(baseDevice)
							&& isDeviceOnline(baseDevice)) {// 非初始化时才发送开关请求
						switchDevice(position, isCheced);
					}
				}
			});
			f.setOnSelectedListener(new HouseItemFragment.OnSelectedListener() {

				@Override
				public void onSelected(int position, Device device) {
					// Taps on the current device within 2 seconds of the previous tap are ignored;
					// picking a different device cancels the pending reset so the 2-second window
					// restarts.
					if (currentDeviceIndex != position || !isDoubleClicked) {// 忽略短时间内对当前设备的重复点击
						isDoubleClicked = true;
						if (currentDeviceIndex != position) {
							itemList.get(currentDeviceIndex).setSelected(false);
							currentDeviceIndex = position;
							currentDevice = deviceList.get(currentDeviceIndex);
							mPager.removeCallbacks(runnableDubClk);
						}
						// Clears isDoubleClicked after 2000 ms so the current device can be
						// refreshed again.
						mPager.postDelayed(runnableDubClk, 2000);
						initCurrentDevice();
						// The hide followed by a show makes sure the dialog appears whatever
						// state earlier calls left it in.
						hideWaiting();
						showWaiting();
						getLatestDeviceInfo();
					}
				}
			});
			// itemList is indexed by device position, whatever order the pager builds its pages in.
			while (itemList.size() <= position) {
				itemList.add(null);
			}
			itemList.set(position, f);
			return f;
		}

		/**
		 * Lives in the adapter, so each rebuilt pager starts with repeated taps allowed.
		 */
		private boolean isDoubleClicked;
		private Runnable runnableDubClk = new Runnable() {

			@Override
			public void run() {
				isDoubleClicked = false;
			}
		};
	}

	/**
	 * Registers the user id, as a string, as the push alias with no tags; it does nothing when no
	 * user is logged in.
	 */
	private void setAlias() {
		ShushibaoUser user = application.getCurrentUser();
		if (user != null) {
			String alias = String.valueOf(user.getUserid());
			Log.d(TAG, "Set alias in handler.");
			JPushInterface.setAliasAndTags(getApplicationContext(), alias,
					null, mAliasCallback);
		}
	}

	/**
	 * Code 0 is logged as success, and 6002 retries setAlias after 10 seconds while the network is
	 * up; any other code is only logged.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 10s.";
				Log.i(TAG, logs);
				// delay 10s
				if (JpushUtil.isConnected(getApplicationContext())) {
					mTvUser.postDelayed(new Runnable() {

						@Override
						public void run() {
							setAlias();
						}
					}, 1000 * 10);
				} else {
					Log.i(TAG, "No network");
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}
		}

	};

	/**
	 * Attaches all screen listeners once, after restoreData has set the initial type, so the
	 * restore does not trigger them.
	 */
	private void setOnListener() {
		mTgLock.setOnCheckedChangeListener(this);
		mTgSwitch.setOnCheckedChangeListener(this);
		findViewById(R.id.img_menu).setOnClickListener(this);
		findViewById(R.id.img_left).setOnClickListener(this);
		findViewById(R.id.img_right).setOnClickListener(this);
		findViewById(R.id.tv_edit).setOnClickListener(this);
		findViewById(R.id.tv_saving).setOnClickListener(this);
		findViewById(R.id.tv_customize).setOnClickListener(this);
		findViewById(R.id.tv_comfortable).setOnClickListener(this);
		findViewById(R.id.layout_home).setOnClickListener(this);
		findViewById(R.id.layout_exit).setOnClickListener(this);
		findViewById(R.id.layout_user).setOnClickListener(this);
		findViewById(R.id.layout_tactics).setOnClickListener(this);
		findViewById(R.id.layout_settings).setOnClickListener(this);
		findViewById(R.id.layout_work_mode).setOnClickListener(this);
		findViewById(R.id.layout_edit_pic).setOnClickListener(this);
		findViewById(R.id.layout_add_divice).setOnClickListener(this);
		findViewById(R.id.layout_edit_device).setOnClickListener(this);
		findViewById(R.id.layout_delete_device).setOnClickListener(this);
		findViewById(R.id.layout_quick_settings).setOnClickListener(this);

		mGroupType.setOnCheckedChangeListener(new DeviceTypeListener());
		mGroupWind.setOnCheckedChangeListener(mWindListener);
		// Tapping the mode icon flips to the mode panel only for an available, online device; the
		// checks show their own toasts otherwise.
		mImgMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isDeviceAvailable() && isDeviceOnline()) {
					flip();
				}
			}
		});

	}

	/**
	 * Kept in a field so setCurrentDeviceState can detach and reattach the same instance.
	 */
	private WindSpeedListener mWindListener = new WindSpeedListener();

	class WindSpeedListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any button other than high, middle or low, including auto, sends speed 3.
			int speed = 3;
			switch (checkedId) {
			case R.id.radiobtn_high:
				speed = 0;
				break;
			case R.id.radiobtn_middle:
				speed = 1;
				break;
			case R.id.radiobtn_low:
				speed = 2;
				break;
			}
			setWindSpeed(speed);
		}
	}

	/**
	 * Switching type resets the selection to the first device, adjusts the arc and wind controls,
	 * redraws at once from the cached allDeviceList, then fetches the house's devices again.
	 */
	class DeviceTypeListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_air_cdtn:
				deviceType = 0;
				break;
			case R.id.rb_floor_htg:
				deviceType = 1;
				break;
			}
			setWindSpeedVisibility();
			initSeekArc();
			// Indexes from the old type's list would not match the new list.
			currentDeviceIndex = 0;
			// refreshDeviceList can call hideWaiting, so the second showWaiting shows the dialog
			// again for the list request.
			showWaiting();
			refreshDeviceList();
			showWaiting();
			initDeviceList(false);
		}

	}

	/**
	 * Turns arc progress into a temperature in half-degree steps: type 0 adds 10 and type 1 adds
	 * 5, so progress 25 sends 12.5 + 10 = 22.5 for type 0. The reply is not used to refresh the
	 * screen.
	 */
	private void uploadTemp(int progress) {
		if (!isDeviceAvailable() || !isDeviceOnline()) {
			return;
		}
		float temp = 0;
		switch (deviceType) {
		case 0:
			temp = progress / 2f + 10;
			break;
		case 1:
			temp = progress / 2f + 5;
			break;
		}
		RequestParams params = new RequestParams();
		params.put("action", "switchmanual");
		params.put("tempure", Float.valueOf(temp));
		params.put("deviceid", currentDevice.getDeviceid());
		params.put("userid", application.getCurrentUser().getUserid());
		PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = TAG + ":uploadTemp():";

			@Override
			public void onSuccess(String msg) {

			}

			@Override
			public void onError(String msg) {
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				Log.e(logTag + "onFailure()", response);
			}
		});
	}

	/**
	 * Inverse of uploadTemp: 22.5 for type 0 gives (22.5 - 10) * 2 = 25; the cast truncates, so
	 * 22.7 also gives 25.
	 */
	private void setTemp(float temp) {
		int tempOffSet = 0;
		switch (deviceType) {
		case 0:
			tempOffSet = 10;
			break;
		case 1:
			tempOffSet = 5;
			break;
		}
		int tempSet = (int) ((temp - tempOffSet) * 2);
		mSeekArc.setProgress(tempSet);
	}

	/**
	 * Splits the value into whole and tenth digits: progress 25 for type 0 gives 10 + 25 / 2 = 22
	 * and (12.5 % 1) * 10 = 5, shown as 22 and 5.
	 */
	private void showTemp(int progress) {
		int tempOffSet = 0;
		switch (deviceType) {
		case 0:
			tempOffSet = 10;
			break;
		case 1:
			tempOffSet = 5;
			break;
		}
		int integer = tempOffSet + progress / 2;
		int decimal = (int) ((progress / 2f % 1) * 10);

		mTvTempInt.setText(integer + "");
		mTvTempDec.setText(decimal + "");
	}

	/**
	 * Sends the model id and re-reads the device on success; the panel flips back in both
	 * branches, so it returns to the temperature side even when nothing was sent.
	 */
	private void switchModel(int modelid) {
		if (isDeviceAvailable() && isDeviceOnline()) {
			showWaiting();
			RequestParams params = new RequestParams();
			params.put("action", "switchmodel");
			params.put("modelid", modelid);
			params.put("deviceid", currentDevice.getDeviceid());
			params.put("userid", application.getCurrentUser().getUserid());
			PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {

				private String logTag = TAG + ":switchModel():";

				@Override
				public void onSuccess(String msg) {
					getLatestDeviceInfo();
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
			flip();
		} else {
			flip();
		}
	}

	/**
	 * Shows the no-device toast as a side effect when it returns false.
	 */
	private boolean isDeviceAvailable() {
		boolean available = true;
		if (currentDevice == null) {
			ToastUtils.showToast(this, purseString(R.string.no_device));
			available = false;
		}
		return available;
	}

	private boolean isDeviceAvailable(Device device) {
		boolean available = true;
		if (device == null) {
			ToastUtils.showToast(this, purseString(R.string.no_device));
			available = false;
		}
		return available;
	}

	/**
	 * Only an online value of 1 counts. A null device returns false without a toast, which spares
	 * a second message when this follows isDeviceAvailable.
	 */
	private boolean isDeviceOnline() {
		boolean online = false;
		if (currentDevice != null) {
			if (currentDevice.getOnline() == 1) {
				online = true;
			} else {
				ToastUtils.showToast(this,
						purseString(R.string.device_offline));
			}
		}
		return online;
	}

	private boolean isDeviceOnline(Device device) {
		boolean online = false;
		if (device != null) {
			if (device.getOnline() == 1) {
				online = true;
			} else {
				ToastUtils.showToast(this,
						purseString(R.string.device_offline));
			}
		}
		return online;
	}

	/**
	 * INVISIBLE keeps the buttons' space in the layout so nothing shifts while the arc menu is
	 * open.
	 */
	private void setModeVisible(boolean visible) {
		findViewById(R.id.tv_saving).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.tv_comfortable).setVisibility(
				visible ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.tv_customize).setVisibility(
				visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * isBack true means the mode panel is showing. Each flip rotates the visible panel edge-on (0
	 * to 90), swaps the panels after duration ms, then turns the other from 270 to 360 so it ends
	 * facing front.
	 */
	private void flip() {
		if (isBack) {
			ObjectAnimator.ofFloat(mLayoutMode, "rotationY", 0, 90)
					.setDuration(duration).start();
			mLayoutMode.postDelayed(new Runnable() {

				@Override
				public void run() {
					mArcMenu.setVisibility(View.GONE);
					findViewById(R.id.tv_saving).setVisibility(View.GONE);
					findViewById(R.id.tv_comfortable).setVisibility(View.GONE);
					findViewById(R.id.tv_customize).setVisibility(View.GONE);
					findViewById(R.id.img_mode_selected).setVisibility(
							View.VISIBLE);
					mLayoutMode.setVisibility(View.GONE);
					mLayoutTemp.setVisibility(View.VISIBLE);
					ObjectAnimator.ofFloat(mLayoutTemp, "rotationY", 270, 360)
							.setDuration(duration).start();
				}
			}, duration);
		} else {
			ObjectAnimator.ofFloat(mLayoutTemp, "rotationY", 0, 90)
					.setDuration(duration).start();
			mLayoutTemp.postDelayed(new Runnable() {

				@Override
				public void run() {
					mArcMenu.setVisibility(View.VISIBLE);
					findViewById(R.id.tv_saving).setVisibility(View.VISIBLE);
					findViewById(R.id.tv_comfortable).setVisibility(
							View.VISIBLE);
					findViewById(R.id.tv_customize).setVisibility(View.VISIBLE);
					findViewById(R.id.img_mode_selected).setVisibility(
							View.GONE);
					mLayoutMode.setVisibility(View.VISIBLE);
					mLayoutTemp.setVisibility(View.GONE);
					ObjectAnimator.ofFloat(mLayoutMode, "rotationY", 270, 360)
							.setDuration(duration).start();
				}
			}, duration);
		}
		// The flag changes at once, before the animation ends, so checks during the delay already
		// see the new side.
		isBack = !isBack;
	}

	/*
	 * 快捷设置
	 */
	private void quickSettings() {
		// Needs only a selected device; the device may be offline.
		if (isDeviceAvailable()) {
			Intent intent = new Intent(CtrlActivity.this,
					QuickSettingsActivity.class);
			intent.putExtra("deviceid", currentDevice.getDeviceid());
			intent.putExtra("devicetype", deviceType);
			startActivity(intent);
		}

	}

	/*
	 * 工作模式
	 */
	private void editWorkMode() {
		// Requires an online device; the chosen mode name comes back through onActivityResult.
		if (isDeviceAvailable() && isDeviceOnline()) {
			Intent intent = new Intent(CtrlActivity.this,
					WorkModeActivity.class);
			intent.putExtra("deviceid", currentDevice.getDeviceid());
			startActivityForResult(intent, REQUEST_WORKMODE);
		}
	}

	/*
	 * 编辑图片
	 */
	private void editPic() {
		// Builds a new picture menu only when none is open, so repeated taps do not stack menus.
		if (isDeviceAvailable()) {
			if (mPicMenuFragment == null || !mPicMenuFragment.isMenuOpened()) {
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
						.setOnMenuItemClickListener(new PopMenuFragment.OnMenuItemClickListener() {

							@Override
							public void onItemClick(int itemId) {
								switch (itemId) {
								case 1:
									fromCamera();
									break;
								case 2:
									fromGallery();
									break;
								}
							}
						});
				mPicMenuFragment.showMenu(getSupportFragmentManager(),
						findViewById(R.id.layout_edit_pic));
			}
		}
	}

	/**
	 * Picks a new temp name; the gallery result is cropped into dirPath under that name.
	 */
	private void fromGallery() {
		if (StorageUtils.checkStorageState(this)) {
			// SystemClock.currentThreadTimeMillis is the thread's CPU time, used here only to vary
			// the name.
			deviceImgName = "tmp_pic_"
					+ SystemClock.currentThreadTimeMillis() + ".jpg";
			sdcardTempFile = new File(dirPath, deviceImgName);

			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(intent, REQUEST_GALLERY);
		}
	}

	/**
	 * The camera writes straight to photoPath/deviceImgName, which onActivityResult then crops.
	 */
	private void fromCamera() {
		if (StorageUtils.checkStorageState(this)) {
			deviceImgName = "tmp_pic_"
					+ SystemClock.currentThreadTimeMillis() + ".jpg";
			sdcardTempFile = new File(photoPath, deviceImgName);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 指定调用相机拍照后照片的储存路径
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(sdcardTempFile));
			startActivityForResult(intent, REQUEST_CAMERA);
		}

	}

	/**
	 * 图片裁剪
	 * 
	 * @param uri
	 */
	private void cropImageUri(Uri uri) {
		// Asks the crop activity for a square 700 by 700 image written to dirPath/deviceImgName,
		// where upLoad expects it.
		Intent intent = new Intent();
		intent.setAction("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", crop);
		intent.putExtra("outputY", crop);
		// The result goes to the output file instead of coming back inside the intent.
		intent.putExtra("return-data", false);
		intent.putExtra("output", Uri.fromFile(new File(dirPath, deviceImgName)));
		startActivityForResult(intent, REQUEST_EDIT);
	}

	/**
	 * Creates both picture folders if absent; the result of mkdirs is not checked.
	 */
	private void initPath() {
		File f = new File(dirPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(photoPath);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * Sends dirPath/deviceImgName as the device's new image; isUpLoading keeps other flows from
	 * hiding the dialog until the upload ends.
	 */
	private void upLoad() {
		if (deviceImgName == null) {
			return;
		}
		// isFirst is still true until the window first gains focus, which is when the first
		// waiting dialog is shown. The show here is skipped during a restore, leaving it to
		// that focus.
		if (!isFirst) {
			showWaiting();
		}

		isUpLoading = true;
		File file = new File(dirPath, deviceImgName);
		// Falls back to the restored deviceId when no device is selected yet.
		if (currentDevice != null) {
			deviceId = currentDevice.getDeviceid();
		}
		RequestParams params = new RequestParams();
		params.put("action", "changeimage");
		params.put("deviceid", deviceId);
		params.put("userid", application.getCurrentUser().getUserid());

		// RequestParams throws FileNotFoundException when the file is missing, in which case the
		// upload is dropped with a toast.
		try {
			params.put("file", file);
		} catch (FileNotFoundException e) {
			hideWaiting();
			isUpLoading = false;
			ToastUtils.showToast(this, purseString(R.string.file_not_found));
			return;
		}
		PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = TAG + ":upLoad():";

			@Override
			public void onSuccess(String msg) {
				// The dialog stays up; getLatestDeviceInfo hides it once the new image is loaded.
				isUpLoading = false;
				ToastUtils.showToast(CtrlActivity.this,
						purseString(R.string.change_header_success));
				getLatestDeviceInfo();

			}

			@Override
			public void onError(String msg) {
				hideWaiting();
				isUpLoading = false;
				ToastUtils.showToast(CtrlActivity.this,
						purseString(R.string.change_header_failed));
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				hideWaiting();
				isUpLoading = false;
				Log.e(logTag + "onFailure()", response);
			}
		});
	}

	/**
	 * A devicetype extra of 0 or 1 reloads that type's list; when it is not the checked type,
	 * checking its button lets DeviceTypeListener do the reload. Any other value, including a
	 * missing extra, only closes the side menu.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent(false);
		}
		int devicetype = getIntent().getIntExtra("devicetype", -1);
		switch (devicetype) {
		case 0:
			if (mGroupType.getCheckedRadioButtonId() == R.id.rb_air_cdtn) {
				showWaiting();
				initDeviceList(false);
			} else {
				((RadioButton) mGroupType.findViewById(R.id.rb_air_cdtn))
						.setChecked(true);
			}
			break;
		case 1:
			if (mGroupType.getCheckedRadioButtonId() == R.id.rb_floor_htg) {
				showWaiting();
				initDeviceList(false);
			} else {
				((RadioButton) mGroupType.findViewById(R.id.rb_floor_htg))
						.setChecked(true);
			}
			break;
		}
	}

	/**
	 * The picture flow runs camera or gallery, then crop, then upload. RESULT_FIRST_USER from any
	 * request reloads the device list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_EDIT:
				upLoad();
				break;
			// The camera returns no data here; the photo is read from the file named before
			// launch.
			case REQUEST_CAMERA:
				cropImageUri(Uri.fromFile(new File(photoPath, deviceImgName)));
				break;

			case REQUEST_GALLERY:
				cropImageUri(intent.getData());
				break;
			case REQUEST_WORKMODE:
				String mode = intent.getStringExtra("mode");
				if (mode != null) {
					mTvModeResult.setText(mode);
				}
				break;
			case REQUEST_MAIN:
				getSlidingMenu().showContent(false);
				navigateTo(intent);
				break;
			case REQUEST_USER:
				initUserInfo();
				break;
			case REQUEST_DEVICE_EDIT:
				showWaiting();
				getLatestDeviceInfo();
				break;
			}
		} else if (resultCode == RESULT_FIRST_USER) {
			// Reached for any request code returning RESULT_FIRST_USER.
			showWaiting();
			initDeviceList(false);
		}
	}

	/**
	 * Selects the device named by the home screen's result. For another type with a device id it
	 * checks that type's button, and refreshDeviceList then uses idForSearch to pick the device.
	 * With no device id it does nothing.
	 */
	private void navigateTo(Intent intent) {
		int type = intent.getIntExtra("type", 0);
		idForSearch = intent.getIntExtra("deviceid", -1);
		// idForSearch stays set when the type changes, so the reload started by the button can
		// find the device.
		if (deviceType != type || idForSearch == -1) {
			if (idForSearch != -1) {
				switch (type) {
				case 0:
					((RadioButton) mGroupType.findViewById(R.id.rb_air_cdtn))
							.setChecked(true);
					break;
				case 1:
					((RadioButton) mGroupType
							.findViewById(R.id.rb_floor_htg)).setChecked(true);
					break;
				}
			}
			return;
		}
		for (int i = 0; i < deviceList.size(); i++) {
			if (deviceList.get(i).getDeviceid() == idForSearch) {
				// The pager builds the device's page first, as it may not have it yet.
				mPager.setCurrentItem(i, false);
				itemList.get(i).setSelected(true);
				return;
			}
		}
	}

	/**
	 * Both a left and a right menu are set up. With TOUCHMODE_NONE they cannot be dragged open
	 * from the content and open only through toggle, the edit button or the menu key.
	 */
	private void initSlidingMenu() {
		setBehindContentView(R.layout.sliding_menu_left);
		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setShadowWidth(20);
		sm.setBehindOffset(90);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		sm.setSecondaryMenu(R.layout.sliding_menu_right);
		sm.setSecondaryShadowDrawable(R.drawable.shadowright);
	}

	/**
	 * The mode buttons send one model id per type, and type 1 ids are the type 0 ids plus 5:
	 * saving 2 or 7, comfortable 3 or 8, customize 4 or 9.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_edit:
			// The edit button toggles the right-hand menu: it closes it if showing, otherwise
			// opens it.
			if (getSlidingMenu().isSecondaryMenuShowing()) {
				toggle();
			} else {
				getSlidingMenu().showSecondaryMenu();
			}
			break;
		case R.id.img_menu:
			toggle();
			break;
		case R.id.img_left:
			// ViewPager clamps out-of-range pages, so the arrows stop at the first and last
			// device.
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			break;
		case R.id.img_right:
			mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			break;
		case R.id.layout_user:
			startActivityForResult(new Intent(this, UserCenterActivity.class),
					REQUEST_USER);
			break;
		case R.id.layout_home:
			startActivityForResult(new Intent(this, MainActivity.class),
					REQUEST_MAIN);
			break;
		case R.id.layout_add_divice:
			addDevice();
			break;
		case R.id.layout_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.layout_exit:
			logout();
			break;
		case R.id.layout_tactics:
			editTactics();
			break;
		case R.id.layout_quick_settings:
			quickSettings();
			break;
		case R.id.layout_work_mode:
			editWorkMode();
			break;
		case R.id.layout_edit_pic:
			editPic();
			break;
		case R.id.layout_edit_device:
			editDevice();
			break;
		case R.id.layout_delete_device:
			showDelMenu();
			break;
		case R.id.tv_saving:
			switch (deviceType) {
			case 0:
				switchModel(2);
				break;
			case 1:
				switchModel(7);
				break;
			}
			break;
		case R.id.tv_comfortable:
			switch (deviceType) {
			case 0:
				switchModel(3);
				break;
			case 1:
				switchModel(8);
				break;
			}
			break;
		case R.id.tv_customize:
			switch (deviceType) {
			case 0:
				switchModel(4);
				break;
			case 1:
				switchModel(9);
				break;
			}
			break;
		}
	}

	/**
	 * Passes the current house id when the house list has it; on return the current device is
	 * refreshed.
	 */
	private void addDevice() {
		Intent intent = new Intent(CtrlActivity.this, AddDeviceActivity.class);
		if (houseList.size() > currentHouseIndex) {
			intent.putExtra("houseid", houseList.get(currentHouseIndex)
					.getHouseid());
		}
		startActivityForResult(intent, REQUEST_DEVICE_EDIT);
	}

	/**
	 * Both toggles require an available, online device; the main switch also updates the current
	 * page's switch.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!isDeviceAvailable() || !isDeviceOnline()) {
			return;
		}
		switch (buttonView.getId()) {
		case R.id.toggle_switch:
			switchDevice(currentDeviceIndex, isChecked);
			if (itemList.size() > 0) {
				itemList.get(currentDeviceIndex).setOnoff(isChecked);
			}
			break;
		case R.id.toggle_lock:
			lockDevice(isChecked);
			break;
		}
	}

	/**
	 * Sends 1 for locked and 0 for unlocked; the reply is ignored.
	 */
	private void lockDevice(boolean lock) {
		int locked = lock ? 1 : 0;
		RequestParams params = new RequestParams();
		params.put("action", "lock");
		params.put("locked", locked);
		params.put("deviceid", currentDevice.getDeviceid());
		params.put("userid", application.getCurrentUser().getUserid());
		PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = TAG + ":lockDevice():";

			@Override
			public void onSuccess(String msg) {

			}

			@Override
			public void onError(String msg) {
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				Log.e(logTag + "onFailure()", response);
			}
		});
	}

	/**
	 * Takes a pager position rather than the current device, so pages can switch devices that are
	 * not selected.
	 */
	private void switchDevice(int position, boolean on) {
		int onoff = on ? 1 : 0;
		RequestParams params = new RequestParams();
		params.put("action", "onoff");
		params.put("onoff", onoff);
		params.put("deviceid", deviceList.get(position).getDeviceid());
		params.put("userid", application.getCurrentUser().getUserid());
		PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = TAG + ":switchDevice():";

			@Override
			public void onSuccess(String msg) {

			}

			@Override
			public void onError(String msg) {
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				Log.e(logTag + "onFailure()", response);
			}
		});
	}

	/**
	 * Builds a one-item delete menu only when none is open; choosing the item deletes the current
	 * device.
	 */
	private void showDelMenu() {
		if (isDeviceAvailable()) {
			if (mDelMenuFragment == null || !mDelMenuFragment.isMenuOpened()) {
				mDelMenuFragment = new PopMenuFragment();
				mDelMenuFragment.addMenuItem(1,
						purseString(R.string.text_ctrl_activity_menu_del_device),
						true);
				mDelMenuFragment
						.setOnMenuItemClickListener(new PopMenuFragment.OnMenuItemClickListener() {

							@Override
							public void onItemClick(int itemId) {
								switch (itemId) {
								case 1:
									delDevice();
									break;
								}
							}
						});
				mDelMenuFragment.showMenu(getSupportFragmentManager(),
						findViewById(R.id.layout_delete_device));
			}
		}

	}

	/**
	 * showWaiting shows the dialog unless it is already up; hideWaiting clears isLoading and
	 * dismisses it.
	 */
	private void showWaiting() {
		if (!isLoading) {
			isLoading = true;
			// The dialog is made once, anchored to the top bar, and reused.
			if (waitingDialog == null) {
				waitingDialog = new WaitingDialog(findViewById(R.id.topbar),
						false);
			}
			waitingDialog.show();
		}
	}

	private void hideWaiting() {
		isLoading = false;
		// Records that a load finished before the first focus, so onWindowFocusChanged does not
		// show a dialog nobody will hide.
		loadedBeforeFocus |= isFirst;
		if (waitingDialog != null) {
			waitingDialog.dismiss();
		}
	}

	/**
	 * Sends speed 0 to 3 as set by WindSpeedListener; the reply is ignored.
	 */
	private void setWindSpeed(int speed) {
		if (isDeviceAvailable() && isDeviceOnline()) {
			RequestParams params = new RequestParams();
			params.put("action", "windspeed");
			params.put("deviceid", currentDevice.getDeviceid());
			params.put("speed", speed);
			params.put("userid", application.getCurrentUser().getUserid());
			PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {

				private String logTag = TAG + ":setWindSpeed():";

				@Override
				public void onSuccess(String msg) {

				}

				@Override
				public void onError(String msg) {
					Log.e(logTag + "onError()", msg);
				}

				@Override
				public void onFailure(String response) {
					Log.e(logTag + "onFailure()", response);
				}
			});
		}
	}

	/**
	 * On success it closes the side menu, goes back to the first device and reloads the list,
	 * whose refresh hides the dialog.
	 */
	private void delDevice() {
		showWaiting();
		RequestParams params = new RequestParams();
		params.put("action", "delete");
		params.put("deviceid", currentDevice.getDeviceid());
		params.put("userid", application.getCurrentUser().getUserid());
		PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = TAG + ":delDevice():";

			@Override
			public void onSuccess(String msg) {
				ToastUtils
						.showToast(
								CtrlActivity.this,
								purseString(R.string.text_slidingmenu_right_delete_success));
				toggle();
				currentDeviceIndex = 0;
				initDeviceList(false);
			}

			@Override
			public void onError(String msg) {
				hideWaiting();
				ToastUtils
						.showToast(
								CtrlActivity.this,
								purseString(R.string.text_slidingmenu_right_delete_failed));
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				hideWaiting();
				Log.e(logTag + "onError()", response);
			}
		});
	}

	/**
	 * Opens the edit screen for the selected device; the device is re-read on return.
	 */
	private void editDevice() {
		if (isDeviceAvailable()) {
			Intent intent = new Intent(CtrlActivity.this,
					DeviceEditActivity.class);
			intent.putExtra("deviceid", currentDevice.getDeviceid());
			startActivityForResult(intent, REQUEST_DEVICE_EDIT);
		}

	}

	/**
	 * Passes the device's type, id and current curve; the device is re-read on return.
	 */
	private void editTactics() {
		if (isDeviceAvailable()) {
			Intent intent = new Intent(CtrlActivity.this,
					TacticsActivity.class);
			intent.putExtra("devicetype", currentDevice.getType());
			intent.putExtra("deviceid", currentDevice.getDeviceid());
			intent.putExtra("curveid", currentDevice.getCurveid());
			startActivityForResult(intent, REQUEST_DEVICE_EDIT);
		}
	}

	/**
	 * Only item 1 acts: it opens the login screen, logs out in the application and finishes this
	 * screen.
	 */
	private void logout() {
		if (mExitMenuFragment == null || !mExitMenuFragment.isMenuOpened()) {
			mExitMenuFragment = new PopMenuFragment();
			mExitMenuFragment.addMenuItem(0,
					purseString(R.string.text_ctrl_activity_menu_sure_to_exit),
					false);
			mExitMenuFragment.addMenuItem(1, purseString(R.string.ok), true);
			mExitMenuFragment
					.setOnMenuItemClickListener(new PopMenuFragment.OnMenuItemClickListener() {

						@Override
						public void onItemClick(int itemId) {
							switch (itemId) {
							case 1:
								startActivity(new Intent(CtrlActivity.this,
										LoginActivity.class));
								application.logout();
								finish();
								break;
							}
						}
					});
			mExitMenuFragment.showMenu(getSupportFragmentManager(),
					findViewById(R.id.layout_exit));
		}
	}

	/**
	 * Plain lookup of a string resource.
	 */
	private String purseString(int resId) {
		return getResources().getString(resId);
	}

	/**
	 * Back closes the first open pop menu: picture, then exit, then delete. Otherwise it is passed
	 * to the sliding menu when one shows, and failing that it needs two presses within 2 seconds
	 * to quit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mPicMenuFragment != null && mPicMenuFragment.isMenuOpened()) {
				mPicMenuFragment.closeMenu();
			} else if (mExitMenuFragment != null
					&& mExitMenuFragment.isMenuOpened()) {
				mExitMenuFragment.closeMenu();
			} else if (mDelMenuFragment != null
					&& mDelMenuFragment.isMenuOpened()) {
				mDelMenuFragment.closeMenu();
			} else {
				if (getSlidingMenu().isMenuShowing()) {
					handled = super.onKeyDown(keyCode, event);
				} else {
					// The first press only shows a toast and arms the flag; the second finishes
					// the activity and ends the process.
					if (!exit) {
						exit = true;
						Toast.makeText(
								this,
								purseString(R.string.text_ctrl_activity_back_to_home),
								Toast.LENGTH_SHORT).show();
						mSeekArc.postDelayed(new Runnable() {

							@Override
							public void run() {
								exit = false;
							}
						}, 2000);
					} else {
						try {
							finish();
						} catch (Exception e) {
						} finally {
							System.exit(0);
						}
						handled = true;
					}
				}
			}
			break;
		// The menu key toggles the left menu and reports the key as not handled.
		case KeyEvent.KEYCODE_MENU:
			toggle();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * SINGLE_TOP lets an existing lock screen on top of the stack be reused instead of stacking a
	 * second one.
	 */
	public void goToGestureVertifyPager() {
		Intent intent = new Intent(this, GestureVerifyActivity.class);
		intent.putExtra("GESTURE_ACTION", GestureVerifyActivity.GESTURE_LOCK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * BaseActivity.isForeground false means the app came back from the background. With a
	 * logged-in user who has a saved gesture and no lock already pending, the gesture screen is
	 * shown; the flag is then set true so this runs once per return.
	 */
	public void judgeBackAndForeground() {
		if (!BaseActivity.isForeground
				&& application.getCurrentUser() != null) {
			String gestureCode = CacheUtil.getGestureCode(this, application
					.getCurrentUser().getUsername());
			if (application.isLogined() && !TextUtils.isEmpty(gestureCode)
					&& !application.isLocked) {
				goToGestureVertifyPager();
			}
			BaseActivity.isForeground = true;
		}

	}

	/**
	 * Records whether the app as a whole is still in front, which judgeBackAndForeground reads on
	 * the next resume.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		BaseActivity.isForeground = SysUtil.isAppOnForeground(CtrlActivity.this);
	}

}
