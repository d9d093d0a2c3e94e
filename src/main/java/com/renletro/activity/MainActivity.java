/*
 * Shows the current user's houses in a ViewPager and, below it, the devices of the selected house,
 * all fetched from user.php with action housedevices. initData fills houseList. initPager then
 * builds one page per house, and initDeviceList copies the selected house's devices into
 * currentDeviceList, which DevicesAdapter draws. Each page change repeats that last step. Tapping
 * a device returns its type and id as the activity result and closes the screen. The toggle posts
 * an on/off request to device.php for every device of the current house, and the button opens
 * CtrlActivity.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.lib.json.JSONUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.adapter.MyAdapter;
import com.renletro.bean.Device;
import com.renletro.bean.HouseDevices;
import com.renletro.fragment.MainPagerFragment;
import com.renletro.myviews.InnerListview;
import com.renletro.myviews.MyIndicator;
import com.renletro.utils.PostUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe:APP主页面
 */
public class MainActivity extends BaseUserActivity{

	private TextView mTvHouse; // 房屋名称
	private ViewPager mPager; // 房屋 itemPager
	private DevicesAdapter mAdapter;
	/**
	 * Indexed in getView by modelid minus one, modulo 5, so the order of these entries fixes which
	 * label each modelid shows.
	 */
	private static final int[] mModeNameRes = { // 模式名字资源
			R.string.text_ctrl_activity_tv_manual,
			R.string.text_ctrl_activity_tv_energy_saving,
			R.string.text_ctrl_activity_tv_comfortable,
			R.string.text_ctrl_activity_tv_customize,
			R.string.text_ctrl_activity_tv_temp_ctrl };

	/**
	 * Houses from the last successful housedevices reply; it stays empty until then, which
	 * initDeviceList and onOffList both test before touching the pager.
	 */
	private ArrayList<HouseDevices> houseList = new ArrayList<HouseDevices>();

