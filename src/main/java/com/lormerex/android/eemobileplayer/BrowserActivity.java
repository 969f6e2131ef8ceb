/*
 * Hosts the library's web pages in a WebView and connects them to the native simulation viewer.
 * onCreate sets up the shared static WebView, starts fetching the versioned injection template,
 * and loads a hash route chosen from a VIEW intent's simulation or category query parameter. Links
 * ending in .emz go to DownloadActivity, with AR and stereo settings appended from preferences,
 * while page scripts call native code through the eonHost object. Events from the simulation reach
 * the page through sendEventFromSim, which posts a javascript: URL to a main-looper handler; that
 * handler and the WebView are static fields that onDestroy clears.
 */
package com.lormerex.android.eemobileplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lormerex.android.eonviewer.EONViewer;
import com.lormerex.eonexperiencevr.R;

import java.io.File;

public class BrowserActivity extends Activity
{
	/**
	 * Query-string keys that DownloadActivity reads when it starts the viewer; AR and Stereo are
	 * also written by buildQueryStringFromPreferences.
	 */
	public static final String QUERYSTRING_AR_KEY 					= "AR";
	public static final String QUERYSTRING_STEREO_KEY 				= "Stereo";
	public static final String QUERYSTRING_ORBIT_KEY 				= "Orbit";
	public static final String QUERYSTRING_VRORBIT_KEY 				= "VROrbit";
	public static final String QUERYSTRING_ROTATIONLOCK_KEY 		= "RotationLock";
	public static final String QUERYSTRING_DISABLEINJECTION_KEY		= "DisableInjection";
	
	/**
	 * Every load goes to this page plus a hash route, and its host is the one sendEONEvent
	 * compares the current page against.
	 */
	public static final String START_URL = "http://library.example/eep/index.html";
	
	/**
	 * onCreate appends the app version and the file name to this prefix, so each app version
	 * fetches its own template.
	 */
	public static final String EXTERNAL_INJECTION_TEMPLATE_BASEPATH = "http://library.example/eep/.injection/";
	
    /**
     * Matched in onActivityResult to refresh the AR icon after the settings screen closes.
     */
    private static final int REQUESTCODE_SETTINGS = 22;       
    /**
     * Static so the static sendEventFromSim can reach it; set in onCreate and cleared in onDestroy
     * only while it still belongs to the activity being destroyed.
     */
    private static WebView browser;

	/**
	 * The only message code the handler acts on: its payload is a javascript: URL to run in the
	 * page.
	 */
	public static final int EXTERNALEVENT_OUT 	= 550;
	/**
	 * Created on the main looper in onCreate; it is null before that and after onDestroy, and
	 * sendEventFromSim then drops events.
	 */
	private static Handler externalEventHandler;
	
	// Address of the page shown, kept so the bridge answers only the library's pages
	private volatile String m_pageUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or the request throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
				
		setContentView(R.layout.browser_layout);
		// With false, values the user has already saved are left alone, so the defaults only fill
		// in unset keys.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
        	browser = (WebView) this.findViewById(R.id.webview);
		
		browser.getSettings().setLoadWithOverviewMode(true);
		browser.getSettings().setUseWideViewPort(true);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setBuiltInZoomControls(true);
		// Page scripts reach getAppVersion, getDeviceModel and sendEONEvent through a global
		// JavaScript object named eonHost.
		browser.addJavascriptInterface(new JavaScriptInterface(), "eonHost");
		
		// A separate instance used only from native code here, for the version string in the user
		// agent and the template path.
		JavaScriptInterface jsInterface = new JavaScriptInterface();
		
		// Add EONExperienceVR version number to the user agent.
		browser.getSettings().setUserAgentString(
				browser.getSettings().getUserAgentString() + " EONExperienceVR/" + jsInterface.getAppVersion());
				
		final Activity activity = this;
		browser.setWebChromeClient(new WebChromeClient() {
		   public void onProgressChanged(WebView view, int progress) 
		   {
		        // WebView reports progress from 0 to 100, but the window progress bar expects 0 to
		        // 10000, hence the factor; 45 becomes 4500.
		        activity.setProgress(progress * 100);
		   }
		});
		
		final ProgressBar progressIndicator = (ProgressBar) this.findViewById(R.id.progressIndicator);
		
