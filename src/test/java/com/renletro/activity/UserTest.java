/*
 * Walks the signed-in user's screens under Robolectric against the test server: profile and avatar
 * upload, password change, setting, changing and removing the gesture lock, the lock shown on
 * return from the background, and feedback from settings. Screens are chained by building each
 * next activity from the intent its parent started. Results travel back by hand through backTo,
 * and gestures are sent as touch events by draw. Checks read the server's answers, the app's
 * cached gesture settings and, for feedback, the server object's private list through reflection.
 */
package com.renletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.renletro.AppTest;
import com.renletro.R;
import com.renletro.app.MyApp;
import com.renletro.server.StubServer;
import com.renletro.utils.CacheUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** User center, change password, gesture lock, settings. */
public class UserTest extends AppTest {

	/**
	 * The Robolectric application, read for the current user's header and the lock flag.
	 */
	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		// The flag is static and outlives each test, so it is cleared before each one and no
		// earlier test's value remains.
		BaseActivity.isForeground = false;
	}

	@Test
	public void userCenterShowsProfileAndUploadsACroppedAvatar() throws Exception {
		// Storage is reported mounted before the avatar flow, whose crop output is written to a
		// file path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String name = userWithDevices(0);
		UserCenterActivity user = userCenter(name);
		waitFor(() -> name.equals(text(user, R.id.tv_nickname_result)));

		click(user, R.id.img_user);
		// The choice popup's view tagged 2 appears asynchronously; the next assertion shows its
		// click starts the gallery pick.
		waitFor(() -> user.getWindow().getDecorView().findViewWithTag(2) != null);
		user.getWindow().getDecorView().findViewWithTag(2).performClick();
		Intent gallery = shadowOf(user).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri picked = Uri.parse("content://media/internal/images/media/7");
		// A picked image makes the screen start a crop of that same image, with the output
		// location in EXTRA_OUTPUT.
		shadowOf(user).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(user).getNextStartedActivity();
		assertEquals(picked, crop.getData());
		byte[] image = "cropped image".getBytes("UTF-8");
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test plays the crop app by writing known bytes to that output file, so a null result
		// intent is enough.
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			file.write(image);
		}
		shadowOf(user).receiveResult(crop, Activity.RESULT_OK, null);
		waitForToast(user.getString(R.string.change_header_success));

		// The server's stored profile gives the header URL; its bytes must equal the ones written,
		// so the upload carried the cropped file unchanged.
		String header = info(name).getString("header");
		waitFor(() -> header.equals(app.getCurrentUser().getHeader()));
		try (InputStream in = new URL(header).openStream()) {
			assertTrue(Arrays.equals(image, in.readAllBytes()));
		}
		ImageView avatar = (ImageView) user.findViewById(R.id.img_user);
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void changePasswordRefusesTheSameOrAWrongOneThenChangesIt() throws Exception {
		String name = userWithDevices(0);
		UserCenterActivity user = userCenter(name);
		click(user, R.id.layout_manage_account);
		ChangePswActivity psw = next(user, ChangePswActivity.class);
		type(psw, R.id.edit_old_psw, "secret");
		// A five-character new password keeps OK disabled; with six characters the click goes
		// through and is refused only because it matches the old one.
		type(psw, R.id.edit_new_psw, "short");
		assertFalse(psw.findViewById(R.id.btn_ok).isEnabled());
		type(psw, R.id.edit_new_psw, "secret");
		click(psw, R.id.btn_ok);
		waitForToast(psw.getString(R.string.same_psw));
		// A wrong old password with an acceptable new one ends in change_psw_failed.
		type(psw, R.id.edit_old_psw, "wrong1");
		type(psw, R.id.edit_new_psw, "secret2");
		click(psw, R.id.btn_ok);
		waitForToast(psw.getString(R.string.change_psw_failed));

		// Only the old password is retyped; secret2 is still in the new-password field.
		type(psw, R.id.edit_old_psw, "secret");
		click(psw, R.id.btn_ok);
		waitForToast(psw.getString(R.string.change_psw_success));
		waitFor(psw::isFinishing);
		// After the change the server refuses the old password with code 1 and accepts the new one
		// with code 0.
		assertEquals(1, login(name, "secret").getInt("code"));
		assertEquals(0, login(name, "secret2").getInt("code"));
	}

	@Test
	public void gestureIsDrawnTwiceToOpenItsPathKeptChangingAndClosingNeedIt() {
		String name = userWithDevices(0);
		UserCenterActivity user = userCenter(name);
		click(user, R.id.layout_gesture_pwd);
		GesturePasswordActivity settings = next(user, GesturePasswordActivity.class);
		assertEquals(View.GONE, settings.findViewById(R.id.layout_update_gesture_pwd).getVisibility());

		click(settings, R.id.toggle_gesture_pwd);
		GestureEditActivity edit = next(settings, GestureEditActivity.class);
		String tip = text(edit, R.id.text_tip);
		// Three points are too few, which the changed tip shows.
		draw(edit, "123");
		String tooShort = text(edit, R.id.text_tip);
		assertFalse(tip.equals(tooShort));
		// The second drawing differs from the first, so the tip changes again and is animated
		// while the screen stays open.
		draw(edit, "1235");
		draw(edit, "1236");
		assertFalse(tooShort.equals(text(edit, R.id.text_tip)));
		assertNotNull(edit.findViewById(R.id.text_tip).getAnimation());
		assertFalse(edit.isFinishing());
		// Lets delayed main-looper work of up to 1300 ms run before the next attempt; the matching
		// drawing then finishes the screen and stores 1235.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		draw(edit, "1235");
		backTo(settings, edit);
		assertEquals("1235", CacheUtil.getGestureCode(settings, name));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_update_gesture_pwd).getVisibility());

		// Turning the path toggle off is stored at once, and the later edit screen receives it as
		// a false GESTURE_PATH extra.
		click(settings, R.id.toggle_gesture_path);
		assertFalse(CacheUtil.getGesturePath(settings, name));
		click(settings, R.id.layout_update_gesture_pwd);
		GestureVerifyActivity verify = next(settings, GestureVerifyActivity.class);
		// Changing the gesture first needs the current one: a wrong drawing shows the
		// verify-failed tip, and the right one finishes the screen.
		draw(verify, "1478");
		assertEquals(settings.getString(R.string.vertify_gesture_pwd_failed), text(verify, R.id.text_tip));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		draw(verify, "1235");
		// Handing back the verify result makes settings open the edit screen for the new gesture.
		backTo(settings, verify);
		edit = next(settings, GestureEditActivity.class);
		assertFalse(edit.getIntent().getBooleanExtra(GestureEditActivity.GESTURE_PATH, true));
		draw(edit, "9875");
		draw(edit, "9875");
		backTo(settings, edit);
		assertEquals("9875", CacheUtil.getGestureCode(settings, name));

		// Turning the lock off also needs verification: the toggle stays checked until it
		// succeeds, and afterwards the stored code is empty and the change row hidden.
		click(settings, R.id.toggle_gesture_pwd);
		verify = next(settings, GestureVerifyActivity.class);
		assertTrue(((ToggleButton) settings.findViewById(R.id.toggle_gesture_pwd)).isChecked());
		draw(verify, "9875");
		backTo(settings, verify);
		assertEquals("", CacheUtil.getGestureCode(settings, name));
		assertEquals(View.GONE, settings.findViewById(R.id.layout_update_gesture_pwd).getVisibility());
	}

	@Test
	public void backFromTheBackgroundAsksForTheGesture() {
		String name = userWithDevices(0);
		CtrlActivity ctrl = logIn(name, "secret");
		CacheUtil.putGestureCode(ctrl, name, "1235");
		click(ctrl, R.id.layout_user);
		ActivityController<UserCenterActivity> user = Robolectric.buildActivity(UserCenterActivity.class,
				shadowOf(ctrl).getNextStartedActivity()).setup();
		// With no process list set, a full stop and resume does not count as a return from the
		// background, so no lock appears.
		user.pause().stop().restart().resume();
		assertNull(shadowOf(user.get()).getNextStartedActivity());

		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				ctrl.getPackageName(), 1, null);
		// Marking the app's own process as cached makes the next resume count as coming back from
		// the background.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) ctrl.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
		user.pause().stop().restart().resume();
		GestureVerifyActivity lock = next(user.get(), GestureVerifyActivity.class);
		assertTrue(app.isLocked);
		assertEquals(View.VISIBLE, lock.findViewById(R.id.layout_gesture_manager).getVisibility());
		// onKeyDown returns true for back, so the key is consumed and does not leave the lock.
		assertTrue(lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		click(lock, R.id.tv_manager_gesture);
		next(lock, GesturePasswordActivity.class);
		click(lock, R.id.tv_other_account);
		next(lock, LoginActivity.class);

		draw(lock, "1236");
		assertNotNull(lock.findViewById(R.id.text_tip).getAnimation());
		assertFalse(lock.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		// The stored 1235 unlocks: the screen finishes and the app flag clears.
		draw(lock, "1235");
		assertTrue(lock.isFinishing());
		assertFalse(app.isLocked);

		// another account logs in from the lock screen, which ends it: the next return asks again
		String other = register("secret");
		// Each account has its own gesture code, so the other account is locked too once it is
		// current.
		CacheUtil.putGestureCode(ctrl, other, "2468");
		// The process is still marked cached, so this resume locks again.
		user.pause().stop().restart().resume();
		GestureVerifyActivity again = next(user.get(), GestureVerifyActivity.class);
		click(again, R.id.tv_other_account);
		LoginActivity login = next(again, LoginActivity.class);
		type(login, R.id.edit_uid, other);
		type(login, R.id.edit_psw, "secret");
		click(login, R.id.btn_login);
		waitFor(login::isFinishing);
		// Logging in from the lock closes the lock as well as the login screen.
		assertTrue(again.isFinishing());
		ActivityController<CtrlActivity> otherCtrl = Robolectric.buildActivity(CtrlActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		// The new account's control screen also locks on return, with that account's own code.
		otherCtrl.pause().stop().restart().resume();
		next(otherCtrl.get(), GestureVerifyActivity.class);
	}

	@Test
	public void settingsOpensFeedbackWhichChecksItsFieldsInOrderAndTheHouseInfo() throws Exception {
		CtrlActivity ctrl = logIn(userWithDevices(0), "secret");
		click(ctrl, R.id.layout_settings);
		SettingsActivity settings = next(ctrl, SettingsActivity.class);
		click(settings, R.id.layout_feedback);
		FeedbackActivity feedback = next(settings, FeedbackActivity.class);
		// Submit checks the type first, then the description, then the link, with one toast for
		// the first missing field.
		click(feedback, R.id.tv_submit);
		waitForToast(feedback.getString(R.string.input_type));
		click(feedback, R.id.sp_type);
		// The type picker opens as a popup whose first child is a ListView; position 1 is the type
		// stored as Problem.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) ((ViewGroup) popup.getContentView()).getChildAt(0)).performItemClick(null, 1, 1);
		click(feedback, R.id.tv_submit);
		waitForToast(feedback.getString(R.string.input_problem_disc));
		type(feedback, R.id.edit_feedback, "It is too warm");
		click(feedback, R.id.tv_submit);
		waitForToast(feedback.getString(R.string.input_link));
		type(feedback, R.id.edit_link, "me@example.com");
		click(feedback, R.id.tv_submit);
		waitForToast(feedback.getString(R.string.submit_success));
		waitFor(feedback::isFinishing);
		// The server is in a private static field of AppTest, hence get(null); its feedbacks list
		// keeps submissions in order, so the last entry is this one.
		Field server = AppTest.class.getDeclaredField("server");
		Field feedbacks = StubServer.class.getDeclaredField("feedbacks");
		server.setAccessible(true);
		feedbacks.setAccessible(true);
		List<Map<String, String>> stored = (List<Map<String, String>>) feedbacks.get(server.get(null));
		Map<String, String> last = stored.get(stored.size() - 1);
		assertEquals("Problem It is too warm me@example.com",
				last.get("type") + " " + last.get("description") + " " + last.get("link"));

		// Settings is still open under the finished feedback screen and opens the house editor
		// with its title.
		click(settings, R.id.layout_house_edit);
		HouseEditActivity house = next(settings, HouseEditActivity.class);
		assertEquals(house.getString(R.string.text_activity_house_edit_title), text(house, R.id.tv_title));
	}

	/** Drags across the gesture pad through the points of the code (1-9, row by row). */
	private static void draw(Activity activity, String code) {
		// The pad is the first child of the gesture container.
		View pad = ((ViewGroup) activity.findViewById(R.id.gesture_container)).getChildAt(0);
		float x = 0, y = 0;
		for (int i = 0; i < code.length(); i++) {
			int n = code.charAt(i) - '1';
			// Point n is the centre of its cell in a 3 by 3 grid, column n % 3 and row n / 3. For
			// '6', n is 5: column 2 and row 1, so x is 5/6 of the width and y is half the height.
			x = pad.getWidth() * (n % 3 * 2 + 1) / 6f;
			y = pad.getHeight() * (n / 3 * 2 + 1) / 6f;
			// The first point presses down and the rest move; the lift below ends the stroke at
			// the last point.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Hands the finished activity's result back to the one that started it. */
	private static void backTo(Activity from, Activity started) {
		assertTrue(started.isFinishing());
		// Robolectric matches the result to the pending startActivityForResult by this intent, so
		// started must be built from the intent its starter launched.
		shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
	}

	/** Logs in and opens the user center from the control screen's menu. */
	private static UserCenterActivity userCenter(String name) {
		CtrlActivity ctrl = logIn(name, "secret");
		click(ctrl, R.id.layout_user);
		return next(ctrl, UserCenterActivity.class);
	}

	private static JSONObject info(String name) throws Exception {
		// The login action's message object is the user's stored profile.
		return login(name, "secret").getJSONObject("message");
	}

	private static JSONObject login(String name, String password) throws Exception {
		// The server's login answer, parsed: code 0 accepts, and message carries the profile.
		return new JSONObject(call("user.php", "action", "login", "loginid", name, "regtype", 0, "password", password));
	}
}
