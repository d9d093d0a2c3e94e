/*
 * Shows one device card with its name, image, on/off toggle and selected state. setDevice must
 * come before the view is created, because initData reads the stored device in onCreateView.
 * updateData refreshes a live view. Tapping the image selects the card and reports it to
 * OnSelectedListener. A user flip of the toggle goes to OnToggledListener, while setOnoff changes
 * the toggle without a report.
 */
package com.renletro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lib.uil.UILUtils;
import com.renletro.R;
import com.renletro.bean.Device;

public class HouseItemFragment extends BaseFragment implements
		CompoundButton.OnCheckedChangeListener {
	private View inflate;
	private TextView mTvHouseName;
	private ToggleButton mTgSwitch;
	private ImageView imgHouse;

	private Device device;
	/**
	 * Stays -1 until setDevice supplies the card's index, which is passed back in both callbacks.
	 */
	private int position = -1;
	private boolean isSelected;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		inflate = inflater.inflate(R.layout.fragment_house_item, container,
				false);
		initView();
		initData();
		setOnListener();

		return inflate;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewGroup parent = (ViewGroup) inflate.getParent();
		parent.removeView(inflate);
	}

	private void initView() {
		mTgSwitch = (ToggleButton) inflate.findViewById(R.id.btn_selected);
		imgHouse = (ImageView) inflate.findViewById(R.id.img_house);
		mTvHouseName = (TextView) inflate.findViewById(R.id.tv_house_name);
	}

	private void setOnListener() {
		imgHouse.setOnClickListener(this);
		mTgSwitch.setOnCheckedChangeListener(this);
	}

	private void initData() {
		if (device != null) {
			mTvHouseName.setText(device.getName());

			// With no image URL a bundled drawable is shown. Otherwise the image loader draws it
			// with the corner radius dimension.
			String image = device.getImage();
			if (image != null) {
				UILUtils.displayImage(image, imgHouse, resources.getDimensionPixelOffset(R.dimen.corner_items));
			}else{
				imgHouse.setImageResource(R.drawable.img_house_small_1);
			}
			
			// needCallback is false, so restoring the stored selection while binding never fires
			// onSelected.
			setSelected(isSelected,false);
			
			// Only onoff == 1 counts as on; every other value shows the toggle unchecked.
			setOnoff(device.getOnoff()==1);
		}

	}

	public void setSelected(boolean isSelected) {
		setSelected(isSelected, true);
	}

	private void setSelected(boolean isSelected, boolean needCallback) {
		this.isSelected = isSelected;
		imgHouse.setSelected(isSelected);
		// Only selection is reported; deselecting updates the image state silently.
		if (isSelected && needCallback &&  selectedListener != null) {
			selectedListener.onSelected(position,device);
		}

	}

	public void setDevice(int position, Device device, boolean isSelected) {
		this.position = position;
		this.device = device;
		this.isSelected = isSelected;
	}
	
	/**
	 * Needs the view to exist: before onCreateView the view fields are null and initData would
	 * throw when a device is set.
	 */
	public void updateData(Device device){
		this.device=device;
		
		initData();
	}

	// switches the toggle without notifying the listener
	public void setOnoff(boolean onoff) {
		mTgSwitch.setOnCheckedChangeListener(null);
		mTgSwitch.setChecked(onoff);
		mTgSwitch.setOnCheckedChangeListener(this);
	}

	private OnToggledListener listener;
	private OnSelectedListener selectedListener;

	public static interface OnToggledListener {
		void onCheckedChanged(int postion, Device device, boolean isChecked);
	}

	public static interface OnSelectedListener {
		void onSelected(int postion, Device device);
	}

	public void setOnToggledListener(OnToggledListener listener) {
		this.listener = listener;
	}

	public void setOnSelectedListener(OnSelectedListener selectedListener) {
		this.selectedListener = selectedListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_house:
			// A tap always selects and never deselects, so deselection must come from the owner
			// calling setSelected(false).
			setSelected(true);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (listener != null) {
			listener.onCheckedChanged(position, device, isChecked);
		}

	}

}
