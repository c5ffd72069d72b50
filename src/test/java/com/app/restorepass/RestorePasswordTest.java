package com.app.restorepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.app.ServerTest;
import com.app.lgtlogin.Activity_LoginForm;
import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RestorePasswordTest extends ServerTest {

	static RestorePasswordActivity open(boolean hosting) {
		return start(RestorePasswordActivity.class, new Intent().putExtra("caption", hosting));
	}

	static void confirm(Activity screen, String code, String newPass) {
		type(screen, R.id.answer_edit, code);
		type(screen, R.id.newpass_edit, newPass);
		click(screen, R.id.confirm_button);
	}

	static CharSequence error(Activity screen, int layout) {
		return ((TextInputLayout) screen.findViewById(layout)).getError();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void restoreFromTheLoginFormAndSignInWithTheNewPassword() {
		server.addAccount("ann@example.com", "old", true, 0, null, null);
		prefs().edit().putBoolean("privacy_policy", true).commit();
		Activity_LoginForm form = start(Activity_LoginForm.class, new Intent());
		click(form, R.id.lost_paswword_button);
		Intent link = shadowOf(form).getNextStartedActivityForResult().intent;

		RestorePasswordActivity screen = start(RestorePasswordActivity.class, link);
		assertEquals(View.GONE, screen.findViewById(R.id.server_layout).getVisibility());
		type(screen, R.id.name_edit, "ann@example.com");
		click(screen, R.id.send_button);
		confirm(screen, server.mailedCode("ann@example.com"), "fresh");
		assertEquals(screen.getString(R.string.new_pass_changed, "ann@example.com"), message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());

		shadowOf(form).receiveResult(link, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("fresh", ((TextView) form.findViewById(R.id.password_edit)).getText().toString());
		click(form, R.id.signin_button);
		assertTrue(form.isFinishing());
		assertEquals("fresh", prefs().getString("pref_lgt_passwd", null));
	}

	@Test
	public void fieldsAreCheckedBeforeSending() {
		server.addAccount("ann@example.com", "old", true, 0, null, null);
		RestorePasswordActivity screen = open(false);
		click(screen, R.id.send_button);
		assertEquals(text(R.string.field_required), error(screen, R.id.name_layout));

		type(screen, R.id.name_edit, "ann@example.com");
		click(screen, R.id.send_button);
		confirm(screen, "", "fresh");
		assertEquals(text(R.string.answer_code_empty), error(screen, R.id.answer_layout));
		confirm(screen, "123456", " ");
		assertEquals(text(R.string.newpass_empty), error(screen, R.id.newpass_layout));
		confirm(screen, "123456", " ab ");
		assertEquals(text(R.string.newpass_short), error(screen, R.id.newpass_layout));

		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		confirm(screen, "123456", "fresh");
		assertEquals(text(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverErrorsShowTheirMessage() {
		RestorePasswordActivity screen = open(false);
		type(screen, R.id.name_edit, "nobody@example.com");
		click(screen, R.id.send_button);
		assertEquals(text(R.string.password_error_1037), message(dialog()));

		prefs().edit().putString("password_code_request", "{\"result\":1000,\"code\":\"forgotten\"}").commit();
		screen = open(false);
		confirm(screen, "123456", "fresh");
		assertEquals(text(R.string.password_error_1041), message(dialog()));

		MutableLiveData<RestoreViewModel.RestoreRequest> request = (MutableLiveData<RestoreViewModel.RestoreRequest>)
				new ViewModelProvider(screen).get(RestoreViewModel.class).getRequest();
		request.setValue(new RestoreViewModel.CompleteRequest(1, "[null]"));
		assertEquals(text(R.string.no_send_data_error), message(dialog()));
		request.setValue(new RestoreViewModel.CompleteRequest(2, "[null]"));
		assertEquals(text(R.string.no_send_data_error), message(dialog()));

		server.stop();
		confirm(screen, "123456", "fresh");
		assertEquals(text(R.string.no_send_data_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pendingRequestSurvivesRecreationAndCanBeCleared() {
		server.addAccount("ann@example.com", "old", true, 0, null, null);
		ActivityController<RestorePasswordActivity> controller = Robolectric.buildActivity(RestorePasswordActivity.class,
				new Intent().putExtra("caption", false)).setup();
		type(controller.get(), R.id.name_edit, "ann@example.com");
		click(controller.get(), R.id.send_button);

		controller.recreate();
		RestorePasswordActivity screen = controller.get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.confirm_layout).getVisibility());
		assertEquals("ann@example.com", ((TextView) screen.findViewById(R.id.name_edit)).getText().toString());

		click(screen, R.id.clear_confirm_button);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.send_button).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.confirm_layout).getVisibility());
		assertEquals("", prefs().getString("password_code_request", null));
	}

	@Test
	public void hostingSendsToTheTypedServer() {
		server.addAccount("ann@example.com", "old", true, 0, null, null);
		System.setProperty("tracker.server", "http://127.0.0.1:1");
		RestorePasswordActivity screen = open(true);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.server_layout).getVisibility());

		type(screen, R.id.name_edit, "ann@example.com");
		type(screen, R.id.server_edit, server.baseUrl());
		click(screen, R.id.send_button);

		assertEquals(View.VISIBLE, screen.findViewById(R.id.confirm_layout).getVisibility());
		assertTrue(server.mailedCode("ann@example.com") != null);
	}
}
