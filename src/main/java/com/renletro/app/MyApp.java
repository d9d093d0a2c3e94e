package com.renletro.app;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renletro.bean.ShushibaoUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the signed-in user and the open screens of the login and retrieve flows, and initialises
 * the ImageLoader.
 */
public class MyApp extends Application {

	/** True while the gesture lock screen is up, so it is not opened again. */
	public boolean isLocked;

	/**
	 * null until setUser is called, and again after logout.
	 */
	private ShushibaoUser user;
	private boolean logined;
	/**
	 * These hold activities until clearLogin or clearRetrieve finishes them.
	 */
	private final List<Activity> logins = new ArrayList<Activity>();
	private final List<Activity> retrieves = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity, so ImageLoader is ready before any screen
		// uses it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public ShushibaoUser getCurrentUser() {
		return user;
	}

	public void setUser(ShushibaoUser user, boolean logined) {
		this.user = user;
		// logined is kept apart from user, so a user can be set without being logined.
		this.logined = logined;
	}

	public boolean isLogined() {
		return logined;
	}

	/** Drops the user and the one saved by BaseLoginActivity.saveUser. */
	public void logout() {
		user = null;
		logined = false;
		// commit is synchronous, so the saved user is gone before logout returns.
		getSharedPreferences("base64", MODE_PRIVATE).edit().putString("user", null).putLong("save_time", 0).commit();
	}

	public void addLogin(Activity activity) {
		logins.add(activity);
	}

	/** Finishes the screens of the login and registration flow. */
	public void clearLogin() {
		finishAll(logins);
	}

	public void addRetrieve(Activity activity) {
		retrieves.add(activity);
	}

	/** Finishes the screens of the password-retrieve flow. */
	public void clearRetrieve() {
		finishAll(retrieves);
	}

	private static void finishAll(List<Activity> activities) {
		for (Activity activity : activities) {
			activity.finish();
		}
		// Cleared after the loop, not inside it, so the iteration never meets a changed list.
		activities.clear();
	}
}
