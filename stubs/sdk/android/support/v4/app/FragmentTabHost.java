/*
 * Stand-in for the support library's FragmentTabHost (absent from support-v4 r7): a TabHost whose
 * tabs attach and detach their fragments in the given container when the current tab changes.
 * Its layout holds a TabWidget @android:id/tabs and a FrameLayout @android:id/tabcontent, as
 * TabHost.setup() needs; the tabs' indicators stand in that TabWidget, and a tap selects its tab.
 */
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

	private final Map<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
	private Context mContext;
	private FragmentManager mFragmentManager;
	private int mContainerId;
	private TabInfo mLastTab;

	private static class TabInfo {
		final Class<?> clss;
		final Bundle args;
		Fragment fragment;

		TabInfo(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}
	}

	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets up the tab widget; fragments go into the view containerId. */
	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		mContext = context;
		mFragmentManager = manager;
		mContainerId = containerId;
		setOnTabChangedListener(this);
	}

	/** Adds a tab showing a fragment of class clss (made with args). */
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(mContext);
			}
		});
		TabInfo info = new TabInfo(clss, args);
		// after a re-creation the fragment manager already holds the tab's fragment
		info.fragment = mFragmentManager.findFragmentByTag(tabSpec.getTag());
		mTabs.put(tabSpec.getTag(), info);
		super.addTab(tabSpec);
	}

	/** This host's TabHost (Robolectric's) adds each tab's indicator to itself: it goes into the TabWidget. */
	@Override
	public void addView(View child) {
		getTabWidget().addView(child);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// a TabHost may add the first tab without reporting the change (Robolectric's does)
		onTabChanged(getCurrentTabTag());
	}

	@Override
	public void onTabChanged(String tabId) {
		TabInfo tab = mTabs.get(tabId);
		if (tab == null || tab == mLastTab) {
			return;
		}
		getTabWidget().setCurrentTab(getCurrentTab());
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if (mLastTab != null && mLastTab.fragment != null) {
			ft.detach(mLastTab.fragment);
		}
		if (tab.fragment == null) {
			tab.fragment = Fragment.instantiate(mContext, tab.clss.getName(), tab.args);
			ft.add(mContainerId, tab.fragment, tabId);
		} else {
			ft.attach(tab.fragment);
		}
		mLastTab = tab;
		ft.commit();
	}
}
