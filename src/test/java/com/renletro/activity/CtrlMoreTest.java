/*
 * Covers control-screen behaviour beyond the basics: wind speed, work mode, the device pager, push
 * refresh, the exit menu and double back. Most tests log in through the launcher as a user whose
 * devices were added on the server, act on the screen, then poll the server's copy of a device
 * field with waitFor until the app's request has landed. id() and field() read that server state,
 * with the user name taken from the user the app holds as logged in. push() sends the broadcast a
 * JPush message would, carrying a device id as JSON.
 */
package com.renletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.renletro.AppTest;
import com.renletro.R;
import com.renletro.app.MyApp;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Wind speed, work mode, picking a device, push refresh, log out and leave. */
public class CtrlMoreTest extends AppTest {

	/** Logs in a user with devices of types 0, 0, 1 and waits for the first device on screen. */
	private static CtrlActivity ctrl() {
		// Two air conditioners (type 0) and one floor heater (type 1); "secret" is the password
		// userWithDevices gives.
		final CtrlActivity ctrl = logIn(userWithDevices(0, 0, 1), "secret");
		waitFor(() -> "Device 1".equals(text(ctrl, R.id.tv_device_name)));
		return ctrl;
	}

	/** The id of the logged-in user's device at this index. */
	static int id(int index) {
		// Reads the user name from the app's current user, so this only works after a login;
		// indexes follow the order the devices were added.
		return deviceIds(((MyApp) RuntimeEnvironment.getApplication()).getCurrentUser().getUsername())[index];
	}

	static int field(int id, String name) {
		// A non-numeric or empty field throws NumberFormatException, which waitFor turns into an
		// AssertionError.
		return Integer.parseInt(deviceField(id, name));
	}

	@Test
	public void windSpeedIsSentAndOnlyAirConditioningHasIt() throws Exception {
		CtrlActivity ctrl = ctrl();
		final int id = id(0);
		assertTrue(((RadioButton) ctrl.findViewById(R.id.radiobtn_auto)).isChecked());
		click(ctrl, R.id.radiobtn_low);
		// The server stores low as windspeed 2 and high as 0.
		waitFor(() -> field(id, "windspeed") == 2);
		click(ctrl, R.id.radiobtn_high);
		waitFor(() -> field(id, "windspeed") == 0);
		// Switching to floor heating hides the wind and mode controls.
		click(ctrl, R.id.rb_floor_htg);
		assertEquals(View.GONE, ctrl.findViewById(R.id.layout_mode_ctrl).getVisibility());
	}

	@Test
	public void workModeIsSavedAndShownAndAFailureToasts() throws Exception {
		CtrlActivity ctrl = ctrl();
		int id = id(0);
		String[] modes = ctrl.getResources().getStringArray(R.array.ac_modes);
		// A new device's work mode is shown as the name at index 4 of ac_modes.
		assertEquals(modes[4], text(ctrl, R.id.tv_mode_result));
		click(ctrl, R.id.tv_edit);
		click(ctrl, R.id.layout_work_mode);
		final WorkModeActivity work = next(ctrl, WorkModeActivity.class);
		ListView list = (ListView) work.findViewById(R.id.list_work_modes);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The mode screen closes itself once the server accepts the choice, so finishing means the
		// save landed.
		waitFor(work::isFinishing);
		assertEquals(1, field(id, "workmode"));
		// Robolectric does not pass the result back on its own. It is handed to the control screen
		// with the code and intent the mode screen set.
		shadowOf(ctrl).receiveResult(new Intent(ctrl, WorkModeActivity.class), shadowOf(work).getResultCode(),
				shadowOf(work).getResultIntent());
		assertEquals(modes[1], text(ctrl, R.id.tv_mode_result));

		// the device is gone from the server: the choice fails and the screen stays
		click(ctrl, R.id.layout_work_mode);
		WorkModeActivity again = next(ctrl, WorkModeActivity.class);
		// Deletes the device after the mode screen opened, so this choice's request is refused.
		call("device.php", "action", "delete", "deviceid", id);
		list = (ListView) again.findViewById(R.id.list_work_modes);
		list.performItemClick(list.getChildAt(2), 2, 2);
		waitForToast(again.getString(R.string.set_failed));
		assertFalse(again.isFinishing());
	}

