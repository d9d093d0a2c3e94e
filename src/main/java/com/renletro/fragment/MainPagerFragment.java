/*
 * Shows the main page readings. PM, TVOC and humidity are always filled with 0 (PM and TVOC also
 * with the good level). The temperature is the average over devices from setData whose type is set
 * and below 2. setData must come before onCreateView, because initData runs only there.
 */
package com.renletro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renletro.R;
import com.renletro.bean.Device;
import com.renletro.bean.HouseDevices;

import java.util.List;

public class MainPagerFragment extends BaseFragment {
	
	private View inflate;
	private TextView mTvTemp;
	private TextView mTvPM;
	private TextView mTvTVOC;
	private TextView mTvHumidity;
	private HouseDevices mHouseDevices;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflate = inflater.inflate(R.layout.fragment_main_pager,
				container, false);
		initView();
		initData();
		return this.inflate;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewGroup parent = (ViewGroup) inflate.getParent();
		parent.removeView(inflate);
	}

	private void initView() {
		mTvTemp = (TextView) this.inflate.findViewById(R.id.tv_temp);
		mTvPM = (TextView) this.inflate.findViewById(R.id.tv_pm);
		mTvTVOC = (TextView) this.inflate.findViewById(R.id.tv_tvoc);
		mTvHumidity = (TextView) this.inflate.findViewById(R.id.tv_humidity);
	}

	private void initData() {
		mTvPM.setText(String.format(
				purseString(R.string.text_activity_main_tv_pm),
				"  " + "0", "  "
						+ purseString(R.string.level_good)));
		mTvTVOC.setText(String.format(
				purseString(R.string.text_activity_main_tv_tvoc),
				"  " + "0", "  "
						+ purseString(R.string.level_good)));
		mTvHumidity.setText(String.format(
				purseString(R.string.text_activity_main_tv_humidity), "  "
						+ "0", "  "));

		// average temperature over devices with a type below 2
		float tempue = 0;
		// With no house data, a null list or an empty list, the temperature stays 0.
		if (mHouseDevices != null) {
			List<Device> devices = mHouseDevices.getDevices();
			if (devices != null && devices.size() > 0) {
				int count = 0;
				for (Device device : devices) {
					float temp=device.getTempure();
					// Example: types 0, 1, 3 with temperatures 20, 24, 30 give count 2 and an
					// average of 22; a device with a null type is skipped.
					if (device.getType() != null && device.getType()<2) {
						count++;
						tempue+=temp;
					}
					
				}
				
				// Guards the division: with no matching device the sum stays 0 and is shown as 0.
				if (count>0) {
					tempue=tempue/count;
				}
			}
		}
		// The int cast drops the fraction toward zero, so 22.7 shows as "22".
		mTvTemp.setText((int) tempue+"");
	}

	@Override
	public void onClick(View v) {

	}
	
	/**
	 * Only stores the reference; a view that already exists is not refreshed.
	 */
	public void setData(HouseDevices houseDevices){
		this.mHouseDevices=houseDevices;
	}

}
