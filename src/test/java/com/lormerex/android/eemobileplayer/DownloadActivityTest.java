/*
 * Robolectric tests for DownloadActivity, which fetches a remote .emz into the cache directory and
 * then starts EONViewer with extras built from the link's query. serve() starts a local HttpServer
 * whose status and body the test chooses. open() starts the activity from a view intent, joins its
 * background download thread, then idles the main looper so the posted UI updates run. m_server
 * and the JVM-wide ResponseCache are reset after each test because the activity installs an
 * HttpResponseCache.
 */
package com.lormerex.android.eemobileplayer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormerex.android.eonviewer.EONViewer;
import com.lormerex.eonexperiencevr.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest
{
	/**
	 * Prefix shared by every extra key the viewer reads.
	 */
	private static final String VIEWER = "com.lormerex.android.eonviewer.";
	
	private HttpServer m_server;
	
	/**
	 * Answers every request with status and body on a port of this machine, noting the paths asked for
	 */
	static HttpServer serve(int status, byte[] body, List<String> paths) throws IOException
	{
		// Port 0 lets the system pick a free port on the loopback interface; callers read it back
		// from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			// A length of -1 sends no body for error statuses, while 200 announces the exact body
			// length.
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			if (status == 200)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
	
	@After
	public void resetGlobals()
	{
		if (m_server != null)
			m_server.stop(0);
		// The installed HttpResponseCache is global to the JVM, so it is cleared here to keep one
		// test's cache from counting requests made in the next.
		ResponseCache.setDefault(null);
	}
	
	private String serveAt(int status, String path) throws IOException
	{
		m_server = serve(status, "simulation".getBytes(), new ArrayList<>());
		// Builds a URL that points at the chosen path on the port the server received.
		return "http://localhost:" + m_server.getAddress().getPort() + path;
	}
	
	private static DownloadActivity open(String uri) throws Exception
	{
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, 
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
		// The download runs on the private m_downloadThread; joining it waits for the transfer,
		// and the field is null when nothing is downloaded, as with file URIs.
		Thread download = ReflectionHelpers.getField(activity, "m_downloadThread");
		if (download != null)
			download.join();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
	
	private static Bundle viewerExtras(DownloadActivity activity)
	{
		// Each call consumes the next started intent, so successive launches are checked one at a
		// time.
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(EONViewer.class.getName(), viewer.getComponent().getClassName());
		return viewer.getExtras();
	}
	
	@Test
	public void downloadsIntoCacheAndOpensViewerWithOptionsAndTemplate() throws Exception
	{
		// A template is placed first so that the viewer receives its bare file name as
		// INJECTION_FILE.
		File template = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "files/InjectionTemplate.emz");
		template.getParentFile().mkdirs();
		Files.write(template.toPath(), "template".getBytes());
		
		DownloadActivity activity = open(serveAt(200, "/sims/a.emz") + "?AR=true");
		
		Bundle extras = viewerExtras(activity);
		File downloaded = new File(activity.getCacheDir(), "downloadedFile.emz");
		assertEquals(downloaded.getPath(), extras.getString(VIEWER + "SIMULATION_FILE"));
		assertEquals("simulation", new String(Files.readAllBytes(downloaded.toPath())));
		assertTrue(extras.getBoolean(VIEWER + "AR_ENABLED"));
		assertEquals("InjectionTemplate.emz", extras.getString(VIEWER + "INJECTION_FILE"));
		// A finished download leaves the bar at 100, closes the screen after launching the viewer,
		// and the cache records one request.
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBarDownload)).getProgress());
		assertTrue(activity.isFinishing());
		assertNotNull(HttpResponseCache.getInstalled());
		assertEquals(1, HttpResponseCache.getInstalled().getRequestCount());
	}
	
	@Test
	public void failedDownloadsShowTheError() throws Exception
	{
		DownloadActivity activity = open(serveAt(404, "/sims/missing.emz"));
		assertEquals("Download failed: HTTP error 404", ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarDownload).getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());
		
		String refused = serveAt(200, "/sims/a.emz");
		// The server is stopped before the request, so the connection is refused and the text
		// names the exception; the screen stays open to show it.
		m_server.stop(0);
		activity = open(refused);
		assertTrue(((TextView) activity.findViewById(R.id.progressText)).getText().toString()
				.startsWith("Download failed: java.net.ConnectException"));
		assertFalse(activity.isFinishing());
	}
	
	@Test
	public void localSimulationGoesStraightToViewer() throws Exception
	{
		DownloadActivity activity = open("file:///sdcard/sims/local.emz");
		Bundle extras = viewerExtras(activity);
		// A file URI is passed to the viewer as its path, with no download and no AR option.
		assertEquals("/sdcard/sims/local.emz", extras.getString(VIEWER + "SIMULATION_FILE"));
		assertFalse(extras.containsKey(VIEWER + "AR_ENABLED"));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void viewerOptionsFollowQueryRules()
	{
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		
		// With no query: orbit and injection are on, the lock mode is 0, and no INJECTION_FILE is
		// set here.
		activity.launchNativeActivity("a.emz", "http://library.example/a.emz");
		Bundle extras = viewerExtras(activity);
		assertTrue(extras.getBoolean(VIEWER + "ORBIT_ENABLED"));
		assertTrue(extras.getBoolean(VIEWER + "INJECTION_ENABLED"));
		assertEquals(0, extras.getInt(VIEWER + "ORIENTATION_LOCKMODE"));
		assertFalse(extras.containsKey(VIEWER + "INJECTION_FILE"));
		
		// Stereo=true gives lock mode 1; Orbit=false and DisableInjection=true turn those options
		// off.
		activity.launchNativeActivity("a.emz", "http://library.example/a.emz?Stereo=true&Orbit=false&DisableInjection=true");
		extras = viewerExtras(activity);
		assertFalse(extras.getBoolean(VIEWER + "ORBIT_ENABLED"));
		assertFalse(extras.getBoolean(VIEWER + "INJECTION_ENABLED"));
		assertEquals(1, extras.getInt(VIEWER + "ORIENTATION_LOCKMODE"));
		
		activity.launchNativeActivity("a.emz", "http://library.example/a.emz?VROrbit=true&RotationLock=bad");
		// An unparsable RotationLock, alongside VROrbit=true, still yields 0, whereas
		// RotationLock=2 is passed through as 2.
		assertEquals(0, viewerExtras(activity).getInt(VIEWER + "ORIENTATION_LOCKMODE"));
		activity.launchNativeActivity("a.emz", "http://library.example/a.emz?RotationLock=2");
		assertEquals(2, viewerExtras(activity).getInt(VIEWER + "ORIENTATION_LOCKMODE"));
	}
	
	@Test
	public void viewLinksResolveToTheirScreens()
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		for (String uri : new String[] { "file:///sdcard/x.emz", "http://host.example/x.emz", "https://host.example/x.emz",
										 "http://library.example/eep/?simulation=42" })
		{
			// The manifest's filters must route .emz links for file, http and https to
			// DownloadActivity and the library page to BrowserActivity.
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
			String screen = uri.endsWith(".emz") ? DownloadActivity.class.getName() : BrowserActivity.class.getName();
			assertEquals(uri, screen, pm.resolveActivity(view, 0).activityInfo.name);
		}
	}
}
