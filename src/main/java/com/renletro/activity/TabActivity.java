/*
 * Base for screens built from fragment tabs. onCreate calls the subclass's initTab after the
 * parent is created. initTab passes fragment classes, titles and tab tags to addTab, which fills
 * the FragmentTabHost.
 */
package com.renletro.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.renletro.R;

public abstract class TabActivity  extends BaseLoginActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate, so subclasses must set a layout holding android.R.id.tabhost
		// before calling super.
		initTab();
	}
	
	protected void addTab(Class<? extends Fragment>[] fragments, String[] titles, String[] tabSpecs) {
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// Loops over fragments.length, so titles and tabSpecs must be at least as long or indexing
		// throws. Each tab gets its own inflated indicator and a null argument bundle.
		for (int i = 0; i < fragments.length; i++) {
			View tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator, null);
			TextView tvTab = (TextView) tabIndicator.findViewById(R.id.tv_tab);
			tvTab.setText(titles[i]);

			tabHost.addTab(tabHost.newTabSpec(tabSpecs[i]).setIndicator(tabIndicator), fragments[i], null);

		}
	}

	protected abstract void initTab();

}
