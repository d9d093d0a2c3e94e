/*
 * Drives the quick settings, tactics and curve editor screens against the server through the
 * shared AppTest helpers, and checks both what the screens show and what the server records
 * afterwards. Each test logs in, opens screens with click and next, and waits on text or chart
 * contents, because loading runs asynchronously. Child screens do not report back on their own
 * under Robolectric, so results are handed to the parent with receiveResult after the child
 * finishes. The private curves, device and back helpers read chart data by reflection, fetch the
 * device record, and press back the way the editors expect.
 */
package com.renletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.renletro.AppTest;
import com.renletro.R;
import com.renletro.myviews.PanelAreaChart;
import com.renletro.myviews.PanelLineChart;
import com.renletro.myviews.SelectList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Quick settings, tactics and curve editing. */
public class CurvesTest extends AppTest {

	/** Logs in a user with one air conditioner and waits until the control screen shows it. */
	private static CtrlActivity control() {
		// userWithDevices(0) creates one device of type 0, the air conditioner the other tests
		// expect on the control screen.
		final CtrlActivity ctrl = logIn(userWithDevices(0), "secret");
		// 26 is the whole-degree part the control screen shows once this device's data has loaded;
		// waiting on it keeps later clicks from racing the load.
		waitFor(() -> "26".equals(text(ctrl, R.id.tv_temp_int)));
		return ctrl;
	}

	/** The curves an area chart holds (null for one with no values). */
	private static List<float[]> curves(Activity activity, int id) throws Exception {
		// Reflection on private fields: renaming defaultData in PanelAreaChart, or data in its
		// item class, makes this throw NoSuchFieldException rather than return a wrong answer.
		Field list = PanelAreaChart.class.getDeclaredField("defaultData");
		list.setAccessible(true);
		List<float[]> curves = new ArrayList<float[]>();
		// One float array is added per item, in chart order; an item whose data is null adds a
		// null entry, so the list's size still counts the curves.
		for (Object item : (List<?>) list.get(activity.findViewById(id))) {
			Field data = item.getClass().getDeclaredField("data");
			data.setAccessible(true);
			curves.add((float[]) data.get(item));
		}
		return curves;
	}

	/** The server's record of the device the screen was opened for. */
	private static String device(Activity screen) {
		// The device id comes from the screen's own intent; a screen started without a deviceid
		// extra queries id 0.
		return call("device.php", "action", "info", "deviceid", screen.getIntent().getIntExtra("deviceid", 0));
	}

	/** The back key, as the editors handle it. */
	private static void back(Activity screen) {
		// onKeyDown is called directly rather than through dispatch, so the screen's own back
		// handling, including any save check or setResult, is what runs.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void quickSettingsShowsAndSavesTheModeTemperatures() {
		CtrlActivity ctrl = control();
		click(ctrl, R.id.layout_quick_settings);
		final QuickSettingsActivity quick = next(ctrl, QuickSettingsActivity.class);
		// The default-label cursor fills in last, so waiting on it ensures the three mode values
		// are loaded before they are checked.
		waitFor(() -> "Default 24.0°C".equals(text(quick, R.id.cursor_comfortable)));
		assertEquals("26.0°C", text(quick, R.id.tv_temp_saving));
		assertEquals("24.0°C", text(quick, R.id.tv_temp_comfortable));
		assertEquals("25.0°C", text(quick, R.id.tv_temp_customize));
		assertEquals("Default 26.0°C", text(quick, R.id.cursor_saving));

		// 21.5 degrees is progress 2 * (21.5 - 10)
		((SeekBar) quick.findViewById(R.id.seek_temp_saving)).setProgress(23);
		assertEquals("21.5°C", text(quick, R.id.tv_temp_saving));
		// Saving finishes the screen only after the Saved toast and a delay, which is why the
		// looper is advanced one second before isFinishing is checked.
		click(quick, R.id.tv_save);
		waitForToast("Saved");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(quick.isFinishing());

		click(ctrl, R.id.layout_quick_settings);
		final QuickSettingsActivity again = next(ctrl, QuickSettingsActivity.class);
		waitFor(() -> "21.5°C".equals(text(again, R.id.tv_temp_saving)));
		// The default label stays at 26.0°C after the saving value changes, so the cursor shows
		// the factory value rather than the saved one.
		assertEquals("Default 26.0°C", text(again, R.id.cursor_saving));

		// the saving mode on the control screen now sets 21.5 degrees
		click(ctrl, R.id.tv_saving);
		waitFor(() -> "21".equals(text(ctrl, R.id.tv_temp_int)));
		// Split display: 21.5 degrees shows as integer part 21 and decimal 5.
		assertEquals("5", text(ctrl, R.id.tv_temp_decimal));
	}

