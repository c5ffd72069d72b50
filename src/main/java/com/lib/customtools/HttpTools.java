/*
 * Sends one form-encoded POST and reads the whole reply as text, returning null for any failure so
 * callers have a single error case. The tracker.server system property redirects requests meant
 * for the service, which the tests use to reach their local server.
 */
package com.lib.customtools;

import android.content.Context;

import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpTools {

	private static final String Tag = "HttpTools";
	private static final String SERVICE = "https://tracker-service.example";

	/**
	 * Posts the params as a form and returns the answer's body, or null when the request fails.
	 * When the system property tracker.server is set (e.g. http://127.0.0.1:8780), what is addressed
	 * to the service goes to that base instead.
	 */
	public static String get_https_post_response(Context context, String url, Map<String, String> params) {
		String server = System.getProperty("tracker.server");
		// Only the base is swapped, so a service URL ending in /login.php keeps that path after
		// the new base; other hosts are left alone.
		if (server != null && url.startsWith(SERVICE))
			url = server + url.substring(SERVICE.length());

		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (form.length() != 0)
					form.append('&');
				// A null value is sent as an empty field rather than as the text null.
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}

			// Any status other than 200 counts as failure and is logged.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.e(Tag, url + " answered " + connection.getResponseCode(), true);
				return null;
			}

			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; )
					body.write(buffer, 0, n);
				// Trimming lets a reply of "1000" followed by a newline still equal "1000".
				return body.toString("UTF-8").trim();
			}
		} catch (IOException e) {
			Logger.e(Tag, "POST " + url + " failed", e, true);
			return null;
		} finally {
			// This runs on every path, including the early null returns.
			if (connection != null)
				connection.disconnect();
		}
	}
}
