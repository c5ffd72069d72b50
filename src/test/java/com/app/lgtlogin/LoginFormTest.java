package com.app.lgtlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.app.ServerTest;
import com.app.lgtregistration.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginFormTest extends ServerTest {

	static Activity_LoginForm signIn(String login, String password) {
		prefs().edit().putBoolean("privacy_policy", true).commit();
		Activity_LoginForm form = start(Activity_LoginForm.class, new Intent());
		type(form, R.id.name_edit, login);
		type(form, R.id.password_edit, password);
		click(form, R.id.signin_button);
		return form;
	}

	static void assertSignedIn(Activity_LoginForm form, String login) {
		assertTrue(form.isFinishing());
		assertEquals(10004, shadowOf(form).getResultCode());
		assertFalse(shadowOf(form).getResultIntent().getBooleanExtra("exit", true));
		assertEquals(login, prefs().getString("pref_lgt_login", null));
	}

	@Test
	public void signInStoresTheAccount() {
		server.addAccount("ann@example.com", "secret", true, 0, null, null);

		Activity_LoginForm form = signIn("ann@example.com", "secret");

		assertSignedIn(form, "ann@example.com");
		assertEquals("secret", prefs().getString("pref_lgt_passwd", null));
		assertEquals("android", prefs().getString("m_platform", null));
	}

	@Test
	public void wrongPasswordShowsItsMessage() {
		server.addAccount("ann@example.com", "secret", true, 0, null, null);

		Activity_LoginForm form = signIn("ann@example.com", "wrong");

		assertFalse(form.isFinishing());
		assertEquals(text(R.string.tracker_error_1002), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void policyBoxGatesSignIn() {
		Activity_LoginForm form = start(Activity_LoginForm.class, new Intent());
		Button signIn = form.findViewById(R.id.signin_button);
		assertFalse(signIn.isEnabled());

		click(form, R.id.policy_check);
		assertTrue(signIn.isEnabled());
	}
}