	@Test
	public void tacticsShowsBothChartsAndAppliesTheShownCurve() throws Exception {
		CtrlActivity ctrl = control();
		assertEquals("No curve", text(ctrl, R.id.tv_tactics_result));
		click(ctrl, R.id.layout_tactics);
		TacticsActivity tactics = next(ctrl, TacticsActivity.class);
		// Focus is delivered by hand so anything the screen does on gaining window focus runs
		// before the charts are read.
		tactics.onWindowFocusChanged(true);
		waitFor(() -> curves(tactics, R.id.areachart_suggest).size() == 4);
		// eight points a curve, every three hours: learning is 26 at night, 24 by day
		assertEquals(26f, curves(tactics, R.id.areachart_suggest).get(0)[0], 0);
		assertEquals(24f, curves(tactics, R.id.areachart_suggest).get(0)[3], 0);
		// The custom chart has two slots, and the work curve slot is null because the new device
		// has no saved work curve.
		List<float[]> custom = curves(tactics, R.id.areachart_tactics);
		assertEquals(2, custom.size());
		assertNull(custom.get(0));

		// the work curve is not saved yet: nothing is sent
		tactics.findViewById(R.id.areachart_tactics).performLongClick();
		waitForToast("The work curve is not set yet");
		// curveid 0 on the server confirms that the refused long click sent nothing.
		assertTrue(device(tactics).contains("\"curveid\":0"));

		click(tactics, R.id.layout_curve_south);
		// Advancing the looper 400 ms lets the work posted by the tab click run before the
		// indicator's size and offset are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// the indicator moves two quarters of the screen
		int quarter = tactics.getResources().getDisplayMetrics().widthPixels / 4;
		View indicator = tactics.findViewById(R.id.indicator_suggest);
		assertEquals(quarter, indicator.getLayoutParams().width);
		assertEquals(2 * quarter, indicator.getTranslationX(), 0);
		tactics.findViewById(R.id.areachart_suggest).performLongClick();
		waitForToast("Saved");
		assertTrue(tactics.findViewById(R.id.layout_curve_south).isSelected());
		assertTrue(device(tactics).contains("\"curveid\":3,\"curvename\":\"South\""));

		back(tactics);
		assertTrue(tactics.isFinishing());
		// The result is passed on by hand so the control screen refreshes its tactics label from
		// the applied curve.
		shadowOf(ctrl).receiveResult(tactics.getIntent(), shadowOf(tactics).getResultCode(), null);
		waitFor(() -> "(South)".equals(text(ctrl, R.id.tv_tactics_result)));
	}

