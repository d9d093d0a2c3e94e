package com.renletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.nineoldandroids.animation.ValueAnimator;
import com.renletro.activity.CtrlActivity;
import com.renletro.activity.LoginActivity;
import com.renletro.activity.SplashActivity;
import com.renletro.server.StubServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Base of the app's tests: the stand-in server at server_url, and the steps every job starts with. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Static, so one server serves every test class in the JVM. It is started once, on the port of
	 * server_url, and never stopped.
	 */
	private static StubServer server;
	private static final AtomicInteger NAMES = new AtomicInteger();
	protected static String serverUrl;

	@Before
	public void startServer() {
		serverUrl = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		// Data such as users and devices piles up across tests, which is why every test takes
		// fresh names from newName.
		if (server == null) {
			server = StubServer.start(URI.create(serverUrl).getPort());
		}
		// nineoldandroids keeps running animations in statics: one left by an earlier test, whose
		// frame message the looper reset dropped, would stop every later animation.
		ValueAnimator.clearAllAnimations();
	}

	/** A user name no other test uses. */
	protected static String newName() {
		// Up to five clock digits plus the counter, all digits after "user". For example, clock
		// remainder 12345 and counter 7 give "user123457". The counter alone keeps names unique
		// within a run, and mobile() relies on the all-digit tail.
		return "user" + System.nanoTime() % 100000 + NAMES.incrementAndGet();
	}

	/** Posts the fields (name, value, ...) to a page of the server, as the app does; returns the body. */
	protected static String call(String page, Object... fields) {
		try {
			StringBuilder body = new StringBuilder();
			// Fields come in name/value pairs; an odd count fails with an index error. Only values
			// are URL-encoded; names go in as they are.
			for (int i = 0; i < fields.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + page).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// HttpURLConnection throws on a status of 400 or more, so a server error fails the
			// test here.
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				return bytes.toString("UTF-8");
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper and its clock until the condition holds (server replies come through it). */
	protected static void waitFor(Callable<Boolean> condition) {
		// Wall-clock limit of 10 s. idleFor moves the paused main-looper clock so delayed tasks
		// run. The sleep gives the server's thread time to reply.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Reached only when the condition never held within the 10 s.
		fail("timed out");
	}

	/** Waits for a toast with this text. */
	protected static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until the activity starts another one and builds that one from the intent. */
	protected static <T extends Activity> T next(final Activity from, Class<T> type) {
		final Intent[] intent = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so it is polled until one
				// appears.
				intent[0] = shadowOf(from).getNextStartedActivity();
				return intent[0] != null;
			}
		});
		// A different screen fails here with its class name rather than later in a cast.
		assertEquals(type.getName(), intent[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, intent[0]).setup().get();
	}

	protected static String text(Activity activity, int id) {
		return String.valueOf(((android.widget.TextView) activity.findViewById(id)).getText());
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Registers a user by name (regtype 0) on the server; returns the name. */
	protected static String register(String password) {
		String name = newName();
		// The reply is ignored, so a refused registration only shows up at the next login.
		call("user.php", "action", "regist", "loginid", name, "regtype", 0, "password", password);
		return name;
	}

	/**
	 * Registers a user (password "secret") whose house holds one device of each type given
	 * (0 air conditioning, 1 floor heating), added through the server's add action; returns the name.
	 */
	protected static String userWithDevices(int... types) {
		String name = register("secret");
		try {
			int userid = new JSONObject(call("user.php", "action", "login", "loginid", name, "regtype", 0,
					"password", "secret")).getJSONObject("message").getInt("userid");
			// Only the first house is used. A user with no house fails here as an AssertionError.
			int houseid = new JSONObject(call("user.php", "action", "housedevices", "userid", userid))
					.getJSONArray("message").getJSONObject(0).getInt("houseid");
			for (int i = 0; i < types.length; i++) {
				// Names "Device 1", "Device 2"... are what the tests wait for. The MAC is the
				// counter as 12 hex digits, for example 42 becomes "00000000002a", unique within
				// the run.
				call("device.php", "action", "add", "userid", userid, "houseid", houseid, "name", "Device " + (i + 1),
						"type", types[i], "mode", "M1", "mac", String.format("%012x", NAMES.incrementAndGet()));
			}
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		return name;
	}

	/** The ids of the user's devices (password "secret"), in the order they were added. */
	protected static int[] deviceIds(String name) {
		try {
			int userid = new JSONObject(call("user.php", "action", "login", "loginid", name, "regtype", 0,
					"password", "secret")).getJSONObject("message").getInt("userid");
			JSONArray devices = new JSONObject(call("user.php", "action", "housedevices", "userid", userid))
					.getJSONArray("message").getJSONObject(0).getJSONArray("devices");
			int[] ids = new int[devices.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = devices.getJSONObject(i).getInt("deviceid");
			}
			return ids;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** A field of a device as the server holds it. */
	protected static String deviceField(int id, String field) {
		try {
			return new JSONObject(call("device.php", "action", "info", "deviceid", id)).getJSONObject("message")
					.optString(field);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The login screen as the launcher opens it for a returning user (guide seen, no saved user). */
	protected static LoginActivity loginScreen() {
		// commit writes synchronously, so the splash screen built next already sees the flag.
		RuntimeEnvironment.getApplication().getSharedPreferences("guide", Context.MODE_PRIVATE).edit().putBoolean("shown", true).commit();
		return next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
	}

	/** Logs in on the login screen reached from the launcher; returns the control screen it opens. */
	protected static CtrlActivity logIn(String name, String password) {
		LoginActivity login = loginScreen();
		type(login, R.id.edit_uid, name);
		type(login, R.id.edit_psw, password);
		click(login, R.id.btn_login);
		return next(login, CtrlActivity.class);
	}
}
