/*
 * Base for the Robolectric tests that talk to TrackerServer. Before each test it starts the server
 * and points HttpTools at it through the tracker.server property, and afterwards it stops the
 * server. The helpers start screens, fill fields, click, and then drain the main looper.
 */
package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import stubs.TrackerServer;

/** Starts the server stand-in for each test and runs the screens' tasks at once. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected TrackerServer server;

	@Before
	public void startServer() throws IOException {
		server = TrackerServer.start(0);
		System.setProperty("tracker.server", server.baseUrl());
		// doInBackground then runs right inside execute instead of on a pool thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static SharedPreferences prefs() {
		// This is the same default preferences file the screens read.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click lets posted results, toasts and dialogs appear before the test
		// asserts.
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