	/**
	 * Rows drawn by DevicesAdapter, rebuilt in place by initDeviceList so the adapter keeps
	 * reading the same list object.
	 */
	private ArrayList<Device> currentDeviceList= new ArrayList<Device>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initView runs before initData because the request callback writes to mTvHouse and
		// mAdapter, which initView creates.
		initView();
		initData();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting indicator is shown on gaining focus only under the inherited isFirst and
		// loadedBeforeFocus flags; the success, error and failure branches of initData each end by
		// hiding it.
		if (hasFocus && isFirst && !loadedBeforeFocus) {
			showWaiting();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 获取设备数据
	 */
	private void initData() {
		final int userid = application.getCurrentUser().getUserid();
		RequestParams params = new RequestParams();
		params.put("action", "housedevices");
		params.put("userid", userid);
		PostUtils.post(this, "user.php", params,
				new PostUtils.OnReceiceListener() {
					private String logTag = "MainActivity:initData():";

					@Override
					public void onSuccess(String msg) {
						try {
							JSONObject js = new JSONObject(msg);
							String message = js.optString("message", "");
							// The anonymous TypeToken subclass keeps the generic list type, so the
							// "message" string is parsed as a list of HouseDevices.
							Type type = new TypeToken<ArrayList<HouseDevices>>() {
							}.getType();
							ArrayList<HouseDevices> list = (ArrayList<HouseDevices>) JSONUtils
									.parseJSONArray(message, type);
							// initPager must run before initDeviceList, which reads the current
							// page from mPager, the field initPager assigns.
							if (list != null) {
								houseList.clear();
								houseList.addAll(list);
								initPager();
								initDeviceList();
							} else {
								hideWaiting();
							}

						} catch (JSONException e) {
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

			private void initView() {
		mTvHouse = (TextView) findViewById(R.id.tv_house);
		InnerListview listDevices = (InnerListview) findViewById(R.id.list_devices);
		mAdapter = new DevicesAdapter();
		listDevices.setAdapter(mAdapter);
		listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes currentDeviceList, the same list the adapter draws, so the
				// tapped row and the returned device match.
				Device device = currentDeviceList.get(position);
				Integer type=device.getType();
				Integer deviceid = device.getDeviceid();
				// 单击设备对设备进行控制
				Intent data = new Intent();
				data.putExtra("type", type);
				data.putExtra("deviceid", deviceid);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		ToggleButton mTgSwitch = (ToggleButton) findViewById(R.id.toggle_switch);// 开关按钮
		mTgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				onOffList(isChecked);
			}
		});

		findViewById(R.id.btn_goto_ctrl).setOnClickListener(this);// 前往控制页
	}

	private void initPager() {
		final MyIndicator indicator = (MyIndicator) findViewById(R.id.pager_indicator);
		// The indicator and the pager both count one entry per house.
		indicator.setCount(houseList.size());
		mPager = (ViewPager) findViewById(R.id.pager_main);
		mPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				indicator.updateOffset(position);// 更新指示器
				initDeviceList();// 更新房屋与设备内容
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

			/**
	 * 更新房屋与设备内容
	 */
	private void initDeviceList() {
		// A user without houses has nothing to show.
		if (houseList.isEmpty()) {
			hideWaiting();
			return;
		}
		// The pager has houseList.size() pages, so the current page index is always a valid index
		// into houseList here.
		HouseDevices currentHouse = houseList.get(mPager.getCurrentItem());
		mTvHouse.setText(currentHouse.getName());
		List<Device> devices = currentHouse.getDevices();
		currentDeviceList.clear();
		if (devices !=null && devices.size()>0) {
			for (Device device : devices) {
				// Devices with a null type are skipped; of types 0, 1 and 2, only 0 and 1 are
				// listed.
				if (device.getType() !=null && device.getType() < 2) {// 只添加类型小于2的设备
					currentDeviceList.add(device);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
		hideWaiting();
	}

	class DevicesAdapter extends MyAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View inflate;
			ViewHoler holder;
			if (convertView == null) {
				// Each row is inflated once, and its holder is stored in the tag so recycled rows
				// skip findViewById.
				inflate = getLayoutInflater().inflate(R.layout.item_list_devices, null);
				holder = new ViewHoler();
				holder.tvDevice = (TextView) inflate.findViewById(R.id.tv_device);
				holder.tvTemp = (TextView) inflate.findViewById(R.id.tv_temp);
				holder.tvMode = (TextView) inflate.findViewById(R.id.tv_mode);
				inflate.setTag(holder);
			} else {
				inflate = convertView;
				holder = (ViewHoler) convertView.getTag();
			}

			Device device = currentDeviceList.get(position);
			holder.tvDevice.setText(device.getName());
			resources.getStringArray(R.array.device_type);
			// The format string receives an empty string as its first argument and the temperature
			// as its second.
			holder.tvTemp.setText(String.format(purseString(R.string.text_activity_main_item_tv_temp),"", device.getTempure()));
			int modelid = device.getModelid();
			// Example: modelid 1 gives index 0, modelid 5 gives index 4, and modelid 6 wraps back
			// to index 0.
			holder.tvMode.setText(mModeNameRes[(modelid-1) % 5]);
			return inflate;
		}

		@Override
		public int getCount() {
			return currentDeviceList.size();
		}
	}

	class ViewHoler {
		TextView tvDevice; // 设备名字
		TextView tvTemp;
		TextView tvMode; // 模式显示
	}

	@Override
	protected String getTopBarTitle() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only btn_goto_ctrl is registered with this listener, in initView.
		case R.id.btn_goto_ctrl:
			gotoCtrl();
			break;
		}
	}

	/**
	 * 前往控制界面
	 */
	private void gotoCtrl(){
		Intent inGotoCtrl = new Intent(this, CtrlActivity.class);
		startActivity(inGotoCtrl);
	}

	/**
	 * 一键开关
	 */
	private void onOffList(boolean state){
		int onoff = 0;
		// Before the houses have loaded, or for a user without houses, there is nothing to switch.
		if (houseList.isEmpty()) {
			return;
		}
		int currentItem = mPager.getCurrentItem();
		StringBuffer devices = new StringBuffer();
		List<Device> deviceList = houseList.get(currentItem).getDevices();
		if (deviceList ==null || deviceList.size()==0){
			return;
		}else {
			// Every device of the house is sent, whatever its type, as a comma-separated id list
			// with no trailing comma; ids 3, 7 and 9 give "3,7,9".
			for (int i = 0; i < deviceList.size(); i++) {
				devices.append(deviceList.get(i).getDeviceid());
				devices.append(i < deviceList.size() - 1 ? "," : "");
			}
		}

		if (state) {
			onoff=1;
		}
		RequestParams params = new RequestParams();
		params.put("action", "onofflist");
		params.put("onoff", onoff);
		params.put("devices", devices.toString());
		params.put("userid", application.getCurrentUser().getUserid());
		PostUtils.post(this, "device.php", params, new PostUtils.OnReceiceListener() {
			private String logTag = "MainActivity:onOffList():";

			// The reply is ignored, and the toggle is not reset on error or failure.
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

	class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each call builds a new fragment holding the house at that position.
			HouseDevices houseDevices = houseList.get(position);
			MainPagerFragment mpf = new MainPagerFragment();
			mpf.setData(houseDevices);
			return mpf;
		}

		@Override
		public int getCount() {
			return houseList.size();
		}

	}
}
