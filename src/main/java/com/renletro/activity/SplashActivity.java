/*
 * Picks the first screen from a "shown" flag in the "guide" preferences. Unset, it shows a pager
 * of guide images and stays open; set, it starts CtrlActivity with a read-back user, or else
 * LoginActivity, and finishes. Tapping the start button sets the flag, so the guide appears only
 * until that tap.
 */
package com.renletro.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renletro.R;
import com.renletro.bean.ShushibaoUser;
import com.renletro.fragment.GuideFragment;

/**
 * The launcher: shows the guide pages on the first start, then the login screen; later starts
 * go straight to the control screen while a saved user is still valid.
 */
public class SplashActivity extends BaseLoginActivity {

	/**
	 * The pager's page count and the last-page test both come from this array's length.
	 */
	private static final int[] GUIDE_IMAGES = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_splash);
		super.onCreate(savedInstanceState);
		final SharedPreferences sp = getSharedPreferences("guide", MODE_PRIVATE);
		if (!sp.getBoolean("shown", false)) {
			showGuide();
			// Returns without finish so the splash stays up as the guide's host.
			return;
		}
		ShushibaoUser user = readUser();
		if (user != null) {
			// Hands the read user to the application as signed in before CtrlActivity starts.
			application.setUser(user, true);
			startActivity(new Intent(this, CtrlActivity.class));
		} else {
			startActivity(new Intent(this, LoginActivity.class));
		}
		finish();
	}

	private void showGuide() {
		final View start = findViewById(R.id.btn_start);
		start.setOnClickListener(this);
		ViewPager pager = (ViewPager) findViewById(R.id.pager_guide);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				GuideFragment fragment = new GuideFragment();
				fragment.setResId(GUIDE_IMAGES[position]);
				return fragment;
			}

			@Override
			public int getCount() {
				return GUIDE_IMAGES.length;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only the last page, index 2 of 3, shows the start button; paging back hides it
				// again.
				start.setVisibility(position == GUIDE_IMAGES.length - 1 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_start) {
			// commit writes synchronously, so the flag is stored before the activity finishes.
			getSharedPreferences("guide", MODE_PRIVATE).edit().putBoolean("shown", true).commit();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	@Override
	protected String getTopBarTitle() {
		return null;
	}
}
