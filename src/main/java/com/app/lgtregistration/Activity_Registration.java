/*
 * Runs the two steps of signing up. The first form posts the login and the MD5 of the password to
 * the registration script, stores both with reg_state 1 and swaps to the code form. The code form
 * posts the stored login, the password hash and the typed code to the confirm script. Each step
 * opens a progress dialog through networkReady before its task starts, and accepted closes it when
 * the answer arrives. The caller's result is set when the code form appears and set again on
 * success, so any way of leaving reports the right finish_state.
 */
package com.app.lgtregistration;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates an account (login = e-mail) and confirms it with the code the server mails. Gives the
 * caller result 10003 with finish_state 0 when confirmed and 1 when left unconfirmed.
 */
public class Activity_Registration extends AppCompatActivity {

	private static final String Tag = "Registration";

	private TextInputEditText loginEdit;
	private TextInputEditText passwordEdit;
	private TextInputLayout loginLayout;
	private TextInputLayout passwordLayout;
	private TextInputEditText codeEdit;
	private TextInputLayout codeLayout;
	private LinearLayout registrationLayout;
	private LinearLayout confirmLayout;
	private SharedPreferences settings;
	private ProgressDialog progressDialog;
	/**
	 * Sent with the registration, and stays empty when the caller passes no app_ver extra.
	 */
	private String app_ver = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle(getString(R.string.registration_alert_title));
		Connection.initLocale(this);

		setContentView(R.layout.registration_form);
		Logger.i(Tag, "onCreate", false);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("app_ver") != null)
			app_ver = extras.getString("app_ver");

		TextView logoText = findViewById(R.id.logo_text);
		if (extras != null && extras.getInt("app_theme") == 1)
			logoText.setTextColor(Color.BLACK);
		// The span 5 to 8 colours indices 5, 6 and 7 red: the middle word, which follows the five
		// characters "Open ".
		logoText.setText("Open Geo Route", TextView.BufferType.SPANNABLE);
		((Spannable) logoText.getText()).setSpan(new ForegroundColorSpan(Color.RED), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) findViewById(R.id.logo_caption)).setText(extras == null ? "" : extras.getString("logo_caption"));
		if (extras != null && extras.getBoolean("reg_hosting"))
			findViewById(R.id.logo_frame).setVisibility(View.GONE);

		loginEdit = findViewById(R.id.name_edit);
		passwordEdit = findViewById(R.id.password_edit);
		loginLayout = findViewById(R.id.name_layout);
		passwordLayout = findViewById(R.id.password_layout);
		codeEdit = findViewById(R.id.answer_edit);
		codeLayout = findViewById(R.id.answer_layout);
		registrationLayout = findViewById(R.id.registration_layout);
		confirmLayout = findViewById(R.id.confirm_layout);

		// Event 2 means the account already exists but is unconfirmed, so the screen opens on the
		// code form; otherwise the code form stays hidden until the first step succeeds.
		if (extras != null && extras.getInt("event") == 2)
			showConfirmStep();
		else
			confirmLayout.setVisibility(View.GONE);

		findViewById(R.id.signup_button).setOnClickListener(v -> {
			String login = loginEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString().trim();
			// Both errors are set before returning, so two empty fields are flagged together and a
			// filled field's old error is cleared with null.
			loginLayout.setError(login.isEmpty() ? getString(R.string.field_required) : null);
			passwordLayout.setError(password.isEmpty() ? getString(R.string.field_required) : null);
			// networkReady comes last because it opens the progress dialog, so it runs only once
			// the fields are valid.
			if (login.isEmpty() || password.isEmpty() || !networkReady())
				return;
			new TaskRegistration().execute(login, password);
		});

		findViewById(R.id.confirm_button).setOnClickListener(v -> {
			String code = codeEdit.getText().toString().trim();
			codeLayout.setError(code.isEmpty() ? getString(R.string.answer_code_empty) : null);
			if (code.isEmpty() || !networkReady())
				return;
			new TaskRegistrationConfirm().execute(code);
		});
	}

	/**
	 * Returns false with a toast when offline. Otherwise it shows a progress dialog that can't be
	 * cancelled, and the task's call to accepted dismisses it.
	 */
	private boolean networkReady() {
		if (!CustomTools.haveNetworkConnection(this, Tag)) {
			CustomTools.ShowToast(this, getString(R.string.no_internet));
			return false;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.progress_auth));
		progressDialog.show();
		return true;
	}

	/** The account is on the server but not confirmed: leaving now reports it unfinished. */
	private void showConfirmStep() {
		setFinishState(1);
		registrationLayout.setVisibility(View.GONE);
		confirmLayout.setVisibility(View.VISIBLE);
		codeEdit.requestFocus();
	}

	/**
	 * Result code 10003 is the same for both outcomes; only finish_state tells the caller whether
	 * the account was confirmed.
	 */
	private void setFinishState(int finishState) {
		Intent i = new Intent();
		i.putExtra("finish_state", finishState);
		setResult(10003, i);
	}

	/** True when the server accepted (1000); otherwise shows the answer's message. */
	private boolean accepted(String answer) {
		if (!isFinishing() && progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		if ("1000".equals(answer))
			return true;

		// A null answer from a failed request becomes "", which maps to the no-connection text;
		// any other code, such as "1004", gets its own message.
		CustomTools.ShowToast(this, Connection.TranslateCheckCodeConfirmation(this, answer == null ? "" : answer));
		return false;
	}

	private String post(String name, Map<String, String> postParams) {
		// The name picks the script: "registration" posts to registration.php on the service.
		return HttpTools.get_https_post_response(this, "https://tracker-service.example/" + name + ".php", postParams);
	}

	public class TaskRegistration extends AsyncTask<String, Void, String> {

		String login;
		String password;

		@Override
		protected String doInBackground(String... params) {
			login = params[0];
			password = params[1];

			Map<String, String> postParams = new HashMap<>();
			postParams.put("username", login);
			// The server gets only the hash; the confirm step hashes the stored password again.
			postParams.put("passmd", CustomTools.getMD5String(password));
			postParams.put("app_ver", app_ver);
			postParams.put("locale", Connection.getCurrentLocale(Activity_Registration.this));

			return post("registration", postParams);
		}

		@Override
		protected void onPostExecute(String answer) {
			if (accepted(answer)) {
				// commit writes at once, so the confirm task and any later launch read the new
				// login, password and reg_state 1.
				settings.edit().putString("pref_lgt_login", login)
						.putString("pref_lgt_passwd", password)
						.putInt("reg_state", 1).commit();
				showConfirmStep();
			}
		}
	}

	public class TaskRegistrationConfirm extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> postParams = new HashMap<>();
			// Credentials come from preferences rather than the fields, so this also works when
			// the screen opened straight on the code form with event 2.
			postParams.put("username", settings.getString("pref_lgt_login", ""));
			postParams.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
			postParams.put("code", params[0]);

			return post("regconfirm", postParams);
		}

		@Override
		protected void onPostExecute(String answer) {
			if (accepted(answer)) {
				// reg_state goes back to 0, and finish_state 0 replaces the 1 that showConfirmStep
				// set, before the screen closes.
				settings.edit().putInt("reg_state", 0).commit();
				setFinishState(0);
				finish();
			}
		}
	}
}
