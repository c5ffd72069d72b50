/*
 * Drives Activity_LoginForm against TrackerServer through sign-in, two-step codes, sign-out, and
 * the device checks that apply when a tracker app hosts the form. signIn accepts the privacy
 * policy in both preference files, fills the fields and clicks. assertSignedIn checks what a
 * successful form leaves behind: it is finishing, returns result 10004 with exit false, and has
 * the login stored.
 */
package com.app.lgtlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.app.ServerTest;
import com.app.lgtregistration.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TrackerServer;

public class LoginFormTest extends ServerTest {

	private static final String IMEI = "356938035643809";

	/** The login form as a tracker app hosts it: its package name contains realtimetracker. */
	public static class TrackerHost extends Activity_LoginForm {
		@Override
		public String getPackageName() {
			return "com.example.realtimetracker";
		}
	}

	static SharedPreferences hostPrefs() {
		// Default preferences are named after the package plus _preferences, so this is the file a
		// form under that package name uses.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.example.realtimetracker_preferences", Context.MODE_PRIVATE);
	}

	static <T extends Activity_LoginForm> T signIn(Class<T> type, String login, String password) {
		// Both files get the policy flag because the sign-in button stays disabled until the
		// policy is accepted, as policyBoxGatesSignIn shows.
		prefs().edit().putBoolean("privacy_policy", true).commit();
		hostPrefs().edit().putBoolean("privacy_policy", true).commit();
		T form = start(type, new Intent());
		type(form, R.id.name_edit, login);
		type(form, R.id.password_edit, password);
		click(form, R.id.signin_button);
		return form;
	}

	static void assertSignedIn(Activity_LoginForm form, SharedPreferences settings, String login) {
		assertTrue(form.isFinishing());
		assertEquals(10004, shadowOf(form).getResultCode());
		// The default is true, so a missing exit extra fails the check.
		assertFalse(shadowOf(form).getResultIntent().getBooleanExtra("exit", true));
		assertEquals(login, settings.getString("pref_lgt_login", null));
	}

	@Test
	public void signInStoresTheAccount() {
		server.addAccount("ann@example.com", "secret", true, 0, null, null);

		// The padded password checks that the form trims it before sending and storing it; the
		// stored value is exactly secret.
		Activity_LoginForm form = signIn(Activity_LoginForm.class, "ann@example.com", " secret ");

		assertSignedIn(form, prefs(), "ann@example.com");
		assertEquals("secret", prefs().getString("pref_lgt_passwd", null));
		assertEquals("android", prefs().getString("m_platform", null));
	}

