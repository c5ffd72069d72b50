/*
 * Shows the account sign-in screen and runs everything that follows a sign-in attempt. onCreate
 * reads launch extras and stored preferences to choose between an editable sign-in form and a
 * read-only view of the saved credentials, where the main button signs out instead. loginConfirm
 * starts Connection.TaskLoginConfirm, and its reply comes back to checkLoginProcessFinish. That
 * reply may save the credentials and close with result 10004, open the extra-code dialog, or, in
 * packages whose name contains realtimetracker, fetch account info and possibly run the add-device
 * step, whose reply lands in processFinish. All steps share the default SharedPreferences and one
 * editor, and the auth2_show flag stored there keeps a pending extra-code prompt alive across
 * restarts.
 */
package com.app.lgtlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.lgtregistration.Activity_Registration;
import com.app.lgtregistration.AsyncTaskComplete;
import com.app.lgtregistration.R;
import com.app.restorepass.RestorePasswordActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both callback interfaces so that async tasks can report back here. Add-device replies
 * arrive in processFinish and login replies arrive in checkLoginProcessFinish, because the tasks
 * get this activity as their delegate.
 */
public class Activity_LoginForm extends AppCompatActivity implements
		AsyncTaskComplete, CheckLoginTaskComplete {

	private TextInputEditText loginEdit;
	private TextInputEditText passwordEdit;
	private Button saveButton;
	private Button regButton;
	private TextView restoreButton;
	private SharedPreferences settings;
	/**
	 * This one editor is shared by every step and by the anonymous callbacks. Each write becomes
	 * durable only at the next commit(), so any values put but not yet committed are committed
	 * along with whatever commit comes next.
	 */
	private SharedPreferences.Editor settings_editor;
	private ProgressDialog progressDialog;
	private String app_version;
	private String app_prefix;
	private TextView login_caption_view;
	private String reg_logo_caption;
	private boolean reg_hosting;
	private boolean device_reg;
	/**
	 * Set to true in onCreate and cleared on the first onResume.
	 */
	private boolean is_oncreate = false;
	private boolean login_required;
	private RelativeLayout logoFrame;
	private TextView logoText;
	private TextView logoCaption;
	/**
	 * Passed in through the launch extras. The value 1 turns the logo text and the caption text
	 * black, and the value is forwarded unchanged to the registration screen.
	 */
	private int app_theme = 0;
	private static final String Tag = "LoginForm";
	private CheckBox policyCheck;
	/**
	 * Request code for the password-restore screen. onActivityResult checks it together with
	 * RESULT_OK before copying the returned user and pass into the fields.
	 */
	private static final int RESTORE_PASSWORD_REQUEST = 5000;

	/**
	 * Kept as a field so setGoogleAuthCode can tell whether the dialog is already showing and
	 * avoid stacking a second copy, and so onSaveInstanceState can check that it is visible.
	 */
	private AlertDialog auth2Dialog;
	/**
	 * Mirrors the text typed into the extra-code dialog. It is saved under "auth" while the dialog
	 * is visible and read back in onCreate, so a recreated dialog starts with the same text. It is
	 * reset to empty on cancel or apply.
	 */
	private String authPass = "";
	private TextInputLayout passwordLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle(getString(R.string.app_name));

		Logger.v(Tag, "Locale type = " + Connection.getCurrentLocale(this), false);
		Connection.initLocale(this);

		setContentView(R.layout.login_form);
		Logger.i(Tag, "onCreate", false);

		policyCheck = findViewById(R.id.policy_check);
		regButton = findViewById(R.id.signup_button);
		restoreButton = findViewById(R.id.lost_paswword_button);
		logoFrame = findViewById(R.id.logo_frame);
		passwordLayout = findViewById(R.id.password_layout);

		is_oncreate = true;

		// On recreation the code typed before the restart is restored here. onResume then reopens
		// the dialog if the auth2_show flag is still set.
		if (savedInstanceState != null) {
			authPass = savedInstanceState.getString("auth");
		}

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		// The policy consent persists across launches. loginConfirm writes the box state back
		// under privacy_policy on every attempt.
		policyCheck.setChecked(settings.getBoolean("privacy_policy", false));

		reg_hosting = false;
		device_reg = false;
		app_version = "";
		app_prefix = "";

		String login_caption = "";
		reg_logo_caption = "";

		boolean start_from_settings = false;
		boolean reg_not_confirm = false;

		// Each extra is read in its own try block. When the activity was started without any
		// extras, the bundle is null and every NullPointerException is swallowed, so the defaults
		// assigned above stay in place.
		Bundle extras = null;
		try { extras = getIntent().getExtras(); } catch(NullPointerException e) {}

		try { app_theme = extras.getInt("app_theme"); } catch(NullPointerException e) {}
		try { start_from_settings = extras.getBoolean("start_from_settings"); } catch(NullPointerException e) {}
		try { reg_not_confirm = extras.getBoolean("reg_not_confirm"); } catch(NullPointerException e) {}

		try { app_version = extras.getString("app_version"); } catch(NullPointerException e) {}
		try { app_prefix = extras.getString("app_prefix"); } catch(NullPointerException e) {}
		try { device_reg = extras.getBoolean("device_reg"); } catch(NullPointerException e) {}

		try { reg_hosting = extras.getBoolean("reg_hosting"); } catch(NullPointerException e) {}
		try { login_caption = extras.getString("login_caption"); } catch(NullPointerException e) {}

		try { login_required = extras.getBoolean("login_required"); } catch(NullPointerException e) {}

		try { reg_logo_caption = extras.getString("reg_logo_caption"); } catch(NullPointerException e) {}

		// When a stored registration has not been confirmed yet, the stored credentials are
		// checked against the server in the background before the user does anything. The outcome
		// is handled in TaskRegistrationCheckConfirmation.onPostExecute.
		if(reg_not_confirm) {
			new TaskRegistrationCheckConfirmation().execute(settings.getString("pref_lgt_login", ""),
					settings.getString("pref_lgt_passwd", ""));
		}

		logoText = findViewById(R.id.logo_text);

		if (app_theme == 1)
			logoText.setTextColor(Color.BLACK);

		// BufferType.SPANNABLE is needed so that getText() returns a Spannable that can be cast.
		// The span turns the characters at indexes 5 to 7 red, because the end index 8 is
		// exclusive.
		logoText.setText("Open Geo Route", TextView.BufferType.SPANNABLE);
		Spannable s = (Spannable) logoText.getText();
		s.setSpan(new ForegroundColorSpan(Color.RED), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		logoText.setText(s);
		logoCaption = findViewById(R.id.logo_caption);

		logoCaption.setText(reg_logo_caption);

		// In hosting mode the whole logo block is hidden, and further down the policy box is
		// hidden and pre-checked.
		if(reg_hosting) {
			logoFrame.setVisibility(View.GONE);
		}

		saveButton = findViewById(R.id.signin_button);

		// Sign-in stays disabled and grey until the policy box is checked. The listener skips all
		// of this while the button acts as a sign-out button, because the sign-out click unchecks
		// the box and must not disable the button it is running from.
		if(!reg_hosting) {
			if (!policyCheck.isChecked()) {
				saveButton.setEnabled(false);
				saveButton.setTextColor(Color.parseColor("#AAAAAA"));
			} else {
				saveButton.setEnabled(true);
				saveButton.setTextColor(Color.WHITE);
			}

			
			policyCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
				if(!saveButton.getText().toString().equals(getString(R.string.quit_account))) {
					if (!isChecked) {
						saveButton.setEnabled(false);
						saveButton.setTextColor(Color.parseColor("#AAAAAA"));
					} else {
						saveButton.setEnabled(true);
						saveButton.setTextColor(Color.WHITE);
					}
				}
			});
		} else {
			policyCheck.setVisibility(View.GONE);
			policyCheck.setChecked(true);
		}

		
		// The policy link is built for the current locale and inserted into the box label as HTML.
		// LinkMovementMethod makes the link tappable inside the checkbox text.
		String url = "https://tracker-service.example/docs/" + Connection.getCurrentLocale(this) + "/privacy-policy.html";
		policyCheck.setText(Html.fromHtml(getString(R.string.policy_check_text, url)));
		policyCheck.setMovementMethod(new LinkMovementMethod());

		loginEdit = findViewById(R.id.name_edit);
		passwordEdit = findViewById(R.id.password_edit);
		FrameLayout empty_layout_add_device = findViewById(R.id.empty_layout_add_device);
		empty_layout_add_device.setVisibility(View.GONE);

		login_caption_view = findViewById(R.id.login_caption_view);
		login_caption_view.setText(login_caption);

		String login_str = settings.getString("pref_lgt_login", "");
		String passwd_str = settings.getString("pref_lgt_passwd", "");

		// If no credentials are stored, the read-only sign-out view has nothing to show, so the
		// editable form is used even when the caller asked for settings mode.
		if(login_str.equals("") && passwd_str.equals("")) start_from_settings = false;

		// Settings mode shows the stored login and password in disabled fields with registration,
		// password restore and the visibility toggle hidden. The main button is relabelled as
		// sign-out. The extra layout is shown only when device_reg is false.
		if (start_from_settings) {

			loginEdit.setText(login_str);
			passwordEdit.setText(passwd_str);

			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the keyboard's Done action is handled, and sign-in is attempted only
					// when the policy box is checked. The method returns false, so the default
					// editor handling still runs after the keyboard is hidden.
					if (actionId == EditorInfo.IME_ACTION_DONE) {

						if(policyCheck.isChecked())
							loginConfirm();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
					}
					return false;
				}
			});

			regButton.setVisibility(View.GONE);

			passwordLayout.setPasswordVisibilityToggleEnabled(false);

			loginEdit.setEnabled(false);
			passwordEdit.setEnabled(false);

			restoreButton.setVisibility(View.GONE);

			saveButton.setText(R.string.quit_account);

			if(device_reg)
				empty_layout_add_device.setVisibility(View.GONE);
			else 
				empty_layout_add_device.setVisibility(View.VISIBLE);
		} else {

			// The registration screen gets the version string as prefix_version along with the
			// branding extras. Its result is read in onActivityResult through resultCode 10003,
			// not through the request code.
			regButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent ri = new Intent(Activity_LoginForm.this,
							Activity_Registration.class);
					ri.putExtra("app_ver", app_prefix + "_" + app_version);
					ri.putExtra("reg_hosting", reg_hosting);
					ri.putExtra("logo_caption", reg_logo_caption);
					ri.putExtra("app_theme", app_theme);
					startActivityForResult(ri, 10003);
				}
			});

			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {

						if(policyCheck.isChecked())
							loginConfirm();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
					}
					return false;
				}
			});
		}

		// The button's label decides what it does. Sign-out empties both fields and unchecks the
		// box, then calls loginConfirm, which then takes its empty-fields branch and clears the
		// stored account. A normal sign-in still needs the policy box to be checked.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(saveButton.getText().toString().equals(getString(R.string.quit_account))) {
					loginEdit.setText("");
					passwordEdit.setText("");
					policyCheck.setChecked(false);

					loginConfirm();
				} else {
					if(policyCheck.isChecked())
						loginConfirm();
				}
			}
		});

		if (this.app_theme == 1)
			this.login_caption_view.setTextColor(Color.BLACK);

		// The restore screen's result is matched by RESTORE_PASSWORD_REQUEST in onActivityResult.
		// Here reg_hosting is passed under the key "caption".
		restoreButton.setOnClickListener(v -> {
			Intent ri = new Intent(Activity_LoginForm.this, RestorePasswordActivity.class);
			ri.putExtra("caption", reg_hosting);
			startActivityForResult(ri, RESTORE_PASSWORD_REQUEST);
		});
	}

	/**
	 * Shows a non-cancellable dialog asking for an extra code and resends the login with that
	 * code. It is opened when the login reply starts with 1005 and reopened by onResume while
	 * auth2_show is set. The guard prevents a second dialog while one is already showing.
	 */
	private void setGoogleAuthCode () {

		if (auth2Dialog == null || (auth2Dialog != null && !auth2Dialog.isShowing())) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View content = getLayoutInflater().inflate(R.layout.google_auth_dialog_layout, null);
			builder.setView(content);

			builder.setCancelable(false);

			final EditText passwordField = content.findViewById(R.id.password);
			final TextView applyButton = content.findViewById(R.id.apply_button);
			final TextView cancelButton = content.findViewById(R.id.cancel_button);

			auth2Dialog = builder.create();
			auth2Dialog.show();
			// The window background is set after show(), because the dialog window is being
			// displayed by then.
			auth2Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transperent)));

			passwordField.setText(authPass);
			// The first watcher copies every change into authPass, so the typed code survives
			// recreation through onSaveInstanceState.
			passwordField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					authPass = passwordField.getText().toString();
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});

			// Cancel clears the persisted flag as well as the text, so onResume will not reopen
			// the dialog.
			cancelButton.setOnClickListener(v -> {
				auth2Dialog.dismiss();
				settings_editor.remove("auth2_show").commit();
				authPass = "";

			});

			// Blank or whitespace-only input is ignored. With a connection, the login is resent
			// with the trimmed credentials plus the untrimmed code, and its reply goes back to
			// checkLoginProcessFinish. The dialog and flag are cleared right away, without waiting
			// for the reply.
			applyButton.setOnClickListener(v -> {
				if (passwordField.getText().toString().trim().length() != 0) {

					if (CustomTools.haveNetworkConnection(this, Tag)) {

						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();

						progressDialog = new ProgressDialog(this);
						progressDialog.setCancelable(false);
						progressDialog.setMessage(getString(R.string.progress_auth));
						progressDialog.show();

						Connection.TaskLoginConfirm loginTask = new Connection.TaskLoginConfirm(this, true, passwordField.getText().toString());
						loginTask.delegate = Activity_LoginForm.this;
						loginTask.execute(loginEdit.getText().toString().trim(), passwordEdit.getText().toString().trim());

						auth2Dialog.dismiss();
						settings_editor.remove("auth2_show").commit();
						authPass = "";
					} else {
						CustomTools.ShowToast(this, getString(R.string.no_inent_connection));
					}
				}
			});

			passwordField.requestFocus();

			// The second watcher enables Apply only while the field holds at least one character.
			// Because it reacts only to changes, the button keeps its layout state until the first
			// edit.
			passwordField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					if (charSequence.length() == 0) {
						applyButton.setEnabled(false);
						applyButton.setTextColor(Color.GRAY);
					} else {
						applyButton.setEnabled(true);
						applyButton.setTextColor(getResources().getColor(R.color.colorBtn));
					}
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});
		}
	}

	/**
	 * When a login was required, going back reports exit=true under result 10004. A pending
	 * extra-code prompt is dropped so it does not reappear on the next launch.
	 */
	@Override
	public void onBackPressed() {
		if(login_required) {
			Intent i = new Intent();
			i.putExtra("exit", true);
			setResult(10004, i);
		}

		settings_editor.remove("auth2_show").commit();

		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.i(Tag, "onActivityResult", false);

		// Only resultCode 10003 is checked here, not the request code. A finish_state of 0
		// continues to the add-device step when device_reg is set. Any other value, including the
		// default -1 when the extra is missing, shows a toast and closes.
		if (resultCode == 10003) {

			int finish_state = data.getIntExtra("finish_state", -1);

			if(finish_state == 0) {
				if(device_reg)
					AddDeviceRegistrationStep();
				else
					finish();
			} else {
				CustomTools.ShowToast(this, getResources().getString(R.string.registration_not_finished));
				finish();
			}
		}

		// Restored credentials are copied in only when the login field is empty or already holds
		// the same user. This way a different account the user has typed is not overwritten.
		if (requestCode == RESTORE_PASSWORD_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
			if(loginEdit.getText().toString().trim().length() == 0 || loginEdit.getText().toString().equals(data.getExtras().getString("user"))) {
				loginEdit.setText(data.getExtras().getString("user"));
				passwordEdit.setText(data.getExtras().getString("pass"));

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag only records that onCreate has run, and it is cleared on the first resume.
		if (is_oncreate) {
			is_oncreate = false;
		}

		// A pending extra-code prompt is reopened only if both fields still hold text, since
		// applying the code resends them. Otherwise the stale flag is removed.
		if(settings.getBoolean("auth2_show", false)) {
			if (loginEdit.getText().toString().trim().length() != 0
					&& passwordEdit.getText().toString().trim().length() != 0) {
				setGoogleAuthCode();
			} else {
				settings_editor.remove("auth2_show").commit();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The code is saved only while the dialog is visible, so a closed dialog does not carry
		// text into the next one.
		if(auth2Dialog != null && auth2Dialog.isShowing()) {
			outState.putString("auth", authPass);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Either starts a login with the trimmed credentials or, when either field is empty, treats
	 * the call as leaving the form. Leaving needs no network, because the connectivity check
	 * applies only when both fields have text.
	 */
	private void loginConfirm() {

		if (!loginEdit.getText().toString().trim().equals("")
				&& !passwordEdit.getText().toString().trim().equals("")
				&& !CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
			CustomTools.ShowToast(getApplicationContext(),
					getString(R.string.no_internet));
			return;
		}

		// The trimmed text is written back into the fields because checkLoginProcessFinish later
		// stores the field contents as they are, not trimmed copies.
		loginEdit.setText(loginEdit.getText().toString().trim());
		passwordEdit.setText(passwordEdit.getText().toString().trim());

		settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();

		if (!loginEdit.getText().toString().trim().equals("")
				&& !passwordEdit.getText().toString().trim().equals("")) {
			
			// The previously stored login is kept as old_login before the attempt. Failure
			// branches in checkLoginProcessFinish reset old_login to empty.
			settings_editor.putString("old_login", settings.getString("pref_lgt_login", ""));
			settings_editor.commit();

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			progressDialog = new ProgressDialog(Activity_LoginForm.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.progress_auth));
			progressDialog.show();

			Connection.TaskLoginConfirm loginTask = new Connection.TaskLoginConfirm(this, true);
			loginTask.delegate = Activity_LoginForm.this;
			loginTask.execute(loginEdit.getText().toString().trim(),
					passwordEdit.getText().toString().trim());
		} else { 
			
			// With empty fields, a required login ends with exit=true and leaves the stored data
			// alone. Otherwise the stored account is wiped, reg_state becomes -1, and exit=false
			// is returned. Either way the activity finishes under result 10004.
			if (login_required) {
				Intent i = new Intent();
				i.putExtra("exit", true);
				setResult(10004, i);
			} else {
				settings_editor.putString("pref_lgt_login", "");
				settings_editor.putString("pref_lgt_passwd", "");
				settings_editor.putString("m_platform", "");
				settings_editor.putInt("reg_state", -1);

				// The imei_valid flag is only touched in packages whose name contains
				// realtimetracker, and the same test gates the account-info branch of
				// checkLoginProcessFinish.
				if(this.getPackageName().contains("realtimetracker"))
					settings_editor.putBoolean("imei_valid", false);

				settings_editor.commit();
				Intent i = new Intent();
				i.putExtra("exit", false);
				setResult(10004, i);
			}
			finish();
		}
	}

	/**
	 * Fetches account info with the stored credentials, locale and pref_imei, then offers to add
	 * this device in a dialog. Confirming runs Connection.TaskAddDevice with mode "1", and its
	 * reply goes to processFinish. Choosing later closes the activity. An empty reply, a null
	 * reply or a finishing activity shows nothing.
	 */
	private void AddDeviceRegistrationStep() {
		Connection.TaskAccountInfo accountInfoTask = new Connection.TaskAccountInfo(getApplicationContext());
		accountInfoTask.delegate = new CheckLoginTaskComplete() {
			public void checkLoginProcessFinish(String serverAnsw) {
				if (serverAnsw != null && !serverAnsw.equals("")
						&& !isFinishing()) {
					
					Connection.Account account = new Gson().fromJson(serverAnsw,
							Connection.Account.class);

					// The amounts arrive as integers divided by 100 for display. For example, a
					// balance of 1250 is shown as 12.5, followed by the getVlt() text.
					double balance = account.getBalance() / 100d;

					AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);

					builder.setTitle(getString(R.string.add_tracker_title));
					// A getTarid() above 4 selects the message variant that also takes a date from
					// getStrDate. Lower ids use the variant without a date. The tariff cost is
					// passed three times to fill three placeholders.
					builder.setMessage((account.getTarid() > 4) ?
							
					getString(R.string.add_tracker_message, account.getTarname(), 
								String.valueOf(balance) + " " + account.getVlt(), 
								String.valueOf(account.getTarcost() / 100d) + " " + account.getVlt(),
								String.valueOf(account.getTarcost() / 100d) + " " + account.getVlt(),
								String.valueOf(account.getTarcost() / 100d) + " " + account.getVlt(),
								getStrDate()) :
								
					getString(R.string.add_tracker_message1, account.getTarname(), 
								String.valueOf(balance) + " " + account.getVlt(), 
								String.valueOf(account.getTarcost() / 100d) + " " + account.getVlt(),
								String.valueOf(account.getTarcost() / 100d) + " " + account.getVlt(),
								String.valueOf(account.getTarcost() / 100d) + " " + account.getVlt()));

					builder.setPositiveButton(
							getString(R.string.add_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Connection.TaskAddDevice task = new Connection.TaskAddDevice(
											Activity_LoginForm.this, Activity_LoginForm.this);
									task.delegate = Activity_LoginForm.this;
									task.execute(
											settings.getString(
													"pref_lgt_login", ""),
											settings.getString(
													"pref_lgt_passwd", ""),
											settings.getString("pref_imei", ""),
													"1", "nocheck");
								}
							});
					
					builder.setNegativeButton(getString(R.string.later_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									finish();
								}
							});

					// The checkbox is created even in hosting mode, but there it is never added to
					// the dialog. Its listener therefore never fires, and the Add button keeps the
					// enabled state it had at show().
					final CheckBox cb = new CheckBox(Activity_LoginForm.this);

					if (!reg_hosting) {
						RelativeLayout layout = new RelativeLayout(
								Activity_LoginForm.this);
						layout.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));

						LinearLayout.LayoutParams cb_params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						cb_params.setMargins(50, 30, 4, 4);
						cb.setLayoutParams(cb_params);
						cb.setId(R.id.btn_check_server);

						layout.addView(cb);

						TextView text_view = new TextView(Activity_LoginForm.this);
						text_view.setText(getString(R.string.add_tracker_law_apply));
						text_view.setTextColor(Color.parseColor("#00BCD4"));
						text_view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
										.parse("https://tracker-service.example/forum/viewtopic.php?f=30&t=601"));
								startActivity(browserIntent);
							}
						});

						RelativeLayout.LayoutParams tv_params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);

						tv_params.addRule(RelativeLayout.RIGHT_OF, R.id.btn_check_server);
						tv_params.addRule(RelativeLayout.CENTER_VERTICAL);
						tv_params.setMargins(0, 30, 0, 0);

						text_view.setLayoutParams(tv_params);

						layout.addView(text_view);

						builder.setView(layout);
					}

					final AlertDialog payDialog = builder.create();

					payDialog.show();

					// The button can only be fetched after show(). Outside hosting mode it starts
					// disabled, and the checkbox listener below is the only thing that enables it.
					if (!reg_hosting)
						payDialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setEnabled(false);
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								payDialog.getButton(AlertDialog.BUTTON_POSITIVE)
										.setEnabled(true);
							} else {
								payDialog.getButton(AlertDialog.BUTTON_POSITIVE)
										.setEnabled(false);
							}
						}
					});
				}
			}
		};

		accountInfoTask.execute(settings.getString("pref_lgt_login", ""),
				settings.getString("pref_lgt_passwd", ""),
				Connection.getCurrentLocale(this), settings.getString("pref_imei", ""));
	}

	/**
	 * Returns the date 31 days from now as day.month.year. In hosting mode the day is then set to
	 * 1, so a target 20 days into a month is shown as the 1st of that same month.
	 */
	public String getStrDate() {

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, 31);

		if (reg_hosting)
			cal.set(Calendar.DAY_OF_MONTH, 1);

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

		return sdf.format(cal.getTimeInMillis());
	}

	/**
	 * Handles the add-device reply. An exact 1000 marks imei_valid in realtimetracker packages and
	 * closes. A reply containing 1005 or 1009 repeats the request with mode "2", which again
	 * reports here. Any other text is translated into a dialog that closes the activity, and null
	 * only shows a network toast.
	 */
	@Override
	public void processFinish(String result) {

		Logger.i(Tag, "LoginForm processFinish", false);

		if (result != null) {

			if (result.equalsIgnoreCase("1000")) {
				CustomTools.ShowToast(this, getString(R.string.adddevice_answ_1000));
				
				if(this.getPackageName().contains("realtimetracker"))
					settings_editor.putBoolean("imei_valid", true).commit();

				finish();
			} else if (result.contains("1005") || result.contains("1009")) {

				
				Connection.TaskAddDevice task = new Connection.TaskAddDevice(Activity_LoginForm.this, Activity_LoginForm.this);
				
				task.delegate = Activity_LoginForm.this;
				task.execute(settings.getString("pref_lgt_login", ""),
						settings.getString("pref_lgt_passwd", ""),
						settings.getString("pref_imei", ""),
								"2", "nocheck");
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(Connection.TranslateAddDeviceAnswer(this, result));
				builder.setTitle(getString(R.string.adddevice_alert_title));
				builder.setNegativeButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.dismiss();
							finish();
						}
					});
				builder.show();
			}
		} else {
			CustomTools.ShowToast(this, getString(R.string.adddevice_network_error));
		}
	}

	@Override
	public void checkLoginProcessFinish(String result) {

		// The progress dialog is dismissed only while the activity is still alive, because
		// dismissing it after the window is gone would fail.
		if (!isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}

		if (result != null && !result.equals("")) {

			String logincode = "";

			// The first four characters are the reply code. A reply shorter than that throws here,
			// the exception is logged, and logincode stays empty, so the generic failure branch
			// runs.
			try {
				logincode = result.substring(0, 4);
			} catch (StringIndexOutOfBoundsException e) {
				Logger.e(Tag, "", e, true);
			}

			if (logincode.equals("1000")) {

				// Whatever follows the code and one separator character is kept as m_platform. For
				// example, for "1000 abc" the code is "1000" and m_platform is "abc".
				String m_platform = result.substring(5);

				// In realtimetracker packages, a successful login is not final yet. The account
				// info decides, through its checkimei value, whether the credentials are saved and
				// what follows.
				if(this.getPackageName().contains("realtimetracker")) {
					Connection.TaskAccountInfo accountInfoTask = new Connection.TaskAccountInfo(getApplicationContext());
					accountInfoTask.delegate = new CheckLoginTaskComplete() {
						public void checkLoginProcessFinish(String result) {
							if (result != null && !result.equals("")
									&& !isFinishing()) {
								try {
									JSONObject json_answer = new JSONObject(result);
                                    String appPass = "";
                                    if (json_answer.getString("result").equals("1000")) {
                                        try {
                                            // A missing apppass is stored as "0" but leaves the
                                            // local appPass empty. That empty value later sends
                                            // the 1104 case straight to the add-device step.
                                            if(!json_answer.isNull("apppass")){
                                                appPass = json_answer.getString("apppass");

                                                // left-pad the app PIN with zeroes to 9 characters
                                                int size = 9 - appPass.length();
                                                String zeroes = "";
                                                for (int i = 0; i < size; i++) {
                                                    zeroes = zeroes + "0";
                                                }
                                                appPass = zeroes + appPass;

                                                settings_editor.putString("apppass", appPass).commit();
                                            } else {
                                                settings_editor.putString("apppass", "0").commit();
                                            }

                                            // Without a stored pref_imei only a warning is shown.
                                            // Nothing is saved and the form stays open.
                                            if(settings.getString("pref_imei", "").length() == 0) {

                                                final AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
                                                builder.setTitle(getString(R.string.warning_title));
                                                builder.setMessage(getString(R.string.imei_empty_error_dlg));

                                                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });

                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            } else if(!json_answer.isNull("checkimei")) {
                                                int imei_check_answer = json_answer.getInt("checkimei");

                                                Logger.v(Tag, "IMEI check result: " + imei_check_answer, false);

                                                // 1102 saves the credentials and m_platform, sets
                                                // imei_valid to true, and closes with exit=false.
                                                if (imei_check_answer == 1102) {
                                                    settings_editor.putString("pref_lgt_login", loginEdit
                                                            .getText().toString());

                                                    settings_editor.putString("pref_lgt_passwd",
                                                            passwordEdit.getText().toString());

                                                    settings_editor.putString("m_platform", m_platform);
                                                    settings_editor.commit();
                                                    settings_editor.putBoolean("imei_valid", true).commit();

                                                    Intent i = new Intent();
                                                    i.putExtra("exit", false);
                                                    setResult(10004, i);

                                                    finish();
                                                } else if (imei_check_answer == 1104) {

                                                    // For 1104, when the padded PIN ends in '1' only a
                                                    // warning is shown and old_login is cleared. In
                                                    // every other case the credentials are saved and the
                                                    // add-device step starts.
                                                    if (appPass.length() != 0) {
                                                        char[] pinCodeArray = appPass.toCharArray();
                                                        if (pinCodeArray == null || pinCodeArray.length == 0) {
                                                            settings_editor.putString("pref_lgt_login", loginEdit
                                                                    .getText().toString());

                                                            settings_editor.putString("pref_lgt_passwd",
                                                                    passwordEdit.getText()
                                                                            .toString());

                                                            settings_editor.putString("m_platform", m_platform);
                                                            settings_editor.commit();
                                                            AddDeviceRegistrationStep();
                                                        } else {
                                                            if(pinCodeArray[pinCodeArray.length - 1] == '1') {
                                                                final AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
                                                                builder.setTitle(getString(R.string.warning_title));
                                                                builder.setMessage(getString(R.string.warning_pin));

                                                                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        settings_editor.putString("old_login", "");
                                                                        settings_editor.commit();
                                                                    }
                                                                });

                                                                AlertDialog alert = builder.create();
                                                                alert.show();
                                                            } else {
                                                                settings_editor.putString("pref_lgt_login", loginEdit
                                                                        .getText().toString());

                                                                settings_editor.putString("pref_lgt_passwd",
                                                                        passwordEdit.getText()
                                                                                .toString());

                                                                settings_editor.putString("m_platform", m_platform);
                                                                settings_editor.commit();
                                                                AddDeviceRegistrationStep();
                                                            }
                                                        }
                                                    } else {
                                                        settings_editor.putString("pref_lgt_login", loginEdit
                                                                .getText().toString());

                                                        settings_editor.putString("pref_lgt_passwd",
                                                                passwordEdit.getText().toString());

                                                        settings_editor.putString("m_platform", m_platform);
                                                        settings_editor.commit();
                                                        AddDeviceRegistrationStep();
                                                    }
                                                } else if (imei_check_answer == 1103 || imei_check_answer == 1105) {

                                                    if (imei_check_answer == 1103) {

                                                        settings_editor.putString("old_login", "");
                                                        settings_editor.commit();

                                                        CustomTools.ShowToast(Activity_LoginForm.this,
                                                                Connection.TranslateConfirmLoginCode(Activity_LoginForm.this,
                                                                        String.valueOf(imei_check_answer)));
                                                    } else {
                                                        settings_editor.putString("pref_lgt_login", loginEdit
                                                                .getText().toString());

                                                        settings_editor.putString("pref_lgt_passwd",
                                                                passwordEdit.getText().toString());

                                                        settings_editor.putString("m_platform", m_platform);
                                                        settings_editor.commit();
                                                        settings_editor.putBoolean("imei_valid", false).commit();

                                                        Intent i = new Intent();
                                                        i.putExtra("exit", false);
                                                        setResult(10004, i);

                                                        finish();
                                                    }
                                                }
                                            }


                                        } catch (NumberFormatException f) {
                                            Logger.e(Tag, "unavailable json format", true);
                                        }
                                    }

								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else {
								CustomTools.ShowToast(Activity_LoginForm.this,
										Connection.TranslateConfirmLoginCode(Activity_LoginForm.this,
												""));
							}
						}
					};

					accountInfoTask.execute(loginEdit.getText().toString(),
							passwordEdit.getText().toString(), Connection.getCurrentLocale(this),
							settings.getString("pref_imei", ""));
				} else {

					settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
					settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
					settings_editor.putString("m_platform", m_platform);
					settings_editor.commit();

					Intent i = new Intent();
					i.putExtra("exit", false);
					setResult(10004, i);

					finish();
				}
			} else if(logincode.equals("1005")) {
				settings_editor.putBoolean("auth2_show", true).commit();
				setGoogleAuthCode();
			} else {
				settings_editor.putString("old_login", "");
				settings_editor.commit();

				CustomTools.ShowToast(Activity_LoginForm.this,
						Connection.TranslateConfirmLoginCode(Activity_LoginForm.this,
								logincode));
			}
		} else {
			CustomTools.ShowToast(Activity_LoginForm.this,
					Connection.TranslateConfirmLoginCode(Activity_LoginForm.this,
							""));
		}
	}

	/**
	 * Checks in the background whether the stored registration has been confirmed. It posts the
	 * login and the MD5 string of the password and acts on the reply on the main thread. It
	 * expects the login and the password as its first two parameters.
	 */
	public class TaskRegistrationCheckConfirmation extends AsyncTask<String, Void, String> {

		String login;
		String password;

		@Override
		protected String doInBackground(String... params) {
			try {
				if (params.length > 0) {
					login = params[0];
					password = params[1];
				}
			} catch (IndexOutOfBoundsException e) {
			}

			String passmd = CustomTools.getMD5String(password);

			Map<String, String> postParams = new HashMap<>();

			postParams.put("username", login);
			postParams.put("passmd", passmd);

			return HttpTools.get_https_post_response(Activity_LoginForm.this, "https://tracker-service.example/regaccchecenabled.php", postParams);
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String request) {
			super.onPostExecute(request);

			if (request != null) {
				// 1000 reopens registration at event 2 with the same branding extras. 1001 sets
				// reg_state to 0 and goes on like a finished registration. Any other non-null
				// reply is translated and shown, and a null reply does nothing.
				if (request.equalsIgnoreCase("1000")) {
					Intent ri = new Intent(Activity_LoginForm.this,
							Activity_Registration.class);
					ri.putExtra("event", 2);
					ri.putExtra("app_ver", app_prefix + "_" + app_version);
					ri.putExtra("reg_hosting", reg_hosting);
					ri.putExtra("logo_caption", reg_logo_caption);
					ri.putExtra("app_theme", app_theme);
					startActivityForResult(ri, 1);
				} else if(request.equalsIgnoreCase("1001")) {
					settings_editor.putInt("reg_state", 0);
					settings_editor.commit();

					if(device_reg)
						AddDeviceRegistrationStep();
					else
						finish();
				} else {
					LayoutInflater inflater = LayoutInflater.from(Activity_LoginForm.this);
					View alert = inflater.inflate(R.layout.alert_message, null);

					TextView message = alert
							.findViewById(R.id.text_alert);

					message.setText(Connection.TranslateCheckCodeConfirmation(
									Activity_LoginForm.this, request));

					AlertDialog.Builder dialog = new AlertDialog.Builder(
							Activity_LoginForm.this);
					dialog.setView(alert);
					dialog.setTitle(getString(R.string.registration_alert_title));
					dialog.setNegativeButton(getString(R.string.close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {

									// Closing the message forgets the unconfirmed account. The
									// activity then restarts itself with reg_not_confirm false, so
									// the check does not repeat, and with no transition animation
									// so the restart is not visible.
									settings_editor.putInt("reg_state", -1);
									settings_editor.putString("pref_lgt_login", "");
									settings_editor.putString("pref_lgt_passwd", "");
									settings_editor.commit();

									dialog.dismiss();

									Activity_LoginForm.this.startActivity(
											Activity_LoginForm.this.getIntent().putExtra("reg_not_confirm", false));
									Activity_LoginForm.this.finish();
									Activity_LoginForm.this.overridePendingTransition(0,0);
								}
							});

					dialog.show();
				}
			}
		}
	}
}
