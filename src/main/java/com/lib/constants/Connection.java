/*
 * Gathers the service's requests as AsyncTasks together with the table from answer codes to
 * message texts. Each task builds its form fields from the execute arguments in a fixed order. It
 * sends the password as MD5 through HttpTools on a background thread and hands the answer to its
 * delegate on the main thread. The sign-in and account tasks turn a failed request into "", which
 * translate shows as the no-connection message; TaskAddDevice passes null on instead.
 */
package com.lib.constants;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.lgtregistration.AsyncTaskComplete;
import com.app.lgtregistration.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The tracker service's requests and the messages for its answer codes. */
public class Connection {

	private static final String SERVICE = "https://tracker-service.example/";

	/** The language code of the screens, used in the service's links and sent to it. */
	public static String getCurrentLocale(Context context) {
		// Reads only the language of the resources' configuration, such as "en", not the full
		// locale.
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/** Makes the default locale (dates, numbers) follow the language of the screens. */
	public static void initLocale(Context context) {
		Configuration config = context.getResources().getConfiguration();
		// This changes the default for the whole process, so every later locale-dependent format
		// follows it.
		Locale.setDefault(config.locale);
	}

	/** Signs in: hands the delegate "1000 platform", "1005" (two-step code needed), another code, or "" without an answer. */
	public static class TaskLoginConfirm extends AsyncTask<String, Void, String> {

		/**
		 * Must be set before execute, because onPostExecute calls it without a null check.
		 */
		public CheckLoginTaskComplete delegate;
		private final Context context;
		private final String authCode;

		public TaskLoginConfirm(Context context, boolean fromLoginForm) {
			this(context, fromLoginForm, null);
		}

		public TaskLoginConfirm(Context context, boolean fromLoginForm, String authCode) {
			// The application context keeps the task from holding on to the screen that started
			// it.
			this.context = context.getApplicationContext();
			this.authCode = authCode;
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> postParams = new HashMap<>();
			postParams.put("username", params[0]);
			postParams.put("passmd", CustomTools.getMD5String(params[1]));
			// The two-step code is sent only when one is given, so the two-argument constructor
			// makes a first attempt without it.
			if (authCode != null)
				postParams.put("authcode", authCode);

			String answer = HttpTools.get_https_post_response(context, SERVICE + "login.php", postParams);
			// Mapping null to "" lets the delegate pass the result straight to the translate
			// table.
			return answer == null ? "" : answer;
		}

		@Override
		protected void onPostExecute(String result) {
			delegate.checkLoginProcessFinish(result);
		}
	}

	/** Hands the delegate the account's JSON (see Account), or "" without an answer. */
	public static class TaskAccountInfo extends AsyncTask<String, Void, String> {

		public CheckLoginTaskComplete delegate;
		private final Context context;

		public TaskAccountInfo(Context context) {
			// Keeps the context as given, not its application context.
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> postParams = new HashMap<>();
			// Argument order is login, password, locale, imei; fewer than four arguments throws
			// ArrayIndexOutOfBoundsException in the background.
			postParams.put("username", params[0]);
			postParams.put("passmd", CustomTools.getMD5String(params[1]));
			postParams.put("locale", params[2]);
			postParams.put("imei", params[3]);

			String answer = HttpTools.get_https_post_response(context, SERVICE + "accountinfo.php", postParams);
			return answer == null ? "" : answer;
		}

		@Override
		protected void onPostExecute(String result) {
			delegate.checkLoginProcessFinish(result);
		}
	}

	/** The account part of the accountinfo answer; money in cents. */
	public static class Account {

		private long balance;
		private int tarid;
		private String tarname;
		private long tarcost;
		private String vlt;

		public long getBalance() {
			return balance;
		}

		public int getTarid() {
			return tarid;
		}

		public String getTarname() {
			return tarname;
		}

		public long getTarcost() {
			return tarcost;
		}

		public String getVlt() {
			return vlt;
		}
	}

	/** Adds a device to the account: params login, password, imei, step, check; hands the delegate the code, or null without an answer. */
	public static class TaskAddDevice extends AsyncTask<String, Void, String> {

		public AsyncTaskComplete delegate;
		private final Context context;

		public TaskAddDevice(Context context, AsyncTaskComplete delegate) {
			this.context = context.getApplicationContext();
			this.delegate = delegate;
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> postParams = new HashMap<>();
			postParams.put("username", params[0]);
			postParams.put("passmd", CustomTools.getMD5String(params[1]));
			postParams.put("imei", params[2]);
			postParams.put("step", params[3]);
			postParams.put("check", params[4]);

			// Here a failed request reaches processFinish as null.
			return HttpTools.get_https_post_response(context, SERVICE + "adddevice.php", postParams);
		}

		@Override
		protected void onPostExecute(String result) {
			delegate.processFinish(result);
		}
	}

	/**
	 * All three entry points give the same text for the same code; only their names differ.
	 */
	public static String TranslateConfirmLoginCode(Context context, String code) {
		return translate(context, code);
	}

	public static String TranslateAddDeviceAnswer(Context context, String code) {
		return translate(context, code);
	}

	public static String TranslateCheckCodeConfirmation(Context context, String code) {
		return translate(context, code);
	}

	private static String translate(Context context, String code) {
		int id;

		// The empty string means no answer. "1000" has no case and would fall to the generic send
		// error, so callers check for success first. The code must not be null, because the string
		// switch throws NullPointerException.
		switch (code) {
			case "": id = R.string.no_inent_connection; break;
			case "1001": id = R.string.tracker_error_1001; break;
			case "1002": id = R.string.tracker_error_1002; break;
			case "1003": id = R.string.tracker_error_1003; break;
			case "1004": id = R.string.tracker_error_1004; break;
			case "1005": id = R.string.tracker_error_1005; break;
			case "1006": id = R.string.tracker_error_1006; break;
			case "1007": id = R.string.tracker_error_1007; break;
			case "1008": id = R.string.tracker_error_1008; break;
			case "1009": id = R.string.tracker_error_1009; break;
			case "1010": id = R.string.tracker_error_1010; break;
			// "1103" shares the text of "1011".
			case "1011": case "1103": id = R.string.tracker_error_1011; break;
			case "1012": id = R.string.tracker_error_1012; break;
			case "1016": id = R.string.tracker_error_1016; break;
			case "1017": id = R.string.tracker_error_1017; break;
			case "1018": id = R.string.tracker_error_1018; break;
			case "1019": id = R.string.tracker_error_1019; break;
			// Any code not listed, such as "1013", gets the generic send error.
			default: id = R.string.no_send_data_error; break;
		}

		return context.getString(id);
	}
}
