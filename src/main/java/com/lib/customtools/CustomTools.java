/*
 * Small helpers shared by the screens: a connectivity check that also logs its result, a long
 * toast, and the MD5 hex digest that is sent in place of passwords.
 */
package com.lib.customtools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.lib.logger.Logger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CustomTools {

	public static boolean haveNetworkConnection(Context context, String tag) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		boolean connected = info != null && info.isConnected();
		Logger.v(tag, "Network connection: " + connected, false);
		return connected;
	}

	public static void ShowToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** Lower-case hex MD5 of the text, as the server compares passwords. */
	public static String getMD5String(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// BigInteger drops leading zero bytes, so %032x pads the result back to 32 digits; a
			// digest starting with 0x0f would otherwise print only 31.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
