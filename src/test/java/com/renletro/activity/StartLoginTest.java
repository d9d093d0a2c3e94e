/*
 * Checks the start screen's routing and the login screen's checks against a registered account. A
 * first splash shows the guide and opens login, later splashes open login unless a saved user is
 * still within its keep time, and the save time in shared preferences is backdated to show when it
 * runs out. The login test goes through empty id, empty password and wrong password before a real
 * login, then checks that the id is prefilled.
 */
package com.renletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renletro.AppTest;
import com.renletro.R;
import com.renletro.app.MyApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Start, and log in with account and password. */
public class StartLoginTest extends AppTest {

	@Test
	public void firstStartShowsGuideThenLoginAndLaterStartSkipsLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.pager_guide);
		// The guide has three pages, and the start button becomes visible only on the last, index
		// 2.
		assertEquals(3, pager.getAdapter().getCount());
		View start = splash.findViewById(R.id.btn_start);
		assertEquals(View.GONE, start.getVisibility());
		pager.setCurrentItem(2);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		next(splash, LoginActivity.class);

		// no saved user: the login screen, without the guide
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The guide is shown only once; this second splash goes straight to login.
		next(splash, LoginActivity.class);

		String name = register("secret1");
		logIn(name, "secret1");
		((MyApp) RuntimeEnvironment.getApplication()).setUser(null, false);
		// With the in-memory user cleared, the new splash picks up the user saved at login and
		// opens the control screen, as the username check confirms.
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		next(splash, CtrlActivity.class);
		assertEquals(name, ((MyApp) RuntimeEnvironment.getApplication()).getCurrentUser().getUsername());

		// a user saved longer ago than the keep time no longer skips the login
		RuntimeEnvironment.getApplication().getSharedPreferences("base64", Context.MODE_PRIVATE).edit()
				.putLong("save_time", System.currentTimeMillis() - 10080001L).commit();
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// With save_time moved back past the keep time, the saved user is ignored and the login
		// screen opens again.
		next(splash, LoginActivity.class);
	}

	@Test
	public void loginChecksFieldsAndPasswordAndPrefillsTheId() {
		String name = register("secret2");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The checks come in order, empty id, then empty password, then wrong password, each with
		// its own toast.
		click(login, R.id.btn_login);
		waitForToast(login.getString(R.string.no_loginid));
		type(login, R.id.edit_uid, name);
		click(login, R.id.btn_login);
		waitForToast(login.getString(R.string.no_psw));
		type(login, R.id.edit_psw, "wrong");
		click(login, R.id.btn_login);
		waitForToast(login.getString(R.string.log_wrong));
		// No screen is started after a refused login.
		assertNull(shadowOf(login).getNextStartedActivity());

		logIn(name, "secret2");
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		assertTrue(app.isLogined());
		assertEquals(name, app.getCurrentUser().getUsername());
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A fresh login screen fills in the last logged-in id and, although a user is logged in,
		// stays open.
		assertEquals(name, text(again, R.id.edit_uid));
		assertFalse(again.isFinishing());
	}
}
