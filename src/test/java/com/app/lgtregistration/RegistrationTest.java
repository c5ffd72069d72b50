/*
 * Drives sign-up from Activity_LoginForm through Activity_Registration and back, against
 * TrackerServer. register clicks sign-up on the form, starts the registration screen with the
 * intent the form asked to start for a result, and submits the fields. confirm submits a code, and
 * returnTo replays the screen's result into the form. checkRegistration opens the form in the mode
 * that checks an unconfirmed account.
 */
package com.app.lgtregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.ServerTest;
import com.app.lgtlogin.Activity_LoginForm;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends ServerTest {

	static Activity_Registration register(Activity_LoginForm form, String login, String password) {
		click(form, R.id.signup_button);
		// Robolectric only records the started intent, so the test builds the screen from it.
		Activity_Registration screen = start(Activity_Registration.class, shadowOf(form).getNextStartedActivityForResult().intent);
		type(screen, R.id.name_edit, login);
		type(screen, R.id.password_edit, password);
		click(screen, R.id.signup_button);
		return screen;
	}

	static void confirm(Activity_Registration screen, String code) {
		type(screen, R.id.answer_edit, code);
		click(screen, R.id.confirm_button);
	}

	/** Hands the registration's result to the login form, as Android does when the screen closes. */
	static void returnTo(Activity_LoginForm form, Activity_Registration screen) {
		ShadowActivity shadow = shadowOf(screen);
		// The request intent only names the class; the result code and finish_state come from what
		// the screen set.
		shadowOf(form).receiveResult(new Intent(form, Activity_Registration.class), shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	static Activity_LoginForm checkRegistration() {
		return start(Activity_LoginForm.class, new Intent().putExtra("reg_not_confirm", true));
	}

	@Test
	public void signUpConfirmAndAddTheDevice() {
		prefs().edit().putString("pref_imei", "356938035643809").commit();
		Activity_LoginForm form = start(Activity_LoginForm.class, new Intent().putExtra("device_reg", true));
		Activity_Registration screen = register(form, "new@example.com", "secret");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.confirm_layout).getVisibility());
		// reg_state 1 is stored as soon as the account exists unconfirmed.
		assertEquals(1, prefs().getInt("reg_state", -1));

		// mailedCode returns the code TrackerServer holds for this login.
		confirm(screen, server.mailedCode("new@example.com"));
		assertTrue(screen.isFinishing());
		assertEquals(0, prefs().getInt("reg_state", -1));
		assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("finish_state", -1));

		returnTo(form, screen);
		AlertDialog tariff = ShadowAlertDialog.getLatestAlertDialog();
		// A new account starts at 0 cents, which the tariff dialog shows as 0.0 EUR after the
		// screen returns with finish_state 0.
		assertTrue(shadowOf(tariff).getMessage().toString().startsWith("Tariff: Standard\nBalance: 0.0 EUR"));
		((CheckBox) tariff.findViewById(R.id.btn_check_server)).setChecked(true);
		tariff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Adding the device with that balance ends in the 1010 text.
		assertEquals(text(R.string.tracker_error_1010), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void confirmedRegistrationFinishesTheLoginForm() {
		Activity_LoginForm form = start(Activity_LoginForm.class, new Intent());
		Activity_Registration screen = register(form, "new@example.com", "secret");
		confirm(screen, server.mailedCode("new@example.com"));
		returnTo(form, screen);
		// Without device_reg, a confirmed registration simply closes the form.
		assertTrue(form.isFinishing());
	}

	@Test
	public void registrationErrors() {
		server.addAccount("old@example.com", "secret", true, 0, null, null);
		Activity_LoginForm form = start(Activity_LoginForm.class, new Intent());
		// Empty fields set both errors and send nothing, so the screen stays on the first step.
		Activity_Registration screen = register(form, "", "");
		assertEquals(text(R.string.field_required), ((TextInputLayout) screen.findViewById(R.id.name_layout)).getError());
		assertEquals(text(R.string.field_required), ((TextInputLayout) screen.findViewById(R.id.password_layout)).getError());

		screen = register(form, "old@example.com", "secret");
		assertEquals(text(R.string.tracker_error_1004), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.confirm_layout).getVisibility());

		screen = register(form, "new@example.com", "secret");
		// Picks a six-digit code that surely differs from the mailed one, so the confirm is
		// rejected with 1007.
		confirm(screen, "000000".equals(server.mailedCode("new@example.com")) ? "111111" : "000000");
		assertEquals(text(R.string.tracker_error_1007), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		// The screen still carries finish_state 1 from the first step, so the form shows
		// registration_not_finished and closes.
		returnTo(form, screen);
		assertEquals(text(R.string.registration_not_finished), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
	}

	@Test
	public void registrationCheckFollowsTheServer() {
		register(start(Activity_LoginForm.class, new Intent()), "new@example.com", "secret");

		Activity_LoginForm form = checkRegistration();
		// For an account that is unconfirmed on the server, the form starts registration with
		// event 2, which opens on the code form.
		Intent next = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(2, next.getIntExtra("event", 0));
		Activity_Registration screen = start(Activity_Registration.class, next);
		assertEquals(View.GONE, screen.findViewById(R.id.registration_layout).getVisibility());
		confirm(screen, server.mailedCode("new@example.com"));
		assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("finish_state", -1));

		// A stale local reg_state 1 for an account the server has confirmed is reset to 0, and the
		// form closes.
		prefs().edit().putInt("reg_state", 1).commit();
		form = checkRegistration();
		assertEquals(0, prefs().getInt("reg_state", -1));
		assertTrue(form.isFinishing());

		// A wrong stored password makes the check fail with the 1002 text; the negative button
		// clears the login and starts the next screen with reg_not_confirm false.
		prefs().edit().putString("pref_lgt_passwd", "wrong").commit();
		form = checkRegistration();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.tracker_error_1002), ((TextView) alert.findViewById(R.id.text_alert)).getText().toString());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("", prefs().getString("pref_lgt_login", null));
		assertFalse(shadowOf(form).getNextStartedActivity().getBooleanExtra("reg_not_confirm", true));
	}
}