	@Test
	public void arrowsMoveThePagerAndTappingAPageSelectsItsDevice() throws Exception {
		// Three air conditioners, so all three share one pager.
		final CtrlActivity ctrl = logIn(userWithDevices(0, 0, 0), "secret");
		waitFor(() -> "Device 1".equals(text(ctrl, R.id.tv_device_name)));
		ViewPager pager = (ViewPager) ctrl.findViewById(R.id.multiViewPager_house_select);
		assertEquals("Device 1", middle(pager));
		click(ctrl, R.id.img_right);
		click(ctrl, R.id.img_right);
		// Two right arrows from page 0 reach page 2, and two left arrows return to 0.
		assertEquals(2, pager.getCurrentItem());
		click(ctrl, R.id.img_left);
		click(ctrl, R.id.img_left);
		assertEquals(0, pager.getCurrentItem());
		// paged away and back, the first device's page still follows the main switch
		click(ctrl, R.id.toggle_switch);
		// Each switch press flips the first device: on, then off, then on again.
		waitFor(() -> field(id(0), "onoff") == 0);
		// The page's own toggle must follow the main switch after paging away and back.
		assertFalse(((ToggleButton) page(pager, "Device 1").findViewById(R.id.btn_selected)).isChecked());
		click(ctrl, R.id.toggle_switch);
		waitFor(() -> field(id(0), "onoff") == 1);

		View first = page(pager, "Device 1").findViewById(R.id.img_house);
		View second = page(pager, "Device 2").findViewById(R.id.img_house);
		assertTrue(first.isSelected());
		second.performClick();
		assertEquals("Device 2", text(ctrl, R.id.tv_device_name));
		assertTrue(second.isSelected());
		assertFalse(first.isSelected());
		// the main switch now acts on the second device
		click(ctrl, R.id.toggle_switch);
		final int id = id(1);
		waitFor(() -> field(id, "onoff") == 0);
		// The first device keeps onoff 1; only the selected one was switched.
		assertEquals(1, field(id(0), "onoff"));
		// tapped back and forth before the first reply is in: the device tapped last fills the
		// screen, with its own latest state
		call("device.php", "action", "lock", "deviceid", id, "locked", 1);
		first.performClick();
		second.performClick();
		// The lock showing means the second device's reply has arrived.
		waitFor(() -> ((ToggleButton) ctrl.findViewById(R.id.toggle_lock)).isChecked());
		// Leaves time for a late reply for the first device to arrive and run; it must not take
		// the screen back.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Device 2", text(ctrl, R.id.tv_device_name));
	}

