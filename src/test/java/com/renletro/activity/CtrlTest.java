/*
 * Drives the control screen's pager, switches, lock, temperature arc, mode buttons and curve menu,
 * checking both what the screen shows and what the server then holds. open() logs in and waits for
 * a device name, and waitInfo polls a server field as text until it matches. The temperature and
 * mode faces swap by an animation that idle() drives on the main looper's clock. flipToModes and
 * assertTempFace check which face is up. drag() feeds raw touch events so the arc sees a down,
 * moves and an up, and setOffline reaches into the server by reflection.
 */
package com.renletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renletro.AppTest;
import com.renletro.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** The control screen shows and drives the devices (switch, lock, arc, modes, curves). */
public class CtrlTest extends AppTest {

	/**
	 * Set by open() and used by every helper that reads the screen.
	 */
	private CtrlActivity ctrl;

	/** Logs in and waits for the control screen to show its first device. */
	private void open(String name) {
		ctrl = logIn(name, "secret");
		waitFor(() -> text(ctrl, R.id.tv_device_name).length() > 0);
	}

	private static void waitInfo(int id, String field, String value) {
		// Compares as text, so the value must match the server's form, e.g. "26.5".
		waitFor(() -> value.equals(deviceField(id, field)));
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The pager page showing this device name. */
	private View page(String name) {
		ViewGroup pager = (ViewGroup) ctrl.findViewById(R.id.multiViewPager_house_select);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (name.equals(((TextView) page.findViewById(R.id.tv_house_name)).getText().toString())) {
				return page;
			}
		}
		throw new AssertionError("no page " + name);
	}

	/** Drags a finger over the view through the points (x, y, x, y ...) and lifts it. */
	private static void drag(View v, float... xy) {
		// n points give n+1 events: a down at the first point, moves through the middle points and
		// an up repeated at the last. E.g. four values give n=2: down (x0,y0), then up at
		// j=min(2,1)*2=2, (x1,y1). A single point makes a down and an up at one place, a tap.
		int n = xy.length / 2;
		for (int i = 0; i <= n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int j = Math.min(i, n - 1) * 2;
			v.dispatchTouchEvent(MotionEvent.obtain(0, i, action, xy[j], xy[j + 1], 0));
		}
	}

	/** Taps the mode icon: the temperature face turns over to the mode face. */
	private void flipToModes() {
		click(ctrl, R.id.img_mode_selected);
		// 300 ms of looper time lets the flip animation finish.
		idle(300);
		assertEquals(View.VISIBLE, ctrl.findViewById(R.id.layout_mode).getVisibility());
	}

	private void assertTempFace() {
		// Allows 600 ms for the turn back to the temperature face.
		idle(600);
		assertEquals(View.VISIBLE, ctrl.findViewById(R.id.layout_temp).getVisibility());
		assertEquals(View.GONE, ctrl.findViewById(R.id.layout_mode).getVisibility());
	}

	@Test
	public void showsTheDevicesOfTheChosenType() {
		open(userWithDevices(0, 0, 1));
		ViewPager pager = (ViewPager) ctrl.findViewById(R.id.multiViewPager_house_select);
		// Only the two air conditioners share the pager; the floor heater waits for its tab.
		assertEquals(2, pager.getAdapter().getCount());
		page("Device 1");
		page("Device 2");
		assertEquals("Device 1", text(ctrl, R.id.tv_device_name));
		// The values the server gives a new air conditioner, formatted by the screen.
		assertEquals("27.0°C", text(ctrl, R.id.tv_temp));
		assertEquals("Humidity 45.0%", text(ctrl, R.id.tv_humidity));
		assertEquals("PM2.5 35.0", text(ctrl, R.id.tv_pm));
		assertEquals("TVOC 0.3", text(ctrl, R.id.tv_tvoc));
		// The set temperature 26.0 is split into its whole and decimal parts.
		assertEquals("26", text(ctrl, R.id.tv_temp_int));
		assertEquals("0", text(ctrl, R.id.tv_temp_decimal));
		assertEquals("Manual", text(ctrl, R.id.tv_mode_selected));
		assertEquals("No curve", text(ctrl, R.id.tv_tactics_result));
		assertEquals("Auto", text(ctrl, R.id.tv_mode_result));
		assertEquals(View.VISIBLE, ctrl.findViewById(R.id.layout_mode_ctrl).getVisibility());

		click(ctrl, R.id.rb_floor_htg);
		waitFor(() -> "Device 3".equals(text(ctrl, R.id.tv_device_name)));
		assertEquals(1, pager.getAdapter().getCount());
		page("Device 3");
		assertEquals("18.0°C", text(ctrl, R.id.tv_temp));
		assertEquals("20", text(ctrl, R.id.tv_temp_int));
		assertEquals(View.GONE, ctrl.findViewById(R.id.layout_mode_ctrl).getVisibility());
	}

