/*
 * Drives the register and password-retrieve flows through the app's screens against the test
 * server, each one starting at the login screen that the launcher opens and ending with a direct
 * login call that checks the account on the server. The app never hands its codes to the test.
 * Instead, code() captures System.out while the code button is pressed and reads the six-digit
 * code printed for that address. password() follows any screen that opens the password screen, and
 * reset() then checks that the old password is refused and the new one reaches the control screen.
 * Each test builds fresh names, numbers and addresses from newName(), so tests can share one
 * server.
 */
package com.renletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lib.uil.MD5Utils;
import com.renletro.AppTest;
import com.renletro.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Register by mobile, mail and user name (bind, security question); retrieve the password. */
public class AccountsTest extends AppTest {

	@Test
	public void registerByMobile() {
		// a registered number is refused
		String mobile = mobile();
		// Registers the number straight on the server with regtype 2, the same type the login
		// check at the end uses for mobiles.
		call("user.php", "action", "regist", "loginid", mobile, "regtype", 2, "password", "secret6");
		PhoneActivity phone = phoneScreen();
		// A code is still sent to the taken number. The refusal only comes with the press of next.
		code(phone, R.id.edit_phone, mobile);
		click(phone, R.id.btn_next);
		waitForToast(phone.getString(R.string.phone_has_registed));

		mobile = mobile();
		phone = phoneScreen();
		// A second, fresh screen for an unused number.
		assertEquals(View.VISIBLE, phone.findViewById(R.id.tv_regist_other).getVisibility());
		String code = code(phone, R.id.edit_phone, mobile);
		View next = phone.findViewById(R.id.btn_next);
		// Types a wrong code, choosing 111111 when the real code happens to be 000000, so the
		// typed text never matches and next must stay disabled.
		type(phone, R.id.edit_verification, code.equals("000000") ? "111111" : "000000");
		assertFalse(next.isEnabled());
		type(phone, R.id.edit_verification, code);
		assertTrue(next.isEnabled());
		click(phone, R.id.btn_next);
		// Next opens the password screen. Finishing it registers the account, which toasts success
		// and then opens the control screen.
		PswSettingActivity psw = password(phone, "secret6");
		waitForToast(psw.getString(R.string.reg_success));
		next(psw, CtrlActivity.class);
		// The login reply carries code 0 only for a known id and matching password.
		assertTrue(call("user.php", "action", "login", "loginid", mobile, "regtype", 2, "password", "secret6")
				.contains("\"code\":0"));
	}

	@Test
	public void registerByEmail() {
		String mail = newName() + "@example.com";
		RegistOtherActivity other = registOther();
		// the screen turned before any code was asked: the code button stays free, with no countdown
		type(other, R.id.edit_mail, mail);
		// Saves this screen's state and builds a second instance from it, as after a rotation; the
		// first instance goes on to register below.
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(other, state);
		RegistOtherActivity turned = Robolectric.buildActivity(RegistOtherActivity.class, other.getIntent()).setup(state).get();
		assertTrue(turned.findViewById(R.id.btn_verification).isEnabled());
		assertEquals(other.getString(R.string.text_activity_phone_btn_verification), text(turned, R.id.btn_verification));
		// Continues on the original screen, not the rebuilt one.
		code(other, R.id.edit_mail, mail);
		click(other, R.id.btn_next_mail);
		PswSettingActivity psw = password(other, "secret7");
		waitForToast(psw.getString(R.string.reg_success));
		next(psw, CtrlActivity.class);
		// Mail accounts log in with regtype 1.
		assertTrue(call("user.php", "action", "login", "loginid", mail, "regtype", 1, "password", "secret7")
				.contains("\"code\":0"));
		// the address is taken now: the refusal ends the waiting dialog, and the next try shows it again
		RegistOtherActivity again = Robolectric.buildActivity(RegistOtherActivity.class, other.getIntent()).setup().get();
		// The same address on a fresh screen: a code is still sent, but next is refused.
		code(again, R.id.edit_mail, mail);
		click(again, R.id.btn_next_mail);
		waitForToast(again.getString(R.string.mail_has_registed));
		click(again, R.id.btn_next_mail);
		// The application's latest popup window belongs to this second press, so it must be up now
		// and close once the reply arrives.
		PopupWindow waiting = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(waiting.isShowing());
		waitFor(() -> !waiting.isShowing());
	}

