/*
 * Launches the activity that the manifest marks as launcher while the local TrackerServer runs. It
 * prints the server's base, the screen's title and its visible texts, and print walks the view
 * tree depth first.
 */
package com.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start (not one of the tests): with the server stand-in running, starts the
 * program through the manifest's launcher intent and prints what its screen shows.
 */
public class LoginScreenStart extends ServerTest {

	@Test
	public void start() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class name comes from the manifest, so this follows whichever screen is the launcher
		// without naming it.
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, launcher).setup().get();

		System.out.println("server stand-in: " + server.baseUrl());
		System.out.println("title: " + screen.getTitle());
		print(screen.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextInputLayout)
			System.out.println("field: " + ((TextInputLayout) view).getHint());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
					+ (view.isEnabled() ? "" : " (disabled)"));
		// A TextInputLayout is printed by its hint alone, and its children are skipped so the
		// inner field's text is not printed as well.
		if (view instanceof ViewGroup && !(view instanceof TextInputLayout))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