	@Test
	public void devicesInBeforeTheFirstFocusLeaveNoWaitingDialog() {
		// built with setup(), its devices in, then the window gets its first focus, as a phone gives it
		open(userWithDevices(0, 0));
		// The devices are already in when the window first gets focus; a waiting dialog shown then
		// must not stay up.
		ctrl.onWindowFocusChanged(true);
		idle(300);
		PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertFalse(latest != null && latest.isShowing());
	}

	@Test
	public void switchesAndLocksDevices() throws Exception {
		String name = userWithDevices(0, 0, 1);
		int[] ids = deviceIds(name);
		open(name);
		Checkable main = (Checkable) ctrl.findViewById(R.id.toggle_switch);
		click(ctrl, R.id.toggle_switch);
		// The first press turns the first device off.
		waitInfo(ids[0], "onoff", "0");
		assertFalse(((Checkable) page("Device 1").findViewById(R.id.btn_selected)).isChecked());

		// the current device's page switch goes through the main switch
		page("Device 1").findViewById(R.id.btn_selected).performClick();
		waitInfo(ids[0], "onoff", "1");
		assertTrue(main.isChecked());
		// another device's page switch only switches that one
		page("Device 2").findViewById(R.id.btn_selected).performClick();
		waitInfo(ids[1], "onoff", "0");
		// The first device stays on; only the second was switched.
		assertEquals("1", deviceField(ids[0], "onoff"));
		assertTrue(main.isChecked());

		click(ctrl, R.id.toggle_lock);
		waitInfo(ids[0], "locked", "1");
		click(ctrl, R.id.toggle_lock);
		waitInfo(ids[0], "locked", "0");
	}

	@Test
	public void arcSetsTheTemperatureInManualMode() throws Exception {
		String name = userWithDevices(0, 0, 1);
		int id = deviceIds(name)[0];
		// Puts the device in model 3 on the server before login, so it opens as Comfortable.
		call("device.php", "action", "switchmodel", "deviceid", id, "modelid", 3);
		open(name);
		assertEquals("Comfortable", text(ctrl, R.id.tv_mode_selected));
		flipToModes();
		// down at the top of the arc (20.0), then along to its right end point (26.5), lift
		View arc = ctrl.findViewById(R.id.seekArc);
		float w = arc.getWidth();
		// Both points take x and y from the arc's width.
		drag(arc, w / 2, w / 16, w - 5, w / 2);
		assertEquals("26", text(ctrl, R.id.tv_temp_int));
		assertEquals("5", text(ctrl, R.id.tv_temp_decimal));
		// Moving the arc by hand makes the mode Manual, which is model 1 on the server.
		assertEquals("Manual", text(ctrl, R.id.tv_mode_selected));
		waitInfo(id, "tempureset", "26.5");
		assertEquals("1", deviceField(id, "modelid"));
		assertTempFace();
	}