	@Test
	public void registerByUserNameBindsAndSetsTheQuestion() throws Exception {
		String name = newName(), mobile = mobile(), mail = name + "@example.com";
		RegistOtherActivity other = registOther();
		// Tab 1 is the user-name tab; its label is read from the tab view's tv_tab.
		View idTab = ((TabWidget) other.findViewById(android.R.id.tabs)).getChildTabViewAt(1);
		assertEquals(other.getString(R.string.text_activity_regist_other_title_id),
				((TextView) idTab.findViewById(R.id.tv_tab)).getText().toString());
		idTab.performClick();
		// Runs the tab switch queued on the main looper before the user-name fields are used.
		shadowOf(Looper.getMainLooper()).idle();
		// register() creates a fresh name on the server first, so typing that name must bring the
		// id_exist toast.
		type(other, R.id.edit_id, register("secret8"));
		click(other, R.id.btn_next_id);
		waitForToast(other.getString(R.string.id_exist));
		type(other, R.id.edit_id, name);
		click(other, R.id.btn_next_id);
		PswSettingActivity psw = password(other, "secret8");
		// After a user-name registration, the password screen opens the bind screen rather than
		// the control screen.
		BindActivity bind = next(psw, BindActivity.class);

		click(bind, R.id.layout_bind_mobile);
		PhoneActivity phone = next(bind, PhoneActivity.class);
		code(phone, R.id.edit_phone, mobile);
		click(phone, R.id.btn_next);
		waitForToast(phone.getString(R.string.bind_success));
		// The phone screen closes itself after binding, which leaves the bind screen in front.
		waitFor(phone::isFinishing);
		click(bind, R.id.layout_bind_mail);
		MailActivity mailScreen = next(bind, MailActivity.class);
		code(mailScreen, R.id.edit_mail, mail);
		// Clears the bind_success toast from the phone bind, so the wait below only passes on a
		// new one from the mail bind.
		ShadowToast.reset();
		click(mailScreen, R.id.btn_ok);
		waitForToast(bind.getString(R.string.bind_success));

		click(bind, R.id.btn_next);
		CryptoguardActivity guard = next(bind, CryptoguardActivity.class);
		// Submitting before a question is picked is refused, with the spinner's prompt as the
		// toast.
		click(guard, R.id.btn_ok);
		waitForToast(guard.getString(R.string.text_activity_cryptoguard_spinner_cryptoguard));
		// List position 1 is saved on the server as question 2, as the assertion below expects.
		answer(guard, 1, "Paris");
		waitForToast(guard.getString(R.string.set_success));
		next(guard, CtrlActivity.class);
		// Logs in with the bound mobile and the password set on screen. The reply's message holds
		// the stored user name, mail, question and answer.
		JSONObject user = new JSONObject(call("user.php", "action", "login", "loginid", mobile, "regtype", 2,
				"password", "secret8")).getJSONObject("message");
		assertEquals(name, user.getString("username"));
		assertEquals(mail, user.getString("email"));
		assertEquals(2, user.getInt("question"));
		// The server holds the answer as the MD5Utils hash of the typed text.
		assertEquals(MD5Utils.String2MD5("Paris"), user.getString("answer"));
	}

	@Test
	public void retrieveByMobile() {
		String mobile = mobile();
		call("user.php", "action", "regist", "loginid", mobile, "regtype", 2, "password", "secret9");
		RetrieveActivity retrieve = retrieve(R.id.layout_retrieve_mobile);
		PhoneActivity phone = next(retrieve, PhoneActivity.class);
		code(phone, R.id.edit_phone, mobile);
		click(phone, R.id.btn_next);
		reset(retrieve, phone, mobile, "secret9");
	}

	@Test
	public void retrieveByEmail() {
		String mail = newName() + "@example.com";
		call("user.php", "action", "regist", "loginid", mail, "regtype", 1, "password", "secret10");
		RetrieveActivity retrieve = retrieve(R.id.layout_retrieve_mail);
		MailActivity mailScreen = next(retrieve, MailActivity.class);
		assertEquals(mailScreen.getString(R.string.next), text(mailScreen, R.id.btn_ok));
		code(mailScreen, R.id.edit_mail, mail);
		click(mailScreen, R.id.btn_ok);
		reset(retrieve, mailScreen, mail, "secret10");
	}

	@Test
	public void retrieveBySecurityQuestion() throws Exception {
		String name = register("secret11");
		// The checkusername reply's message is the user's id.
		int userid = new JSONObject(call("user.php", "action", "checkusername", "username", name)).getInt("message");
		// Sets question 3 with answer Rome straight on the server. The screen below picks it at
		// list position 2, one lower, as in the binding test.
		call("user.php", "action", "setprotect", "userid", userid, "question", 3, "answer", "Rome");
		RetrieveActivity retrieve = retrieve(R.id.layout_retrieve_cryptoguard);
		IdCheckActivity check = next(retrieve, IdCheckActivity.class);
		type(check, R.id.edit_id, name);
		click(check, R.id.btn_next);
		CryptoguardActivity guard = next(check, CryptoguardActivity.class);
		// A wrong answer toasts and leaves the question screen open for another try.
		answer(guard, 2, "Paris");
		waitForToast(guard.getString(R.string.text_activity_cryptoguard_wrong_answer));
		answer(guard, 2, "Rome");
		reset(retrieve, guard, name, "secret11");
	}