	@Test
	public void signInErrorsShowTheirMessage() {
		server.addAccount("ann@example.com", "secret", true, 0, null, null);

		Activity_LoginForm form = signIn(Activity_LoginForm.class, "ann@example.com", "wrong");
		assertFalse(form.isFinishing());
		assertEquals(text(R.string.tracker_error_1002), ShadowToast.getTextOfLatestToast());

		// Removing the active network makes the next click stop at the connectivity check with the
		// no_internet toast.
		shadowOf((ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(form, R.id.signin_button);
		assertEquals(text(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void policyBoxGatesSignIn() {
		Activity_LoginForm form = start(Activity_LoginForm.class, new Intent());
		Button signIn = form.findViewById(R.id.signin_button);
		assertFalse(signIn.isEnabled());

		click(form, R.id.policy_check);
		assertTrue(signIn.isEnabled());
	}

	@Test
	public void twoStepCodeSurvivesRecreationAndSignsIn() {
		// The account's two-step secret, from which the test computes the current code with
		// TrackerServer.totp.
		String secret = "JBFHX9CSUMMI2IFV";
		server.addAccount("cid@example.com", "secret", true, 0, secret, null);
		prefs().edit().putBoolean("privacy_policy", true).commit();
		ActivityController<Activity_LoginForm> controller = Robolectric.buildActivity(Activity_LoginForm.class, new Intent()).setup();
		type(controller.get(), R.id.name_edit, "cid@example.com");
		type(controller.get(), R.id.password_edit, "secret");
		click(controller.get(), R.id.signin_button);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(first.isShowing());

		// Recreation must bring up a new code dialog that is showing, so the two-step prompt is
		// not lost.
		controller.recreate();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != first && dialog.isShowing());

		((EditText) dialog.findViewById(R.id.password)).setText(TrackerServer.totp(secret, System.currentTimeMillis()));
		// The code was computed from the current clock just before this click.
		dialog.findViewById(R.id.apply_button).performClick();
		idle();

		assertSignedIn(controller.get(), prefs(), "cid@example.com");
	}

	@Test
	public void signOutFromSettingsAndLeave() {
		// A stored login together with start_from_settings turns the sign-in button into the quit
		// button.
		prefs().edit().putString("pref_lgt_login", "ann@example.com").putString("pref_lgt_passwd", "secret").commit();
		Activity_LoginForm form = start(Activity_LoginForm.class, new Intent().putExtra("start_from_settings", true));
		assertEquals(text(R.string.quit_account), ((Button) form.findViewById(R.id.signin_button)).getText().toString());

		click(form, R.id.signin_button);
		// Signing out leaves an empty login and still returns 10004 with exit false.
		assertSignedIn(form, prefs(), "");

		Activity_LoginForm required = start(Activity_LoginForm.class, new Intent().putExtra("login_required", true));
		// With login_required, leaving by back returns 10004 with exit true.
		required.onBackPressed();
		assertEquals(10004, shadowOf(required).getResultCode());
		assertTrue(shadowOf(required).getResultIntent().getBooleanExtra("exit", false));
	}

	@Test
	public void trackerSignInAddsAFreeDeviceThroughTheTariffDialog() {
		// The balance is 1000 cents, and after the device is added it drops to 700.
		server.addAccount("bob@example.com", "secret", true, 1000, null, null);
		hostPrefs().edit().putString("pref_imei", IMEI).commit();

		TrackerHost form = signIn(TrackerHost.class, "bob@example.com", "secret");
		AlertDialog tariff = ShadowAlertDialog.getLatestAlertDialog();
		Button add = tariff.getButton(AlertDialog.BUTTON_POSITIVE);
		// The add button stays disabled until the btn_check_server box is ticked.
		assertFalse(add.isEnabled());
		((CheckBox) tariff.findViewById(R.id.btn_check_server)).setChecked(true);
		add.performClick();
		idle();

		assertEquals(text(R.string.adddevice_answ_1000), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		assertEquals(700, server.balance("bob@example.com"));
		// On an unbound device the sign-in stores apppass "0" and marks the IMEI valid.
		assertEquals("0", hostPrefs().getString("apppass", null));
		assertTrue(hostPrefs().getBoolean("imei_valid", false));
	}

	@Test
	public void trackerSignInFollowsTheImeiCheck() {
		// The last addAccount value reappears in apppass: "1234" is stored as "000001234", padded
		// with zeros to nine digits.
		server.addAccount("own@example.com", "secret", true, 0, null, "1234");
		server.addAccount("other@example.com", "secret", true, 0, null, null);
		server.addAccount("pin@example.com", "secret", true, 0, null, "41");
		server.bindDevice(IMEI, "own@example.com");
		hostPrefs().edit().putString("pref_imei", IMEI).commit();

		TrackerHost form = signIn(TrackerHost.class, "own@example.com", "secret");
		assertSignedIn(form, hostPrefs(), "own@example.com");
		assertEquals("000001234", hostPrefs().getString("apppass", null));
		assertTrue(hostPrefs().getBoolean("imei_valid", false));

		// An IMEI bound to another account blocks the sign-in with the 1011 text and leaves the
		// form open.
		form = signIn(TrackerHost.class, "other@example.com", "secret");
		assertFalse(form.isFinishing());
		assertEquals(text(R.string.tracker_error_1011), ShadowToast.getTextOfLatestToast());

		// An unbound IMEI, with the account whose last value is "41", brings up the warning_pin
		// dialog.
		hostPrefs().edit().putString("pref_imei", "356938035643810").commit();
		signIn(TrackerHost.class, "pin@example.com", "secret");
		assertEquals(text(R.string.warning_pin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// An empty stored IMEI is caught with the imei_empty_error_dlg dialog.
		hostPrefs().edit().putString("pref_imei", "").commit();
		signIn(TrackerHost.class, "own@example.com", "secret");
		assertEquals(text(R.string.imei_empty_error_dlg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void hostingAddsTheDeviceWithoutTheLawBox() {
		server.addAccount("bob@example.com", "secret", true, 1000, null, null);
		prefs().edit().putString("pref_lgt_login", "bob@example.com").putString("pref_lgt_passwd", "secret")
				.putString("pref_imei", IMEI).commit();
		// With reg_hosting the add button is enabled at once, without ticking the box, and the
		// balance again drops from 1000 to 700.
		start(Activity_LoginForm.class, new Intent().putExtra("reg_hosting", true).putExtra("device_reg", true)
				.putExtra("reg_not_confirm", true));

		Button add = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(add.isEnabled());
		add.performClick();
		idle();
		assertEquals(text(R.string.adddevice_answ_1000), ShadowToast.getTextOfLatestToast());
		assertEquals(700, server.balance("bob@example.com"));
	}
}