	@Test
	public void modeButtonsSwitchTheModel() throws Exception {
		String name = userWithDevices(0, 0, 1);
		int id = deviceIds(name)[0];
		open(name);
		// Each row: button id, server modelid, shown mode name, shown whole degrees.
		Object[][] modes = {{R.id.tv_comfortable, "3", "Comfortable", "24"}, {R.id.tv_customize, "4", "Customize", "25"},
				{R.id.tv_saving, "2", "Saving", "26"}};
		for (Object[] mode : modes) {
			flipToModes();
			View button = ctrl.findViewById((Integer) mode[0]);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			waitFor(() -> mode[2].equals(text(ctrl, R.id.tv_mode_selected)));
			assertEquals(mode[3], text(ctrl, R.id.tv_temp_int));
			assertEquals(mode[1], deviceField(id, "modelid"));
			assertTempFace();
		}
	}

	@Test
	public void arcMenuAppliesACurve() throws Exception {
		String name = userWithDevices(0, 0, 1);
		int id = deviceIds(name)[0];
		open(name);
		flipToModes();
		// A down at (5,5) on the control layout opens the arc menu's items.
		ctrl.findViewById(R.id.control_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ViewGroup items = (ViewGroup) ctrl.findViewById(R.id.item_layout);
		assertEquals(View.VISIBLE, items.getChildAt(0).getVisibility());
		items.getChildAt(4).performClick();
		waitForToast("The work curve is not set yet");
		items.getChildAt(5).performClick();
		waitForToast("The rest curve is not set yet");
		// Unset work and rest curves leave curveid at 0.
		assertEquals("0", deviceField(id, "curveid"));

		// Item 1 applies the Elderly curve, stored as curveid 2 with model 5.
		items.getChildAt(1).performClick();
		waitFor(() -> "Elderly".equals(text(ctrl, R.id.tv_mode_selected)));
		assertEquals("(Elderly)", text(ctrl, R.id.tv_tactics_result));
		assertEquals("2", deviceField(id, "curveid"));
		assertEquals("5", deviceField(id, "modelid"));
		// The shown whole degrees are the server temperature truncated, e.g. "22.5" becomes "22".
		assertEquals(String.valueOf((int) Float.parseFloat(deviceField(id, "tempureset"))), text(ctrl, R.id.tv_temp_int));
		// Robolectric draws no frames: draw the items once, as the frame that ends their disappear animation
		items.draw(new Canvas(Bitmap.createBitmap(items.getWidth(), items.getHeight(), Bitmap.Config.ARGB_8888)));
		assertTempFace();
	}

	@Test
	public void offlineOrMissingDeviceToasts() throws Exception {
		String name = userWithDevices(0);
		int id = deviceIds(name)[0];
		// Marked offline before login, so the screen loads the device as offline.
		setOffline(id);
		open(name);
		View arc = ctrl.findViewById(R.id.seekArc);
		// One point is a tap near the top of the arc.
		drag(arc, arc.getWidth() / 2, 15);
		waitForToast("The device is offline");
		ShadowToast.reset();
		click(ctrl, R.id.toggle_switch);
		waitForToast("The device is offline");
		ShadowToast.reset();
		click(ctrl, R.id.img_mode_selected);
		waitForToast("The device is offline");
		assertTempFace();
		// Refused actions leave the server unchanged: still on at 26.
		assertEquals("1", deviceField(id, "onoff"));
		assertEquals(26f, Float.parseFloat(deviceField(id, "tempureset")), 0);

		click(ctrl, R.id.rb_floor_htg);
		// The user has no floor heater, so no device name is shown.
		waitFor(() -> text(ctrl, R.id.tv_device_name).isEmpty());
		ShadowToast.reset();
		click(ctrl, R.id.tv_saving);
		waitForToast("No device yet");
	}

	/** Takes a device offline in the stand-in server, which has no action for it. */
	private static void setOffline(int id) throws Exception {
		// Reads the base class's static server, then its devices map and that device's online int.
		// get(id) boxes the int to an Integer key, and a field name that does not match fails with
		// NoSuchFieldException.
		Field f = AppTest.class.getDeclaredField("server");
		f.setAccessible(true);
		Object server = f.get(null);
		f = server.getClass().getDeclaredField("devices");
		f.setAccessible(true);
		Object device = ((Map<?, ?>) f.get(server)).get(id);
		f = device.getClass().getDeclaredField("online");
		f.setAccessible(true);
		f.setInt(device, 0);
	}
}