		browser.setWebViewClient(new WebViewClient() {
			
			   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			   {
				   Toast.makeText(activity, "Error: " + description, Toast.LENGTH_SHORT).show();
			   }
			   
			   // Returning true stops the WebView from loading the URL itself. The exact start URL
			   // returns true and nothing else happens; any other URL whose last path segment ends
			   // in .emz goes to DownloadActivity and also returns true; all remaining URLs return
			   // false, so .../page.html is followed normally.
			   public boolean shouldOverrideUrlLoading(WebView view, String url)
			   {
				   boolean bInterceptedURL = true;
				   Log.d("EON", "Load URL " + url);

				   if (!url.equals(START_URL))
				   {
					   Uri url_uri = Uri.parse(url);
					   
					   // .emz files are handled natively by the download activity
					   String type = url_uri.getLastPathSegment();
					   // getLastPathSegment leaves out the query, so .../model.emz?AR=true still
					   // matches; it is null for a URL with no path.
					   if( type != null && type.endsWith(".emz"))
					   {
						   bInterceptedURL = true;
						   startDownloadActivity(url_uri);
					   }
					   else					   
						   bInterceptedURL = false;
				   }
				   
				   return bInterceptedURL;
			   }
			   
			   // Run this OnLoad
			   public void onPageFinished(WebView view, String url) 
			   {
				   progressIndicator.setVisibility(ProgressBar.INVISIBLE);
			   }
			   public void onPageStarted(WebView view, String url, Bitmap favicon)
			   {
				   // Updated at every page start, so sendEONEvent checks the page now loading
				   // rather than the first page shown.
				   m_pageUrl = url;
				   progressIndicator.setVisibility(ProgressBar.VISIBLE);
			   }
			});
		
		// Building the injection path: <base path>/<version#>/InjectionTemplate.emz
		String appVersion = jsInterface.getAppVersion();
		// For version 2.1 this gives .../.injection/2.1/InjectionTemplate.emz; if the version
		// lookup fails, the version part is empty.
		String extInjectionTemplatePath = EXTERNAL_INJECTION_TEMPLATE_BASEPATH + appVersion + "/InjectionTemplate.emz";

		// Local location of the injection template in the app data dir.
		String localInjectionFileFolder = this.getApplicationInfo().dataDir + "/files/";
		// DownloadActivity checks this same path and passes the template to the viewer only if the
		// file exists.
		String localInjectionFilePath = localInjectionFileFolder + "InjectionTemplate.emz";
		
		File injectionFileFolder = new File(localInjectionFileFolder);
		if( !injectionFileFolder.exists() ) {
			// A failure is only logged; the template download below is still started.
			if( !injectionFileFolder.mkdir() ) {
				Log.d("EON", "Unable to make folder " + localInjectionFileFolder);				
				
			} else {
				Log.d("EON", "Created folder " + localInjectionFileFolder);				
			}
		}
		
		// Try to download injection file.
		(new InjectionRequestTask()).execute(extInjectionTemplatePath, localInjectionFilePath);
		Intent startIntent = getIntent();
		// The default route. A VIEW intent can replace it, and a simulation parameter wins when
		// both parameters are present.
		String loadUrl = "#/home";
		
		if( Intent.ACTION_VIEW.equals(startIntent.getAction()) ) {
			
			Uri uri = startIntent.getData();			
			String simulationId = uri.getQueryParameter("simulation");
			String categoryId = uri.getQueryParameter("category");
			
			// For example ?simulation=42 loads START_URL#/detail/42, while ?category=7 on its own
			// loads #/category/7.
			if( simulationId != null ) {
				
				Log.d("EON", "Got simulation ID " + simulationId);
				
				// load simulation page
				loadUrl = "#/detail/" + simulationId;
			}
			else if( categoryId != null ) {
				
				Log.d("EON", "Got category ID " + categoryId);
				
				// load category page				
				loadUrl = "#/category/" + categoryId;
			}
		}
		
		// Loading data through query parameters
		loadWebView(loadUrl); // "#/home" will add it to the link which will bring up the home page instead of the market.
		
