/*
 * Shows one guide image. setResId stores a drawable id that onCreateView loads, so it must be
 * called before the view is created; otherwise the id stays 0.
 */
package com.renletro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renletro.R;

/**
 * 引导页使用
 * 
 */
public class GuideFragment extends Fragment {
	private int imgResId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_guide, container,
				false);
		ImageView imgGuide = (ImageView) layout.findViewById(R.id.img_guide);
		imgGuide.setImageResource(imgResId);
		return layout;
	}

	/**
	 * Only the field changes; an already created view is not updated.
	 */
	public void setResId(int imgResId) {
		this.imgResId = imgResId;
	}

}
