/*
 * Builds the activity the manifest marks as launcher, using the same launch intent Android would
 * send, and takes it through setup(). It then prints the URL its WebView last loaded, so a run
 * shows which page the app opens first.
 */
package com.lormerex.android.eemobileplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.lormerex.eonexperiencevr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, from the manifest's launcher entry: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Loads the launcher class by its manifest name; asSubclass fails if that class is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Prints null if the WebView was never asked to load anything.
		System.out.println(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
	} // start
} // Launch