		// Events sent from the simulation are forwarded to the web page on the main thread.
		externalEventHandler = new Handler(Looper.getMainLooper()) {						
			@Override
			public void handleMessage(Message inputMessage) 
			{
				// Running the javascript: URL from sendEventFromSim through loadUrl executes the
				// script in the current page.
				switch (inputMessage.what) 
				{
					case EXTERNALEVENT_OUT:
					{
						browser.loadUrl((String) inputMessage.obj);
					} break;
	
					default:
						// Other codes get the default Handler behaviour.
						super.handleMessage(inputMessage);
				}
			}
		};
	} // onCreate
	
	/**
	 * Used by the offline dialog's Retry; the empty route loads the bare start page, not the route
	 * onCreate chose.
	 */
	private void loadWebView()
	{
		loadWebView("");
	}
	
    /*
     * Load the location specified by extraURL
     */
	private void loadWebView(String extraURL)
	{
		Log.d("EON", "Running web view with extraURL : '" + extraURL + "'");
        // Connectivity is checked first; when offline nothing loads, and a dialog with a Retry
        // button appears instead.
        if( isConnected(BrowserActivity.this))
        {
	        // Another instance's onDestroy may have cleared the static field, so it is looked up
	        // again from this layout.
	        if (browser == null) 
	        	browser = (WebView) this.findViewById(R.id.webview);
	        if (browser != null)
	        	browser.loadUrl(START_URL + extraURL);
        }
        else
        {
        	  new AlertDialog.Builder(this)
        	  .setTitle("")
        	  .setMessage("Internet connection is currently not available and is required to browse this library.")
        	  .setPositiveButton("Retry", new DialogInterface.OnClickListener(){
        	      public void onClick(DialogInterface dialog, int which) { 
        	    	  // The retry is posted to this thread's queue and runs after onClick returns;
        	    	  // each retry that still finds no network shows a new dialog.
        	    	  final Handler handler = new Handler();
        	    	  handler.post(new Runnable() {
        	              public void run() {
        	            	  loadWebView();
        	                  }
        	              });
        	    	  }
        	       })
        	  .setIcon(android.R.drawable.ic_dialog_alert)
        	  .show();
        }
    }
    
    private void startDownloadActivity(Uri uri)
    {	    		
    	// start download activity
	    Intent eond = new Intent(this, DownloadActivity.class);

	    // Preferences are added only when the link has no query of its own, so a link with
	    // ?AR=true keeps its own values and ignores the user's settings.
	    Uri final_uri = uri.getQuery() == null ?
	    		Uri.parse(uri.toString() + buildQueryStringFromPreferences()):
	    		uri;
	    
        eond.setData(final_uri);
        startActivity(eond);
    }
    
    private String buildQueryStringFromPreferences()
    {
    	String query_string = "";
		SharedPreferences mySharedPreferences = 
				PreferenceManager.getDefaultSharedPreferences(this);

		// With AR on and stereo off this builds ?AR=true&Stereo=false, the form DownloadActivity
		// reads with Boolean.parseBoolean.
		query_string = "?" + QUERYSTRING_AR_KEY + "=" + mySharedPreferences.getBoolean("pref_AR", false);
		query_string += "&" + QUERYSTRING_STEREO_KEY + "=" + mySharedPreferences.getBoolean("pref_stereo", false);

		return query_string;
    }
    
    /**
     * Creates the Actionbar menu based on the XML file.
     * @param menu of the Actionbar
     * @return if its created the options menu (true)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.browser_activity_actions, menu);               
        boolean res = super.onCreateOptionsMenu(menu);

        return res;
    } // onCreateOptionsMenu

	
    /**
     * This method is called when an item in the Actionbar menu is clicked.
     * It will perform the apropriate action based on the resource ID of the
     * menuitem.
     * 
     * @param menuItem to investigate which menu button was clicked
     * @return if the click should be considered as consumed (true)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) 
    {
        // Items handled here count as consumed; any other item falls through to the superclass.
        boolean returnVal = true;
        
        switch (menuItem.getItemId()) 
        {
            // Handle action buttons
            case R.id.action_AR:
            {
            	toggleAR(menuItem);
            } break;

            case R.id.action_settings:
            {
               openSettings();
            } break;

            default:
                returnVal = super.onOptionsItemSelected(menuItem);
        }

        return returnVal;
    } // onOptionsItemSelected
    
    private void openSettings()
    {
        Intent in = new Intent(this, SettingsActivity.class);
        // Started for a result so that onActivityResult can refresh the menu, since pref_AR may
        // have changed in settings.
        startActivityForResult(in, REQUESTCODE_SETTINGS);    	
    } // openSettings
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if( requestCode == REQUESTCODE_SETTINGS)
		{		
			// Makes onPrepareOptionsMenu run again so the AR icon matches the stored preference;
			// the result code is not checked.
			invalidateOptionsMenu();
		} // if

		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult
	
    private boolean isAROn()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bAROn       = prefs.getBoolean("pref_AR", false);		
		
        return bAROn;
    }
    
	private void toggleAR(MenuItem item)
	{
		SharedPreferences mySharedPreferences = 
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = mySharedPreferences.edit();
		// Flips the stored preference rather than the menu item's state, so the icon is always
		// derived from the preference.
		edit.putBoolean("pref_AR", !isAROn());
		// commit writes synchronously, so the isAROn call in the next onPrepareOptionsMenu already
		// sees the new value.
		edit.commit();
		
		invalidateOptionsMenu();
	} // toggleAR

	@Override
	protected void onNewIntent(Intent intent) 
	{
	    // Only replaces the stored intent; the page does not reload, because getIntent is read
	    // only in onCreate.
	    setIntent(intent);
	} 
	
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Update the AR icon
        MenuItem item = menu.findItem(R.id.action_AR);
        
        // The preference is read every time the menu is prepared, so changes made by the toggle
        // and in settings both show.
        int iconResID = isAROn() ? R.drawable.ic_action_ar_on : R.drawable.ic_action_ar_off;
        item.setIcon(iconResID);
        
        return true;
    } // onPrepareOptionsMenu
    
    @Override
    public void onBackPressed() 
    {
        if (browser == null) 
        	browser = (WebView) this.findViewById(R.id.webview);
        if (browser != null)
        {
            // Back moves through the WebView history first and leaves the activity only when there
            // is no history left.
            if(browser.canGoBack()) 
                browser.goBack();
            else
                super.onBackPressed();
        } // if
    } // onBackPressed    
	
	@Override
	protected void onDestroy()
	{
		// Release this screen's WebView and handler, unless a later screen has taken their place
		if (browser == this.findViewById(R.id.webview))
		{
			// The surrounding check makes sure only the instance that still owns the statics
			// clears them; pending page events are dropped, and sendEventFromSim does nothing
			// until the next onCreate.
			externalEventHandler.removeMessages(EXTERNALEVENT_OUT);
			externalEventHandler = null;
			browser = null;
		}
		super.onDestroy();
	} // onDestroy
	
	protected void launchNativeActivity(String simFile)
	{
		Intent intent = new Intent(this, EONViewer.class);
        // An empty name starts the viewer without the simulation file extra.
        if( !"".equals(simFile) )
            intent.putExtra("com.lormerex.eemobileviewer.SIMULATION_FILE", simFile);
        startActivity(intent);
	} // launchNativeActivity
	
	public final class JavaScriptInterface 
	{
		@JavascriptInterface
		public String getAppVersion()
		{
		    Context context = getApplicationContext();
		    String versionName = "";
		    
		    try 
		    {
		        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		        // Stays an empty string when the package lookup fails, and that empty value then
		        // goes into the user agent and the template path.
		        versionName = pInfo.versionName;
		    } catch (PackageManager.NameNotFoundException e) 
		    {
		        // do nothing
		    }
		    
		    return versionName;
		}

		@JavascriptInterface
		public String getDeviceModel()
		{
			String deviceModel = Build.MODEL;
			return deviceModel;
		}

		@JavascriptInterface
		public void sendEONEvent(String command, String value) 
		{
			// The volatile field is read once, so the null check and the host comparison see the
			// same value; an event is forwarded only when the current page's host equals
			// START_URL's host, so a page from another site is ignored.
			String pageUrl = m_pageUrl;
			if (pageUrl != null && Uri.parse(START_URL).getHost().equals(Uri.parse(pageUrl).getHost()))
				EONViewer.sendEventToSim(command, value);

		} // sendEONEvent
	} // JavaScriptInterface

	public static final boolean isConnected(Context context) 
	{
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    // No active network, or one that is not yet connected, counts as offline.
	    if (netInfo != null && netInfo.isConnected()) 
	    {
	        return true;
	    } // if
	        
	    return false;
	} // isConnected
	
    /**
     * Sends an event from the simulation to the web page
     */
    public static void sendEventFromSim(final String szCommand, final String szInfo) 
    {
    	// Both statics must be set; before onCreate or after onDestroy the event is dropped
    	// without notice.
    	if (browser != null &&  
    		externalEventHandler != null)
    	{
    		// Both arguments are escaped so a quote or newline cannot end the string literal
    		// early; going through the main-looper handler means the page is updated on the main
    		// thread, whichever thread calls this.
    		final Message m = externalEventHandler.obtainMessage(EXTERNALEVENT_OUT, "javascript: " + 
    				"\tonEONEvent(\"" + escapeJs(szCommand) + "\", \"" + escapeJs(szInfo) + "\"); ");
    		m.sendToTarget();
    	}
    	
    } // sendEventFromSim

    /**
     * Escapes a value so it can be placed inside a double-quoted JavaScript string
     */
    private static String escapeJs(String szText)
    {
    	// A null stays null and is concatenated as the text null, so the page receives the string
    	// "null".
    	if (szText == null)
    		return null;
    	// Backslashes must be doubled first, or the backslashes added for quotes and line breaks
    	// would be doubled too; say "hi" becomes say \"hi\".
    	return szText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    } // escapeJs
	
} // BrowserActivity
