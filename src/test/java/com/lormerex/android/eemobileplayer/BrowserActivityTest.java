/*
 * Robolectric tests that drive BrowserActivity through its lifecycle, then inspect the shadowed
 * WebView, its WebViewClient callbacks, the options menu, the "eonHost" JavaScript bridge and the
 * static sendEventFromSim entry point. The activity keeps static fields, the default shared
 * preferences and the main looper across calls, so the tests reset those fields first. Work the
 * activity posts to the main looper runs only after an explicit idle(), so each test idles before
 * it asserts. One test also sets JVM-wide proxy properties to route the template download to a
 * local server.
 */
package com.lormerex.android.eemobileplayer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.lormerex.eonexperiencevr.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.lormerex.android.eemobileplayer.BrowserActivity.START_URL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest
{
	/**
	 * The Robolectric application, which supplies the package manager, system services and data
	 * directory the activity also uses.
	 */
	private final Application m_app = RuntimeEnvironment.getApplication();
	
	@Before
	public void resetStatics()
	{
		// BrowserActivity holds these statics beyond one instance; clearing them keeps a browser
		// or event handler left by an earlier test from receiving events in this one.
		ReflectionHelpers.setStaticField(BrowserActivity.class, "browser", null);
		ReflectionHelpers.setStaticField(BrowserActivity.class, "externalEventHandler", null);
	}
	
	private static BrowserActivity start(Intent intent)
	{
		// setup() runs create, start, resume and makes the activity visible, so onCreate's initial
		// load has already been handed to the WebView when this returns.
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
	}
	
	private static WebView webView(BrowserActivity activity)
	{
		return (WebView) activity.findViewById(R.id.webview);
	}
	
	private static String lastUrl(BrowserActivity activity)
	{
		// Returns the URL most recently passed to loadUrl on this activity's WebView, or null if
		// nothing was loaded.
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}
	
	@Test
	public void startOpensLibraryHomeWithVersionedUserAgentAndBridge()
	{
		BrowserActivity activity = start(m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName()));
		
		// With no deep-link query, the start page opens at the "#/home" fragment.
		assertEquals(START_URL + "#/home", lastUrl(activity));
		assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" EONExperienceVR/1.0"));
		assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("eonHost"));
	}
	
	@Test
	public void deepLinksOpenSimulationOrCategory()
	{
		// The query value becomes the route: simulation=42 gives "#/detail/42" and category=7
		// gives "#/category/7".
		assertEquals(START_URL + "#/detail/42", lastUrl(start(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://library.example/eep/?simulation=42")))));
		assertEquals(START_URL + "#/category/7", lastUrl(start(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://library.example/eep/?category=7")))));
	}
	
	@Test
	public void offlineAlertRetriesTheLoad()
	{
		ConnectivityManager cm = m_app.getSystemService(ConnectivityManager.class);
		// Saved so the real network can be restored before the retry; a null active network makes
		// the activity treat the device as offline.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		
		BrowserActivity activity = start(new Intent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Internet connection is currently not available"));
		// While offline the activity loads nothing and only shows the alert.
		assertNull(lastUrl(activity));
		
		// Connectivity must be back before the click, or the retry would see the device as offline
		// again; idle() runs the click's posted work, which reloads the bare START_URL.
		shadowOf(cm).setActiveNetworkInfo(network);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(START_URL, lastUrl(activity));
	}
	
	@Test
	public void startDownloadsInjectionTemplateAndFailureLeavesNoFile() throws Exception
	{
		// Path where the activity is expected to store the template, under the app's files
		// directory.
		File template = new File(m_app.getApplicationInfo().dataDir + "/files/InjectionTemplate.emz");
		List<String> paths = new ArrayList<>();
		// Runs AsyncTask bodies synchronously on the calling thread, so the download has finished
		// by the time start() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		
		for (int status : new int[] { 200, 404 })
		{
			// Deleted each round so that exists() reflects only this round's response, first 200
			// and then 404.
			template.delete();
			HttpServer server = DownloadActivityTest.serve(status, "template".getBytes(), paths);
			// The proxy settings send the activity's HTTP request to the local server whatever
			// host it names, while the server still records the request path.
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
			try
			{
				start(new Intent());
			}
			finally
			{
				// Cleared in finally so later tests do not route through a server that has been
				// stopped.
				System.clearProperty("http.proxyHost");
				System.clearProperty("http.proxyPort");
				server.stop(0);
			}
			// The last recorded path is the request made in this round; its "1.0" segment matches
			// the version in the user agent.
			assertEquals("/eep/.injection/1.0/InjectionTemplate.emz", paths.get(paths.size() - 1));
			// With 200 the file holds the served body "template"; with 404 no file may exist.
			assertEquals(status == 200 ? "template" : null,
					template.exists() ? new String(Files.readAllBytes(template.toPath())) : null);
		}
	}
	
	@Test
	public void emzLinksOpenDownloadScreenWithPreferencesOtherLinksLoad()
	{
		BrowserActivity activity = start(new Intent());
		WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
		
		// An ".emz" link is consumed (true) and opens DownloadActivity, with the default false AR
		// and Stereo preferences appended as a query.
		assertTrue(client.shouldOverrideUrlLoading(webView(activity), "http://library.example/sims/a.emz"));
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("http://library.example/sims/a.emz?AR=false&Stereo=false", download.getDataString());
		
		// a link with its own query keeps it
		assertTrue(client.shouldOverrideUrlLoading(webView(activity), "http://library.example/sims/a.emz?AR=true"));
		assertEquals("http://library.example/sims/a.emz?AR=true", shadowOf(activity).getNextStartedActivity().getDataString());
		
		// Any other link returns false, so the WebView loads it itself and no screen is started.
		assertFalse(client.shouldOverrideUrlLoading(webView(activity), "http://library.example/eep/page.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
	
	@Test
	public void pageFeedbackShowsProgressAndErrors()
	{
		BrowserActivity activity = start(new Intent());
		WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
		View progress = activity.findViewById(R.id.progressIndicator);
		
		// The indicator is visible between onPageStarted and onPageFinished; a load error shows a
		// toast of "Error: " plus the description.
		client.onPageStarted(webView(activity), START_URL, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(webView(activity), START_URL);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		
		client.onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "host not found", START_URL);
		assertEquals("Error: host not found", ShadowToast.getTextOfLatestToast());
	}
	
	private int arIcon(BrowserActivity activity)
	{
		// Reads the drawable resource id the AR item's icon was created from, which tells the on
		// and off states apart.
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_AR);
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}
	
	@Test
	public void arItemFlipsSettingAndIcon()
	{
		BrowserActivity activity = start(new Intent());
		assertEquals(R.drawable.ic_action_ar_off, arIcon(activity));
		
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_AR));
		// idle() lets the posted menu refresh run, so the icon check sees the toggled state:
		// pref_AR goes from false to true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(m_app).getBoolean("pref_AR", false));
		assertEquals(R.drawable.ic_action_ar_on, arIcon(activity));
	}
	
	@Test
	public void settingsScreenFromMenuStoresChoicesForLinksAndRefreshesBar()
	{
		BrowserActivity activity = start(new Intent());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		// Settings is opened for a result, and the reply is later fed back through this same
		// IntentForResult.
		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
		
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
		ListView list = settings.getListView();
		// The list holds two rows, AR and Stereo; a click on each row turns its stored preference
		// on.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);	// AR
		shadowOf(list).performItemClick(1);	// Stereo
		
		// Even a cancelled result refreshes the action bar, so the AR icon follows the newly
		// stored preference.
		shadowOf(activity).receiveResult(opened.intent, android.app.Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_action_ar_on, arIcon(activity));
		
		shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), "http://library.example/b.emz");
		// Links opened afterwards carry both stored choices: "?AR=true&Stereo=true".
		assertEquals("http://library.example/b.emz?AR=true&Stereo=true", shadowOf(activity).getNextStartedActivity().getDataString());
	}
	
	@Test
	public void backGoesBackInHistoryElseLeaves()
	{
		BrowserActivity activity = start(new Intent());
		// With two history entries, the first back press goes back to one entry; with one entry
		// left nothing can go back, so the second press finishes the activity.
		shadowOf(webView(activity)).pushEntryToHistory(START_URL + "#/home");
		shadowOf(webView(activity)).pushEntryToHistory(START_URL + "#/detail/1");
		
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void bridgeGivesVersionAndModelAndHandsEventsToViewer()
	{
		WebView view = webView(start(new Intent()));
		BrowserActivity.JavaScriptInterface bridge = (BrowserActivity.JavaScriptInterface)
				shadowOf(view).getJavascriptInterface("eonHost");
		
		assertEquals("1.0", bridge.getAppVersion());
		assertEquals(Build.MODEL, bridge.getDeviceModel());
		// Marking the library's own page as started lets the bridge pass the event on, which shows
		// up in the viewer's "EON" log.
		shadowOf(view).getWebViewClient().onPageStarted(view, START_URL + "#/home", null);
		bridge.sendEONEvent("play", "1");
		assertTrue(ShadowLog.getLogsForTag("EON").stream().anyMatch(log -> log.msg.equals("Event to simulation: play = 1")));
		
		// a page of another site, reached by a link, sends nothing to the simulation
		shadowOf(view).getWebViewClient().onPageStarted(view, "http://other.example/", null);
		bridge.sendEONEvent("stop", "1");
		assertFalse(ShadowLog.getLogsForTag("EON").stream().anyMatch(log -> log.msg.equals("Event to simulation: stop = 1")));
		
		// the page can call only the methods marked for it
		for (Method method : BrowserActivity.JavaScriptInterface.class.getDeclaredMethods())
			assertTrue(method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
	}
	
	@Test
	public void eventsFromSimulationReachPageEscaped()
	{
		BrowserActivity activity = start(new Intent());
		
		// The value holds a quote, a newline and a backslash, which arrive escaped as \", \n and
		// \\ inside the JavaScript string literal of the loaded "javascript:" URL.
		BrowserActivity.sendEventFromSim("say", "\"hi\"\n\\end");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript: \tonEONEvent(\"say\", \"\\\"hi\\\"\\n\\\\end\"); ", lastUrl(activity));
	}
	
	@Test
	public void laterScreenUsesItsOwnWebView()
	{
		// The controller is kept so the same activity can be driven through pause, stop and
		// destroy.
		ActivityController<BrowserActivity> first = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup();
		WebView firstView = webView(first.get());
		first.pause().stop().destroy();
		
		// the destroyed screen is let go and gets no events
		BrowserActivity.sendEventFromSim("ping", "");
		shadowOf(Looper.getMainLooper()).idle();
		// After destroy the first WebView still shows "#/home", so the event was not delivered to
		// it.
		assertEquals(START_URL + "#/home", shadowOf(firstView).getLastLoadedUrl());
		
		BrowserActivity second = start(new Intent());
		assertNotSame(firstView, webView(second));
		assertEquals(START_URL + "#/home", lastUrl(second));
		
		BrowserActivity.sendEventFromSim("ping", "");
		shadowOf(Looper.getMainLooper()).idle();
		// Events now go to the second screen's WebView; an empty value gives an empty string
		// literal.
		assertEquals("javascript: \tonEONEvent(\"ping\", \"\"); ", lastUrl(second));
	}
}