	/** The register-by-mobile screen opened from the login screen. */
	private static PhoneActivity phoneScreen() {
		LoginActivity login = loginScreen();
		click(login, R.id.tv_regist);
		return next(login, PhoneActivity.class);
	}

	private static RegistOtherActivity registOther() {
		PhoneActivity phone = phoneScreen();
		click(phone, R.id.tv_regist_other);
		RegistOtherActivity other = next(phone, RegistOtherActivity.class);
		// Runs the work the new screen queued on the main looper before the caller uses its tabs.
		shadowOf(Looper.getMainLooper()).idle();
		return other;
	}

	/** Opens the retrieve screen from the login screen and taps one of its ways. */
	private static RetrieveActivity retrieve(int way) {
		LoginActivity login = loginScreen();
		click(login, R.id.tv_forget_psw);
		RetrieveActivity retrieve = next(login, RetrieveActivity.class);
		click(retrieve, way);
		return retrieve;
	}

	private static String mobile() {
		// Drops the "user" prefix from newName() and keeps at most nine digits, padded with zeros
		// after 13; e.g. "user4512307" gives 4512307 and "13004512307", 11 digits.
		return String.format("13%09d", Long.parseLong(newName().substring(4)) % 1000000000L);
	}

	/** Types the address, asks for a code and types the one the gateway (the server's output) sent there. */
	private static String code(Activity screen, int field, String address) {
		// The server prints each code it sends, so System.out is swapped for a buffer while the
		// code is requested.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The address is quoted so that dots and @ in a mail match literally, and \R matches the
		// line end.
		Matcher sent = Pattern.compile("Code (\\d{6}) sent to " + Pattern.quote(address) + "\\R").matcher("");
		System.setOut(new PrintStream(printed, true));
		try {
			type(screen, field, address);
			click(screen, R.id.btn_verification);
			// Waits until the button is disabled for its countdown and the line for this address
			// has been printed; reset() rescans the whole buffer on each poll.
			waitFor(() -> !screen.findViewById(R.id.btn_verification).isEnabled() && sent.reset(printed.toString()).find());
		} finally {
			// Restores the real stream even if the wait fails, so later output is not lost.
			System.setOut(out);
		}
		// group(1) is valid here because waitFor only returns after find() succeeded.
		type(screen, R.id.edit_verification, sent.group(1));
		return sent.group(1);
	}

	/** Sets the password on the password screen that from opens. */
	private static PswSettingActivity password(Activity from, String psw) {
		PswSettingActivity screen = next(from, PswSettingActivity.class);
		type(screen, R.id.edit_psw, psw);
		click(screen, R.id.btn_finish);
		return screen;
	}

	/** Picks the question at this position from the spinner's list, types the answer and submits. */
	private static void answer(CryptoguardActivity guard, int position, String answer) {
		// Clears earlier toasts so the caller's wait sees only the toast from this submission.
		ShadowToast.reset();
		click(guard, R.id.spinner_cryptoguard);
		// The spinner's list opens as a popup window, and its first child is the question list.
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ListView) popup.getChildAt(0)).performItemClick(null, position, position);
		type(guard, R.id.edit_answer, answer);
		click(guard, R.id.btn_ok);
	}

	/** Resets the password on the screen from opens: the retrieve screens close, the old password fails, the new logs in. */
	private static void reset(RetrieveActivity retrieve, Activity from, String id, String old) {
		// The new password is the old one prefixed, e.g. "secret9" becomes "newsecret9".
		PswSettingActivity psw = password(from, "new" + old);
		waitForToast(psw.getString(R.string.text_activity_psw_reset_success));
		// All three screens must close on success, not only the password screen.
		assertTrue(retrieve.isFinishing() && from.isFinishing() && psw.isFinishing());
		LoginActivity login = loginScreen();
		type(login, R.id.edit_uid, id);
		type(login, R.id.edit_psw, old);
		click(login, R.id.btn_login);
		// The old password must now fail with log_wrong.
		waitForToast(login.getString(R.string.log_wrong));
		type(login, R.id.edit_psw, "new" + old);
		click(login, R.id.btn_login);
		next(login, CtrlActivity.class);
	}
}