	@Test
	public void editingTheWorkCurveMakesItAvailable() throws Exception {
		CtrlActivity ctrl = control();
		click(ctrl, R.id.layout_tactics);
		TacticsActivity tactics = next(ctrl, TacticsActivity.class);
		// Waiting for the two custom slots ensures the tactics screen has loaded before the editor
		// opens from it.
		waitFor(() -> curves(tactics, R.id.areachart_tactics).size() == 2);
		click(tactics, R.id.layout_tactic);
		CurveEditActivity edit = next(tactics, CurveEditActivity.class);
		ListView list = (ListView) edit.findViewById(R.id.list_curve);
		waitFor(() -> list.getAdapter() != null);
		PanelLineChart chart = (PanelLineChart) edit.findViewById(R.id.lineChart);
		assertNull(chart.getData());

		// start from the South curve (25 by day, 27 at night) and drag hour 0 down to 20 degrees
		SelectList models = (SelectList) edit.findViewById(R.id.list_add_model);
		// Picking a model copies its values into the chart and makes it editable; before that the
		// chart holds no data.
		models.performItemClick(null, 2, 2);
		assertTrue(chart.isEditable());
		// Touch coordinates are in multiples of the chart's row spacing, so the drag stays in step
		// with the dimension resource. The down event at x 0 hits hour 0, and moving from 9 to 5
		// rows sets the value the chart's scale gives, which the test expects to be 20.
		int row = edit.getResources().getDimensionPixelOffset(R.dimen.lnSpaceY_PanelAreaChart);
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 9 * row, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 5 * row, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 5 * row, 0));
		assertEquals(20f, chart.getData()[0], 0);
		// the list of curves is locked until the edit is saved
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		waitForToast("Please save the curve first");

		click(edit, R.id.tv_edit);
		waitForToast("Saved");
		// The saved work curve gets curveid 5 on the server.
		assertTrue(device(edit).contains("{\"curveid\":5,"));
		back(edit);
		// Passing on the editor's result intent refreshes the work slot, which now holds the
		// edited curve: 20 at hour 0 and South's 25 by day at index 3.
		shadowOf(tactics).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(),
				shadowOf(edit).getResultIntent());
		float[] work = curves(tactics, R.id.areachart_tactics).get(0);
		assertEquals(20f, work[0], 0);
		assertEquals(25f, work[3], 0);

		// Clearing toasts stops waitForToast from matching the editor's earlier Saved toast.
		ShadowToast.reset();
		tactics.findViewById(R.id.areachart_tactics).performLongClick();
		waitForToast("Saved");
		assertTrue(device(tactics).contains("\"curveid\":5,\"curvename\":\"Work\""));
	}

	/** Gives the device another type, as another phone of the same account may. */
	private static void setType(int id, int type) {
		// Only the type is meant to change, so the device's current house id is read back and sent
		// with fixed name and mode values.
		call("device.php", "action", "edit", "deviceid", id, "type", type, "name", "Device 1", "mode", "M1",
				"houseid", deviceField(id, "houseid"));
	}

	@Test
	public void curveScreensBearADeviceWithoutTheCurvesOfItsShownType() throws Exception {
		String name = userWithDevices(0);
		CtrlActivity ctrl = logIn(name, "secret");
		waitFor(() -> "26".equals(text(ctrl, R.id.tv_temp_int)));
		// the device became floor heating elsewhere: none of the air conditioning curves come
		setType(deviceIds(name)[0], 1);
		click(ctrl, R.id.layout_tactics);
		TacticsActivity tactics = next(ctrl, TacticsActivity.class);
		waitFor(() -> curves(tactics, R.id.areachart_tactics).isEmpty());
		click(tactics, R.id.layout_tactic);
		CurveEditActivity empty = next(tactics, CurveEditActivity.class);
		waitFor(() -> ((ListView) empty.findViewById(R.id.list_curve)).getAdapter() != null);
		assertNull(((PanelLineChart) empty.findViewById(R.id.lineChart)).getData());
		back(empty);

		// back to air conditioning, the work curve is saved while the tactics list lacks it
		setType(deviceIds(name)[0], 0);
		click(tactics, R.id.layout_tactic);
		CurveEditActivity edit = next(tactics, CurveEditActivity.class);
		waitFor(() -> ((ListView) edit.findViewById(R.id.list_curve)).getAdapter() != null);
		((SelectList) edit.findViewById(R.id.list_add_model)).performItemClick(null, 2, 2);
		click(edit, R.id.tv_edit);
		waitForToast("Saved");
		back(edit);
		shadowOf(tactics).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(),
				shadowOf(edit).getResultIntent());
		assertTrue(curves(tactics, R.id.areachart_tactics).isEmpty());
	}
}
