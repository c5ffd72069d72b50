/*
 * A two-step password restore screen. First the user enters a name (and, in one launch mode, a
 * server) to request a confirmation code. Then they enter that code and a new password. Both calls
 * go through RestoreViewModel, whose request LiveData is observed here and dispatched by action
 * number. A successful code-request result is saved as JSON in default SharedPreferences under
 * PASS_REQUEST, with the typed name under "user_pass", so reopening the screen resumes at the
 * confirmation step. Both keys are cleared after a successful change or on a confirmed reset. On
 * success the activity returns RESULT_OK with "user" and "pass" extras.
 */
package com.app.restorepass;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class RestorePasswordActivity extends AppCompatActivity
{
    /**
     * Preference key for the JSON of the last successful code-request result; an empty string
     * means no request is pending, which decides whether the send step or the confirmation step is
     * shown.
     */
    private static final String PASS_REQUEST = "password_code_request";
    private String Tag = "RestorePasswordActivity";

    private TextInputEditText emailEdit;
    private TextInputEditText confirmCodeEdit;
    private TextView clearConfirmButton;
    private TextInputEditText newPassEdit;
    private TextInputLayout emailLayout;
    private TextInputLayout confirmEditLayout;
    private TextInputLayout newPassLayout;
    private Button sendButton;
    private Button confirmButton;
    private LinearLayout confirmLayout;
    private ProgressBar progressBar;
    private TextInputLayout serverLayout;
    private TextInputEditText serverEdit;
    private TextView loginCaption;

    private SharedPreferences preferences;

    /**
     * Obtained through ViewModelProvider so it outlives configuration changes; its request
     * LiveData carries the results of both network steps.
     */
    private RestoreViewModel viewModel;

    protected  void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Connection.initLocale(this);

        setContentView(R.layout.restore_password_layout);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        emailEdit = findViewById(R.id.name_edit);
        serverEdit = findViewById(R.id.server_edit);
        sendButton = findViewById(R.id.send_button);
        emailLayout = findViewById(R.id.name_layout);
        serverLayout = findViewById(R.id.server_layout);

        confirmLayout = findViewById(R.id.confirm_layout);
        confirmCodeEdit = findViewById(R.id.answer_edit);
        clearConfirmButton = findViewById(R.id.clear_confirm_button);
        confirmButton = findViewById(R.id.confirm_button);
        newPassEdit = findViewById(R.id.newpass_edit);
        confirmEditLayout = findViewById(R.id.answer_layout);
        newPassLayout = findViewById(R.id.newpass_layout);

        progressBar = findViewById(R.id.progress);
        loginCaption = findViewById(R.id.login_caption_view);

        viewModel = new ViewModelProvider(this).get(RestoreViewModel.class);

        // Default result, so leaving the screen any way other than through the success dialog
        // reports cancellation to the caller.
        setResult(Activity.RESULT_CANCELED);

        // The launching intent must carry extras, since getExtras() is dereferenced directly. With
        // "caption" true the alternate caption is shown and the icon hidden; otherwise the server
        // field is hidden, so serverEdit stays empty and an empty server string is passed to the
        // view model.
        if (getIntent().getExtras().getBoolean("caption"))
        {
            loginCaption.setText(R.string.input_name_for_restore_password1);
            ImageView icon = findViewById(R.id.icon);
            icon.setVisibility(View.GONE);
        }
        else
            serverLayout.setVisibility(View.GONE);

        // Runs for each value posted to the LiveData; a null value skips all handling but still
        // reaches the progress-bar reset at the end.
        viewModel.getRequest().observe(this, restoreRequest ->
        {
            if(restoreRequest != null)
            {
                Logger.v(Tag, "Get request result from model", false);

                if (restoreRequest instanceof RestoreViewModel.CompleteRequest)
                {
                    String jsonResponse;

                    // Action values other than 1 and 2 change nothing but the progress bar.
                    switch (restoreRequest.action)
                    {
                        // confirmation code requested
                        case 1:
                        {
                            try
                            {
                                // The response is expected to be a JSON array whose first element
                                // is a string holding the result object, e.g.
                                // ["{\"result\":1000,\"code\":\"x\"}"] gives the inner string to
                                // Gson below.
                                JSONArray jsonArray = new JSONArray(restoreRequest.data);
                                jsonResponse = jsonArray.getString(0);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                // A malformed array leaves jsonResponse null, so the empty-check
                                // below skips the branch and the user sees no message.
                                jsonResponse = null;
                            }

                            if ((jsonResponse != null) && (jsonResponse.length() != 0))
                            {
                                CodeResult result = new Gson().fromJson(jsonResponse, CodeResult.class);
                                // 1000 is the only accepted value; any other code, or a null parse
                                // mapped to 0, shows an error dialog whose text comes from
                                // parsePassError.
                                if ((result != null) && (result.result == 1000))
                                {
                                    // commit() writes synchronously before the UI switches. The
                                    // stored JSON keeps the server's code for the confirm button,
                                    // and the typed name lets onCreate refill the field when
                                    // resuming.
                                    preferences.edit().putString(PASS_REQUEST, new Gson().toJson(result)).commit();
                                    preferences.edit().putString("user_pass", emailEdit.getText().toString()).commit();
                                    sendButton.setVisibility(View.GONE);
                                    confirmLayout.setVisibility(View.VISIBLE);
                                    confirmCodeEdit.requestFocus();
                                }
                                else
                                    new AlertDialog.Builder(this).setTitle(R.string.error)
                                            .setMessage(parsePassError((result != null) ? result.result : 0))
                                            .setPositiveButton(R.string.close, null).show();
                            }
                        }
                        break;

                        // password changed
                        case 2:
                        {
                            try
                            {
                                JSONArray jsonArray = new JSONArray(restoreRequest.data);
                                jsonResponse = jsonArray.getString(0);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                jsonResponse = null;
                            }

                            if ((jsonResponse != null) && (jsonResponse.length() != 0))
                            {
                                CodeResult result = new Gson().fromJson(jsonResponse, CodeResult.class);
                                if ((result != null) && (result.result == 1000))
                                {
                                    // Clearing both keys makes a later launch start again at the
                                    // send step.
                                    preferences.edit().putString(PASS_REQUEST, "").commit();
                                    preferences.edit().putString("user_pass", "").commit();
                                    sendButton.setVisibility(View.VISIBLE);
                                    confirmLayout.setVisibility(View.GONE);

                                    // The activity finishes only when the dialog's close button is
                                    // pressed; the username shown and returned comes from the
                                    // server response, not from the typed name.
                                    new AlertDialog.Builder(this).setTitle(R.string.warning_title)
                                            .setMessage(getString(R.string.new_pass_changed, result.username))
                                            .setPositiveButton(R.string.close, (dialog, which) ->
                                            {
                                                Intent intent = new Intent();
                                                intent.putExtra("user", result.username);
                                                // Read at click time, so it is the value that was
                                                // submitted unless the field was edited while the
                                                // dialog was open.
                                                intent.putExtra("pass", newPassEdit.getText().toString());
                                                setResult(Activity.RESULT_OK, intent);
                                                finish();
                                            }).show();
                                }
                                else
                                    new AlertDialog.Builder(this).setTitle(R.string.error)
                                            .setMessage(parsePassError((result != null) ? result.result : 0))
                                            .setPositiveButton(R.string.close, null).show();
                            }

                        }
                        break;
                    }
                }

                if (restoreRequest instanceof RestoreViewModel.ErrorRequest)
                    CustomTools.ShowToast(this, getString(R.string.no_send_data_error));
            }

            // Runs after every delivery, including nulls and errors, undoing the VISIBLE set
            // before each request.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        });


        emailEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any edit clears the required-field error shown under the name field.
                emailLayout.setError("");
            }
        });

        sendButton.setOnClickListener(v ->
        {
            // Whitespace-only input counts as empty, but the untrimmed text is what gets sent.
            if (emailEdit.getText().toString().trim().length() == 0)
            {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.field_required));
                return;
            }

            // The network check comes before the progress bar is shown, so a failed check leaves
            // no spinner running.
            if(!CustomTools.haveNetworkConnection(this, Tag))
            {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
                return;
            }

            progressBar.setVisibility(View.VISIBLE);

            viewModel.getRequestCode(emailEdit.getText().toString(),
                                     serverEdit.getText().toString());
        });

        // Restores the step from storage: a non-empty stored request means a code was already
        // issued, so the saved name is refilled and the confirmation step shown.
        if (preferences.getString(PASS_REQUEST, "").equals(""))
        {
            sendButton.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.GONE);
        }
        else
        {
            emailEdit.setText(preferences.getString("user_pass", ""));

            sendButton.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
        }

        confirmButton.setOnClickListener(v ->
        {
            // Checks run in order and stop at the first failure, so one error shows at a time. For
            // example "ab" passes the empty check but fails the length check (trimmed length 2 <
            // 3), while " abc " passes with trimmed length 3 and is sent untrimmed.
            if(confirmCodeEdit.getText().toString().trim().length() == 0)
            {
                confirmEditLayout.setError(getString(R.string.answer_code_empty));
                confirmEditLayout.setErrorEnabled(true);
                return;
            }

            if(newPassEdit.getText().toString().trim().length() == 0)
            {
                newPassLayout.setError(getString(R.string.newpass_empty));
                newPassLayout.setErrorEnabled(true);
                return;
            }

            if(newPassEdit.getText().toString().trim().length() < 3)
            {
                newPassLayout.setError(getString(R.string.newpass_short));
                newPassLayout.setErrorEnabled(true);
                return;
            }

            if(!CustomTools.haveNetworkConnection(this, Tag))
            {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
                return;
            }

            // The step-one result is read back from preferences rather than memory, so
            // confirmation still works after the activity is recreated; an empty stored value
            // makes the click do nothing.
            String storedRequest = preferences.getString(PASS_REQUEST, "");

            if ((storedRequest == null) || (storedRequest.length() == 0))
                return;

            CodeResult result = new Gson().fromJson(storedRequest, CodeResult.class);
            if (result != null)
            {
                progressBar.setVisibility(View.VISIBLE);

                // Sends the server-issued code from the stored result together with the user-typed
                // confirmation code, the new password and the server text.
                viewModel.changePassword(result.code,
                                          confirmCodeEdit.getText().toString(),
                                          newPassEdit.getText().toString(),
                                          serverEdit.getText().toString());
            }
        });

        confirmCodeEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                confirmEditLayout.setError("");
            }
        });

        newPassEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                newPassLayout.setError("");
            }
        });

        // Lets the user drop a pending request after confirming in a dialog: clears both stored
        // keys and the two inputs, and returns to the send step.
        clearConfirmButton.setOnClickListener(v ->
        {
            new AlertDialog.Builder(this).setTitle(R.string.warning_title)
                    .setMessage(R.string.clear_pass_message)
                    .setPositiveButton(R.string.confirm_button, (dialog, which) ->
                    {
                        preferences.edit().putString(PASS_REQUEST, "").commit();
                        preferences.edit().putString("user_pass", "").commit();
                        confirmCodeEdit.setText("");
                        newPassEdit.setText("");
                        sendButton.setVisibility(View.VISIBLE);
                        confirmLayout.setVisibility(View.GONE);
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        });
    }


    /**
     * Gson target for the server's result object, also re-serialized into preferences; fields are
     * matched by name, and a missing result stays 0.
     */
    private class CodeResult
    {
        public int result;
        public String code;
        public String username;
    }

    /**
     * Maps a server result code to a localized message. Codes without a case, including 0, 1000
     * and the gaps 1013–1015 and 1020–1036, fall back to the generic send-data error string.
     */
    public String parsePassError(int result)
    {
        int id;

        switch (result)
        {
            case 1001: id = R.string.tracker_error_1001; break;
            case 1002: id = R.string.tracker_error_1002; break;
            case 1003: id = R.string.tracker_error_1003; break;
            case 1004: id = R.string.tracker_error_1004; break;
            case 1005: id = R.string.tracker_error_1005; break;
            case 1006: id = R.string.tracker_error_1006; break;
            case 1007: id = R.string.tracker_error_1007; break;
            case 1008: id = R.string.tracker_error_1008; break;
            case 1009: id = R.string.tracker_error_1009; break;
            case 1010: id = R.string.tracker_error_1010; break;
            case 1011: id = R.string.tracker_error_1011; break;
            case 1012: id = R.string.tracker_error_1012; break;
            case 1016: id = R.string.tracker_error_1016; break;
            case 1017: id = R.string.tracker_error_1017; break;
            case 1018: id = R.string.tracker_error_1018; break;
            case 1019: id = R.string.tracker_error_1019; break;
            case 1037: id = R.string.password_error_1037; break;
            case 1038: id = R.string.password_error_1038; break;
            case 1039: id = R.string.password_error_1039; break;
            case 1040: id = R.string.password_error_1040; break;
            case 1041: id = R.string.password_error_1041; break;
            case 1042: id = R.string.password_error_1042; break;
            default: id = R.string.no_send_data_error; break;
        }

        return getString(id);
    }
}
