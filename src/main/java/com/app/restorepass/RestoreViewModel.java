/*
 * Posts the two password restore steps to restorepass.php and publishes each outcome through one
 * LiveData. getRequestCode and changePassword only build their form fields. send picks the base
 * address, runs the post off the main thread and sets the result on the main thread, tagged with
 * the step number so the observer can tell which step answered. A null answer becomes an
 * ErrorRequest, and anything else becomes a CompleteRequest holding the body.
 */
package com.app.restorepass;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.lib.customtools.HttpTools;

import java.util.HashMap;
import java.util.Map;

/** Sends the password restore requests and publishes their outcome to RestorePasswordActivity. */
public class RestoreViewModel extends ViewModel {

	private static final String SERVICE = "https://tracker-service.example";

	/**
	 * Holds only the latest outcome; being in a ViewModel, it survives recreation, and a new
	 * observer receives that last value again.
	 */
	private final MutableLiveData<RestoreRequest> request = new MutableLiveData<>();

	public LiveData<RestoreRequest> getRequest() {
		return request;
	}

	/** Action 1: asks the server to mail a confirmation code for the login. */
	public void getRequestCode(String login, String server) {
		Map<String, String> params = new HashMap<>();
		params.put("action", "1");
		params.put("username", login);
		send(1, params, server);
	}

	/** Action 2: sets the new password with the request id of action 1 and the mailed code. */
	public void changePassword(String code, String answer, String newPass, String server) {
		Map<String, String> params = new HashMap<>();
		params.put("action", "2");
		params.put("code", code);
		params.put("answer", answer);
		params.put("newpass", newPass);
		send(2, params, server);
	}

	/** An empty server means the service; a typed one (hosting) is the base address to use. */
	private void send(int action, Map<String, String> params, String server) {
		String typed = server.trim();
		String base = typed.isEmpty() ? SERVICE : typed.contains("://") ? typed : "https://" + typed;
		String url = base + "/restorepass.php";

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				return HttpTools.get_https_post_response(null, url, params);
			}

			@Override
			protected void onPostExecute(String answer) {
				request.setValue(answer == null ? new ErrorRequest(action) : new CompleteRequest(action, answer));
			}
		}.execute();
	}

	public static class RestoreRequest {
		public final int action;
		public final String data;

		RestoreRequest(int action, String data) {
			this.action = action;
			this.data = data;
		}
	}

	/** The server answered; data is its body. */
	public static class CompleteRequest extends RestoreRequest {
		CompleteRequest(int action, String data) {
			super(action, data);
		}
	}

	/** The request got no answer. */
	public static class ErrorRequest extends RestoreRequest {
		ErrorRequest(int action) {
			super(action, null);
		}
	}
}
