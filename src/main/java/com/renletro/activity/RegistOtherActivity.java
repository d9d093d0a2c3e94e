/*
 * Hosts two registration tabs, one by mail and one by id, on the tab host that TabActivity sets
 * up.
 */
package com.renletro.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.renletro.R;
import com.renletro.fragment.IdRegistFragment;
import com.renletro.fragment.MailRegistFragment;

public class RegistOtherActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout holding the tab host is set before super.onCreate. TabActivity.onCreate calls
		// initTab, which looks the tab host up right away.
		setContentView(R.layout.activity_regist_other);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTab() {
		
		// The three arrays are matched by index: tab 0 is mail and tab 1 is id.
		Class<? extends Fragment>[] fragments = new Class[] { MailRegistFragment.class, IdRegistFragment.class };
		String[] titles = new String[] { this.purseString(R.string.text_activity_regist_other_title_mail), this.purseString(R.string.text_activity_regist_other_title_id) };
		String[] tabSpecs = new String[] { "mail", "id" };

		addTab(fragments, titles, tabSpecs);
	}

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_activity_regist_other_title);
	}

}
