/*
 * Covers adding a device over the Wi-Fi link, editing, deleting and changing a device's picture,
 * checking each step against the server's records. Screens are opened with the AppTest helpers
 * click and next, and results or new intents are passed between activities by hand, since
 * Robolectric does not deliver them. Dialog text, pop-up menu rows and spinner items are reached
 * through the private helpers below, which read Robolectric's latest dialog, the control screen's
 * menu layout and its latest popup window. The add test uses a MAC address that changes on each
 * run, kept in a system property that is cleared in a finally block.
 */
package com.renletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.renletro.AppTest;
import com.renletro.R;
import com.renletro.app.MyApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Add, edit, delete a device and change its picture. */
public class DevicesTest extends AppTest {

	@Test
	public void addDeviceThroughWifiLinkAndRefusesAnAddedMac() throws Exception {
		CtrlActivity ctrl = logIn(userWithDevices(0), "secret");
		waitFor(() -> text(ctrl, R.id.tv_device_name).equals("Device 1"));
		ConnectActivity connect = connect(ctrl);
		// With no SSID set yet, the connect screen shows its no-Wi-Fi dialog first.
		waitFor(() -> dialogText(R.id.tv_dialog_title).equals(ctrl.getString(R.string.text_activity_connect_no_wifi)));

		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setSSID("Home");
		click(connect, R.id.img_refresh);
		assertEquals("Home", text(connect, R.id.tv_ssid));
		// The low 48 bits of nanoTime, printed as twelve upper-case hex digits, give a MAC that
		// differs from run to run, so the first add is not refused as already added.
		String mac = String.format("%012X", System.nanoTime() & 0xffffffffffffL);
		try {
			click(connect, R.id.btn_ok);
			// The first link attempt runs before the MAC property is set and times out; setting it
			// afterwards makes the retry the attempt that finds a device.
			waitFor(() -> dialogText(R.id.tv_retry_message).equals(ctrl.getString(R.string.text_dialog_retry_time_out)));
			System.setProperty("smartlink.mac", mac);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_retry_positive).performClick();
			assertEquals(ctrl.getString(R.string.text_dialog_retry_connecting), dialogText(R.id.tv_retry_message));
			DeviceEditActivity edit = next(connect, DeviceEditActivity.class);
			// Converts to the displayed form: the regex inserts a colon after every pair except
			// the last, so A1B2C3D4E5F6 becomes a1:b2:c3:d4:e5:f6.
			String formatted = mac.toLowerCase().replaceAll("(..)(?!$)", "$1:");
			assertEquals(formatted, text(edit, R.id.tv_id));
			type(edit, R.id.edit_name, "Hall");
			type(edit, R.id.edit_mode, "M9");
			pick(edit, R.id.spinner_type, 1);
			pick(edit, R.id.spinner_attribution, 0);
			click(edit, R.id.btn_ok);
			waitForToast(edit.getString(R.string.save_success));
			// After the save, the return to the control screen is started only after a delay, so
			// the looper is advanced one second before the started intent is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			Intent back = shadowOf(edit).getNextStartedActivity();
			assertEquals(CtrlActivity.class.getName(), back.getComponent().getClassName());
			ctrl.onNewIntent(back); // what singleTask does; Robolectric applies no launch modes
			waitFor(() -> text(ctrl, R.id.tv_device_name).equals("Hall"));

			connect = connect(ctrl);
			click(connect, R.id.btn_ok);
			// Linking the same MAC again reports the device as already added, hides the retry
			// button and opens no edit screen.
			waitFor(() -> dialogText(R.id.tv_retry_message).equals(ctrl.getString(R.string.text_dialog_retry_device_exit)));
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_retry_positive).getVisibility());
			assertTrue(shadowOf(connect).getNextStartedActivity() == null);
		} finally {
			// Cleared in finally so a failed assertion cannot leave the MAC set for later tests in
			// the same JVM.
			System.clearProperty("smartlink.mac");
		}
	}

	@Test
	public void editDeviceSavesItAndReportsAChangedType() throws Exception {
		CtrlActivity ctrl = logIn(userWithDevices(0, 0), "secret");
		waitFor(() -> text(ctrl, R.id.tv_device_name).equals("Device 1"));
		click(ctrl, R.id.tv_edit);
		click(ctrl, R.id.layout_edit_device);
		DeviceEditActivity edit = next(ctrl, DeviceEditActivity.class);
		waitFor(() -> text(edit, R.id.edit_name).equals("Device 1"));
		assertEquals("Air conditioning", text(edit, R.id.spinner_type));
		// A name of only a space is refused as empty, so trimming must happen before the check.
		type(edit, R.id.edit_name, " ");
		click(edit, R.id.btn_ok);
		waitForToast(edit.getString(R.string.input_device_name));
		type(edit, R.id.edit_name, "Bedroom");
		type(edit, R.id.edit_mode, "M2");
		pick(edit, R.id.spinner_type, 1);
		click(edit, R.id.btn_ok);
		waitForToast(edit.getString(R.string.edit_success));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(edit.isFinishing());
		// RESULT_FIRST_USER tells the control screen that the type changed and it must reload its
		// device list.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(edit).getResultCode());
		JSONObject device = new JSONObject(call("device.php", "action", "info", "deviceid",
				edit.getIntent().getIntExtra("deviceid", 0))).getJSONObject("message");
		// name, mode and type are joined into one string so a single assertion checks all three
		// saved fields.
		assertEquals("Bedroom M2 1", device.getString("name") + " " + device.getString("mode") + " " + device.getInt("type"));
		// the control screen reloads: only Device 2 is left among the air conditioners
		shadowOf(ctrl).receiveResult(edit.getIntent(), Activity.RESULT_FIRST_USER, null);
		waitFor(() -> text(ctrl, R.id.tv_device_name).equals("Device 2"));
	}

	@Test
	public void deleteDeviceFromTheRightMenu() throws Exception {
		CtrlActivity ctrl = logIn(userWithDevices(0, 0), "secret");
		waitFor(() -> text(ctrl, R.id.tv_device_name).equals("Device 1"));
		click(ctrl, R.id.tv_edit);
		click(ctrl, R.id.layout_delete_device);
		menuItem(ctrl, 0);
		waitForToast(ctrl.getString(R.string.text_slidingmenu_right_delete_success));
		waitFor(() -> text(ctrl, R.id.tv_device_name).equals("Device 2"));
		// The server, not the screen, confirms that one device is left; its id is used to delete
		// it behind the app's back.
		JSONArray left = devices(ctrl);
		assertEquals(1, left.length());

		// a device already removed elsewhere: the server refuses
		call("device.php", "action", "delete", "deviceid", left.getJSONObject(0).getInt("deviceid"));
		click(ctrl, R.id.layout_delete_device);
		menuItem(ctrl, 0);
		// The screen still lists the device it no longer has on the server, so the delete request
		// fails and the failure toast shows.
		waitForToast(ctrl.getString(R.string.text_slidingmenu_right_delete_failed));
	}

	@Test
	public void galleryPictureIsCroppedUploadedAndShown() throws Exception {
		// External storage is marked mounted before the picture flow starts, ahead of the crop
		// step that writes its output file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CtrlActivity ctrl = logIn(userWithDevices(0), "secret");
		waitFor(() -> text(ctrl, R.id.tv_device_name).equals("Device 1"));
		click(ctrl, R.id.tv_edit);
		click(ctrl, R.id.layout_edit_pic);
		menuItem(ctrl, 1);
		IntentForResult gallery = shadowOf(ctrl).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Returning the picked picture makes the control screen start the crop activity with that
		// same uri as its data.
		shadowOf(ctrl).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(ctrl).getNextStartedActivityForResult();
		assertEquals(picked, crop.intent.getData());
		// the crop writes its output, then returns
		File out = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
		// Stands in for the crop app by writing a 30 by 20 JPEG to the output uri the control
		// screen passed.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", out);
		shadowOf(ctrl).receiveResult(crop.intent, Activity.RESULT_OK, null);
		waitForToast(ctrl.getString(R.string.change_header_success));

		String url = devices(ctrl).getJSONObject(0).getString("image");
		try (InputStream in = new URL(url).openStream()) {
			// Byte-for-byte equality between the cropped file and the server's copy shows the
			// upload sent the file unaltered.
			assertTrue(Arrays.equals(Files.readAllBytes(out.toPath()), in.readAllBytes()));
		}
		ImageView image = (ImageView) ctrl.findViewById(R.id.bg_current_device);
		waitFor(() -> image.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		// A cached bitmap under the image url shows the picture was loaded through the image
		// loader, not set directly.
		assertFalse(MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
	}

	/** The devices of the logged-in user's house, as the server holds them. */
	private static JSONArray devices(Activity activity) throws Exception {
		int userid = ((MyApp) activity.getApplication()).getCurrentUser().getUserid();
		// Reads the devices of the first house in the response; a user with several houses would
		// only have the first one checked.
		return new JSONObject(call("user.php", "action", "housedevices", "userid", userid))
				.getJSONArray("message").getJSONObject(0).getJSONArray("devices");
	}

	/** Taps a row of the pop-up menu the control screen shows. */
	private static void menuItem(CtrlActivity ctrl, int index) {
		// Idling the main looper lays out the pop-up menu before its rows are looked up by index.
		shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) ctrl.findViewById(R.id.layout_pop_menu_items)).getChildAt(index).performClick();
	}

	/** Goes from the add-device row through AddDeviceActivity to ConnectActivity. */
	private static ConnectActivity connect(CtrlActivity ctrl) {
		click(ctrl, R.id.layout_add_divice);
		AddDeviceActivity add = next(ctrl, AddDeviceActivity.class);
		click(add, R.id.btn_ok);
		return next(add, ConnectActivity.class);
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog == null ? null : dialog.findViewById(id);
		// Returns an empty string when no dialog or view exists, so waitFor conditions comparing
		// with equals can poll before the dialog appears.
		return view == null ? "" : String.valueOf(((android.widget.TextView) view).getText());
	}

	/** Opens the spinner's list (once it has items) and taps the item at position. */
	private static void pick(Activity activity, int id, int position) {
		// A one-element array lets the lambda hand the found list out, since captured locals must
		// be effectively final.
		ListView[] list = new ListView[1];
		waitFor(() -> {
			// The spinner is clicked again on each poll until its popup list has an adapter, so a
			// spinner still loading its items is retried instead of failing.
			activity.findViewById(id).performClick();
			ViewGroup content = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			list[0] = (ListView) content.getChildAt(0);
			return list[0].getAdapter() != null;
		});
		// Position is passed both as position and id, which match for a plain array-backed list.
		list[0].performItemClick(null, position, position);
	}
}
