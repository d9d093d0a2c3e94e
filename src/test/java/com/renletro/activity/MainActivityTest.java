package com.renletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.renletro.AppTest;
import com.renletro.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Home overview. */
public class MainActivityTest extends AppTest {

	@Test
	public void homeListsTheDevicesSwitchesThemAllAndReturnsToOne() throws Exception {
		final CtrlActivity ctrl = logIn(userWithDevices(0, 0, 1, 0), "secret");
		waitFor(() -> "Device 1".equals(text(ctrl, R.id.tv_device_name)));
		// The ids of the four devices in the order they were created.
		final int[] ids = { CtrlMoreTest.id(0), CtrlMoreTest.id(1), CtrlMoreTest.id(2), CtrlMoreTest.id(3) };
		// Model 3 is the one the home list shows as Comfortable.
		call("device.php", "action", "switchmodel", "deviceid", ids[1], "modelid", 3);
		call("device.php", "action", "onoff", "deviceid", ids[0], "onoff", 0);

		// the switch tapped before the houses are in switches nothing
		click(ctrl, R.id.img_menu);
		click(ctrl, R.id.layout_home);
		Intent home = shadowOf(ctrl).getNextStartedActivity();
		// A separate home screen built from the started intent is tapped before its houses load;
		// the later on/off counts show that tap changed nothing.
		click(Robolectric.buildActivity(MainActivity.class, home).create().start().resume().get(), R.id.toggle_switch);

		MainActivity main = home(ctrl);
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		assertEquals("Device 1 27.0°C Manual", row(list, 0));
		assertEquals("Device 2 27.0°C Comfortable", row(list, 1));
		assertEquals("Device 3 18.0°C Manual", row(list, 2));
		assertEquals("Device 4 27.0°C Manual", row(list, 3));
		// (27 + 27 + 18 + 27) / 4, in whole degrees
		assertEquals("24", text(main, R.id.tv_temp));

		click(main, R.id.toggle_switch);
		// One device starts off, so the first tap turns all four on and the second turns them all
		// off.
		waitFor(() -> onoff(ids) == 4);
		click(main, R.id.toggle_switch);
		waitFor(() -> onoff(ids) == 0);

		// devices of the type on screen (the fourth one's page not built yet), then one of the other type
		pick(ctrl, main, 3);
		assertFalse(ctrl.getSlidingMenu().isMenuShowing());
		assertEquals("Device 4", text(ctrl, R.id.tv_device_name));
		pick(ctrl, home(ctrl), 1);
		assertEquals("Device 2", text(ctrl, R.id.tv_device_name));
		pick(ctrl, home(ctrl), 2);
		assertTrue(((RadioButton) ctrl.findViewById(R.id.rb_floor_htg)).isChecked());
		waitFor(() -> "Device 3".equals(text(ctrl, R.id.tv_device_name)));
	}

	/** Opens the home screen from the left menu and waits for its four rows. */
	private static MainActivity home(CtrlActivity ctrl) {
		click(ctrl, R.id.img_menu);
		click(ctrl, R.id.layout_home);
		MainActivity main = next(ctrl, MainActivity.class);
		final ListView list = (ListView) main.findViewById(R.id.list_devices);
		// Rows are only there once the devices have loaded and been laid out.
		waitFor(() -> list.getChildCount() == 4);
		return main;
	}

	/** Taps the row and hands the home screen's result back to the control screen. */
	private static void pick(CtrlActivity ctrl, MainActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		list.performItemClick(list.getChildAt(row), row, row);
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		// Robolectric does not deliver results, so the home screen's result is handed back here.
		shadowOf(ctrl).receiveResult(new Intent(ctrl, MainActivity.class), Activity.RESULT_OK,
				shadowOf(main).getResultIntent());
	}

	private static String row(ListView list, int i) {
		View row = list.getChildAt(i);
		return text(row, R.id.tv_device) + " " + text(row, R.id.tv_temp) + " " + text(row, R.id.tv_mode);
	}

	private static String text(View row, int id) {
		return String.valueOf(((android.widget.TextView) row.findViewById(id)).getText());
	}

	/** How many of the devices are on, on the server. */
	private static int onoff(int[] ids) throws Exception {
		int on = 0;
		for (int id : ids) {
			// The sum is the number of devices on, given each onoff value is 0 or 1, as the checks
			// for 4 and 0 expect.
			on += CtrlMoreTest.field(id, "onoff");
		}
		return on;
	}
}