	/** The device page with this name. */
	private static View page(ViewGroup pager, String name) {
		// Only pages the pager currently holds as child views can be found.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (name.equals(((TextView) page.findViewById(R.id.tv_house_name)).getText().toString())) {
				return page;
			}
		}
		throw new AssertionError("no page " + name);
	}

	/** The name on the page in the middle of the pager (where the user sees the current device). */
	private static String middle(ViewGroup pager) {
		// The centre in the pager's scrolled coordinates; e.g. scrollX 0 and width 1080 give 540,
		// and the page whose centre is nearest wins.
		int centre = pager.getScrollX() + pager.getWidth() / 2;
		View middle = pager.getChildAt(0);
		for (int i = 1; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (Math.abs(page.getLeft() + page.getWidth() / 2 - centre) < Math.abs(middle.getLeft() + middle.getWidth() / 2 - centre)) {
				middle = page;
			}
		}
		return ((TextView) middle.findViewById(R.id.tv_house_name)).getText().toString();
	}

	@Test
	public void aPushForTheDeviceOnScreenRefreshesIt() throws Exception {
		final CtrlActivity ctrl = ctrl();
		int id = id(0);
		// Sets work mode 2 and the lock on the server only, so the screen can only show them after
		// fetching again.
		call("device.php", "action", "workmode", "deviceid", id, "workmode", 2);
		call("device.php", "action", "lock", "deviceid", id, "locked", 1);
		final String dry = ctrl.getResources().getStringArray(R.array.ac_modes)[2];

		// not for the device on screen: no refresh (a refresh's reply would be in by then)
		push(id(1));
		// Idling, sleeping and idling once more gives a refresh request and its reply time to come
		// through, had one been sent.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dry.equals(text(ctrl, R.id.tv_mode_result)));
		// stopped and started again, the screen keeps a single push receiver
		Instrumentation instrumentation = new Instrumentation();
		// A full stop, restart and start cycle registers the receiver again in onStart if the
		// screen does that.
		instrumentation.callActivityOnStop(ctrl);
		instrumentation.callActivityOnRestart(ctrl);
		instrumentation.callActivityOnStart(ctrl);
		// Counts only receivers of the MessageReceiver type on the application; more than one
		// would mean a stop left one behind.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.getBroadcastReceiver() instanceof CtrlActivity.MessageReceiver).count());
		push(id);
		waitFor(() -> dry.equals(text(ctrl, R.id.tv_mode_result)));
		assertTrue(((ToggleButton) ctrl.findViewById(R.id.toggle_lock)).isChecked());
	}

	private static void push(int deviceid) {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		intent.addCategory("com.renletro");
		// The extra is JSON such as {"deviceid":12}.
		intent.putExtra(JPushInterface.EXTRA_EXTRA, "{\"deviceid\":" + deviceid + "}");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	@Test
	public void exitMenuLogsOut() {
		CtrlActivity ctrl = ctrl();
		click(ctrl, R.id.img_menu);
		click(ctrl, R.id.layout_exit);
		shadowOf(Looper.getMainLooper()).idle();
		// The exit row opens the pop menu.
		assertTrue(ctrl.findViewById(R.id.layout_pop_menu).isShown());
		// back closes the menu, the exit row opens it again
		back(ctrl);
		// Closed by back, the menu's view is gone from the hierarchy.
		assertEquals(null, ctrl.findViewById(R.id.layout_pop_menu));
		click(ctrl, R.id.layout_exit);
		shadowOf(Looper.getMainLooper()).idle();
		// The item tagged with the Integer 1 is the one that logs out and opens the login screen.
		ctrl.findViewById(R.id.layout_pop_menu_items).findViewWithTag(1).performClick();
		next(ctrl, LoginActivity.class);
		assertTrue(ctrl.isFinishing());
		// A fresh launch must land on the login screen, so the logged-in user was not kept.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		next(splash, LoginActivity.class);
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		CtrlActivity ctrl = ctrl();
		SecurityManager old = System.getSecurityManager();
		// Allows every permission check but turns System.exit into a SecurityException carrying
		// the status, so the exit can be seen without ending the test run.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back(ctrl);
			waitForToast(ctrl.getString(R.string.text_ctrl_activity_back_to_home));
			// Moves the looper clock 2100 ms, past the two-second window, so the next back counts
			// as a first press again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			ShadowToast.reset();
			back(ctrl);
			waitForToast(ctrl.getString(R.string.text_ctrl_activity_back_to_home));
			assertFalse(ctrl.isFinishing());
			try {
				// A third press within the window calls exit, which the manager turns into the
				// exception.
				back(ctrl);
				fail("no exit");
			} catch (SecurityException e) {
				assertEquals("exit 0", e.getMessage());
			}
			assertTrue(ctrl.isFinishing());
		} finally {
			// Puts back the earlier manager even if an assertion failed.
			System.setSecurityManager(old);
		}
	}

	private static void back(Activity activity) {
		// Sends only a key-down, then runs what it queued on the main looper.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
