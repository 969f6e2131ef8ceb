/*
 * Takes a .emz link or a local file URI, saves remote files in the cache directory on a worker
 * thread, and starts the EONViewer activity with options read from the link's query string.
 * onCreate installs an HTTP response cache sized from disk space, then parseAndDownloadFile
 * branches on the scheme: http and https start a DownloadThread, and file URIs launch the viewer
 * at once. The worker posts progress, completion or failure through a Handler bound to the thread
 * that created it, and completion launches the viewer and finishes this activity. A
 * DownloadManager path completes through broadcast receivers, which are unregistered when a
 * download completes.
 */
package com.lormerex.android.eemobileplayer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormerex.android.eonviewer.EONViewer;
import com.lormerex.eonexperiencevr.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadActivity extends Activity 
{	
	protected DownloadManager 		m_downloadManager;		// There is only one download manager and we should only
																	// get it once otherwise we may have resource issues
	protected long					m_downloadID = 0;					// latest download id
	/**
	 * Stops registerBroadcastReceivers from registering twice; cleared only after both receivers
	 * have been unregistered.
	 */
	protected boolean			 	m_broadcastReceiverRegistered;

	/**
	 * calculateCacheSize uses the smaller of 70% of available space and 5% of total space.
	 */
	private static final float MAX_TOTAL_SPACE_PERCENTAGE = 0.05f;
	private static final float MAX_AVAILABLE_SPACE_PERCENTAGE = 0.70f;
	/**
	 * Bytes read per chunk; the progress bar is updated after every chunk.
	 */
	private static final int BUFFER_SIZE = 16096;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.download_layout);
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);		
		
		setupResponseCache();
		// The cache is installed before the download thread opens its connection, since
		// HttpURLConnection uses whatever cache is installed at that point.
		parseAndDownloadFile();
	} // onCreate
	
    @Override
    protected void onStop() 
    {
    	// Flushing on stop writes buffered cache entries to disk.
    	flushResponseCache();
    	super.onStop();
    } // onStop

    @Override
    protected void onResume() 
    {
        super.onResume();
    } // onResume

    @Override
    protected void onPause() 
    {
        super.onPause();
    } // onPause
	
    /**
     * Calculate the cache size
     */
    static long calculateCacheSize(File path)
    {
        long size = 0;
        
        StatFs stat;
        
        try
        {
        	// StatFs throws IllegalArgumentException for a path it cannot read; the cache size is
        	// then 0.
        	stat = new StatFs(path.getAbsolutePath());
        }
        catch (IllegalArgumentException e)
        {
        	return size;
        }
        
        int blockSize 			= stat.getBlockSize();
        // Block counts are widened to long before multiplying, so large volumes do not overflow
        // int.
        long AvailableBytes 	= (long) stat.getAvailableBlocks() * blockSize;
        long totalBytes 		= (long) stat.getBlockCount() * blockSize;
        
        // With 1,000 MB available and 8,000 MB total, 70% gives 700 MB and 5% gives 400 MB, so 400
        // MB is used.
        size = (long) Math.min(AvailableBytes * MAX_AVAILABLE_SPACE_PERCENTAGE, 
        				   totalBytes * MAX_TOTAL_SPACE_PERCENTAGE); 
        
        Log.d("EON", String.format("Using cache size of %d, based on %d available bytes and %d total bytes", 
        					size, AvailableBytes, totalBytes));
        
        return size;        
    } // calculateCacheSize
    
    /**
     *  Set the size and location of the response cache
     */
	protected void setupResponseCache()
	{
		// The cache gets its own subfolder, but its size is based on the file system that holds
		// the whole cache directory.
		File httpCacheDir = new File(getCacheDir(), "eonfiles");
		long httpCacheSize = calculateCacheSize(getCacheDir());

		// Install a cache so that HttpUrlConnection can cache stuff
		try 
		{
			// Any failure is printed, and the activity continues without a cache.
			HttpResponseCache.install(httpCacheDir, httpCacheSize);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		} 
	} // setupResponseCache
	
	/**
	 * Flush all response streams that are stored
	 */
	protected void flushResponseCache()
	{		
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		 
		// getInstalled is null when no cache was installed, and then there is nothing to flush.
		if (cache != null) 
		{
		  cache.flush();
		} // if
	} // flushResponseCache
	
    
	protected void parseAndDownloadFile()
	{
		Intent intent = getIntent();
		Uri data = intent.getData();
		
		if (data != null) 
		{
			Log.d("EON", "getPath:" + data.getPath());
			Log.d("EON", "getScheme:" + data.getScheme());
			Log.d("EON", "getLastPathSegment:" + data.getLastPathSegment());
			Log.d("EON", "queryString:" + data.getQuery());
			
			// Remote links are downloaded and a file URI opens directly; any other scheme leaves
			// the activity open with nothing started.
			if( data.getScheme().equals("http") || 
				data.getScheme().equals("https"))
			{
				if( 
					(m_downloadID == 0) // not already downloading
					) 
				{
					// Handle download progress boxes
					setupProgressDialog(data);
				} // if
			} // if
			else if (data.getScheme().equals("file") )
			{
				// A local file has no source URL, so the viewer starts without any flags from a
				// query string or an injection extra.
				launchNativeActivity(data.getPath());
				finish();
			} // else if
			
		} // if data != null
		
	}
	
	protected void launchNativeActivity(String simFile)
	{
		// The empty source URL skips every extra taken from the query string in the two-argument
		// overload.
		launchNativeActivity(simFile, "");
	} // launchNativeActivity
	
	protected void launchNativeActivity(String simFile, String srcURL)
	{
		Intent intent = new Intent(this, EONViewer.class);
		// REORDER_TO_FRONT brings an existing viewer activity forward instead of stacking a new
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
        if( simFile != "")
            intent.putExtra("com.lormerex.android.eonviewer.SIMULATION_FILE", simFile);
        
        // All of the flags below come from the link's query string and are added only when a
        // source URL is given.
        if( !srcURL.isEmpty() ) {

            Uri data = Uri.parse(srcURL);
            
        	/// Injection -- Currently ON (true) by default
            boolean isDisableInject = Boolean.parseBoolean(data.getQueryParameter(BrowserActivity.QUERYSTRING_DISABLEINJECTION_KEY));

            intent.putExtra("com.lormerex.android.eonviewer.INJECTION_ENABLED", !isDisableInject);

            // Get AR flag and send
            boolean isAR = Boolean.parseBoolean(data.getQueryParameter(BrowserActivity.QUERYSTRING_AR_KEY));
            intent.putExtra("com.lormerex.android.eonviewer.AR_ENABLED", isAR);
            
            // Get Stereo flag and send
            boolean isStereo = Boolean.parseBoolean(data.getQueryParameter(BrowserActivity.QUERYSTRING_STEREO_KEY));
            intent.putExtra("com.lormerex.android.eonviewer.STEREO_ENABLED", isStereo);
            
            // Orbit -- Currently ON (true) by default
            boolean isOrbit = true;
            // Orbit is the only flag that defaults to true: if absent it stays true, and
            // Orbit=false or any other non-true text turns it off.
            String szOrbitValue = data.getQueryParameter(BrowserActivity.QUERYSTRING_ORBIT_KEY);
            if( szOrbitValue != null )
            	isOrbit = Boolean.parseBoolean(szOrbitValue);
            intent.putExtra("com.lormerex.android.eonviewer.ORBIT_ENABLED", isOrbit);

            // VR Orbit -- Currently OFF (false) by default
            boolean isVROrbit =
            		Boolean.parseBoolean(data.getQueryParameter(BrowserActivity.QUERYSTRING_VRORBIT_KEY));
            intent.putExtra("com.lormerex.android.eonviewer.VRORBIT_ENABLED", isVROrbit);

            // Orientation lock mode (0 = Disabled, 1 = Device).
            int nLockMode = 0; 			
            // An explicit RotationLock wins, and a non-numeric value leaves it at 0. Without one,
            // AR, Stereo or VROrbit switches to device lock: ?AR=true gives 1, while
            // ?AR=true&RotationLock=0 gives 0.
            String szRotationLockValue = data.getQueryParameter(BrowserActivity.QUERYSTRING_ROTATIONLOCK_KEY);
            if( szRotationLockValue != null ) 
            {
            	try {
            		nLockMode = Integer.parseInt(szRotationLockValue);
            	}
            	catch (NumberFormatException nfe)
            	{
            		// Parameter Error! Do nothing and let LockMode default to disabled.               
            	}
            } // if
            else if (isAR || isStereo || isVROrbit ) // Rotation is null.            
            	nLockMode = 1; // Device lock Mode           
            
            intent.putExtra("com.lormerex.android.eonviewer.ORIENTATION_LOCKMODE", nLockMode);

            // Use default injection location not path from download path.
            String localInjectionFileFolder = this.getApplicationInfo().dataDir;
            String localInjectionFilePath = localInjectionFileFolder + "/files/InjectionTemplate.emz";
            // This is the path BrowserActivity downloads the template to; only the file name is
            // passed, and only if the file already exists when the viewer starts.
            File injectionTemplateFile = new File(localInjectionFilePath);
            
            if( injectionTemplateFile.exists() )
            	intent.putExtra("com.lormerex.android.eonviewer.INJECTION_FILE", 
            					"InjectionTemplate.emz");
		} // if
		
        startActivity(intent);
	} // launchNativeActivity
	
	protected void downloadFile(Uri uri)
	{
	} // downloadFile

	/**
	 * Completion for DownloadManager downloads, called from onDownloadFinishReceiver with the id
	 * from the broadcast.
	 */
	protected void onDownloadCompleted(long id)
	{		
		if( isValidDownload(id) ) 
		{		
			// The downloaded file's path becomes the simulation file, with no flags from a query
			// string.
			String szFilename = m_downloadManager.getUriForDownloadedFile(id).getPath();			
			
			launchNativeActivity(szFilename);
		
			// Reset so a later parseAndDownloadFile can start a new download.
			m_downloadID = 0 ;
			
			// Undo receivers
			unregisterBroadcastReceivers();
			
			finish();		
		}
	} // onDownloadCompleted
	
	/**
	 * Completion for the thread download, run through the worker's handler; the original URL is
	 * passed along so its query string sets the viewer's options.
	 */
	protected void onDownloadCompleted(String savedFilePath, String srcURL) {
		
		launchNativeActivity(savedFilePath, srcURL);
		finish();
	} // onDownloadCompleted
	 
	/**
	 * Hides the progress bar and adds the error text to the failure message; the activity stays
	 * open so the user can read it.
	 */
	protected void onDownloadFailed(String szErrorString) {

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarDownload);
		if (progressBar != null) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		}

		TextView txtView = (TextView) findViewById(R.id.progressText);
		if (txtView != null) {
			String msg = getString(R.string.download_failed_message);
			txtView.setText(msg + szErrorString);
		}
	} // onDownloadFailed
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();		
	}
			
    protected BroadcastReceiver onDownloadFinishReceiver;
    protected BroadcastReceiver onNotificationClickReceiver;
	
	private boolean isValidDownload(long id)
	{
		return true;
	} // isValidDownload

    protected void registerBroadcastReceivers()
    {
        // Both receivers are registered together under one flag, so repeated calls do nothing
        // until unregisterBroadcastReceivers runs.
        if( !m_broadcastReceiverRegistered )
        {	    		
    		onDownloadFinishReceiver = new BroadcastReceiver() 
    		{
    			public void onReceive(Context context, Intent intent)
    			{
    				Bundle extras = intent.getExtras();
    			    // Every completion broadcast is passed to onDownloadCompleted, because
    			    // isValidDownload accepts any id.
    			    long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

    				onDownloadCompleted(downloadId);
    			} // onReceive
    		}; // onDownloadFinishReceiver
    		
    		// when the download is finished
    		registerReceiver(onDownloadFinishReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    		
    		// Tapping the Notification to Launch Queue Activity
    		onNotificationClickReceiver = new BroadcastReceiver()  
    		{
    		@Override
    		public void onReceive(Context context, Intent intent) 
    		{
    		  // Do nothing. There is no activity to show downloads.
    		} // onReceive
    		}; // onNotificationClickReceiver
    		
    		// when the notification of a download is clicked
    		registerReceiver(onNotificationClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    		
    		m_broadcastReceiverRegistered = true;
                    	
        } // if !m_broadcastReceiverRegistered
    } // registerBroadcastReceivers	
	
    protected void unregisterBroadcastReceivers()
    {    
    	// If unregistering either receiver throws IllegalArgumentException, the exception is
    	// swallowed and the flag stays true, even when the first receiver was already removed.
    	try
           {
           unregisterReceiver(onDownloadFinishReceiver);
           unregisterReceiver(onNotificationClickReceiver); 
           m_broadcastReceiverRegistered = false;
           }
           // Receiver not registered; ignore
           catch( IllegalArgumentException ex )
           {}
    } // unregisterBroadcastReceivers
 
	
	
	/////////////
	// Task Debugging/Status/Manual Downloading
	
	private Thread m_downloadThread = null;	
	
	/**
	 * Setup and run Progress dialog
	 */
	protected void setupProgressDialog(Uri uri)
	{
		ProgressBar progressBar     = (ProgressBar)findViewById(R.id.progressBarDownload);
		// The progress bar is fetched here on the UI thread and changed only by runnables posted
		// through the worker's handler.
		final Thread downloadThread = new Thread(
			    							new DownloadThread(progressBar, uri));

		m_downloadThread = downloadThread;
		
		// An unchecked exception in the worker is logged and closes this activity; an IOException
		// is handled inside run instead.
		downloadThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
		    @Override
		    public void uncaughtException(Thread thread, Throwable ex) {
		    	Log.d("EON", thread + " throws exception: " + ex);
		        finish();
		    }
		});
		
		downloadThread.start();		
		
	} // setupProgressDialog
	
	
////////////////////////////////////////////
/////////////// 
	class DownloadThread implements Runnable 
	{
		/**
		 * Written by the worker and read by the posted runnables, so each update shows whatever
		 * value is current when it runs.
		 */
		private int  	   m_progressStatus          = 0;
		/**
		 * Created in the constructor, which runs on the thread calling setupProgressDialog, so
		 * posts arrive on that thread's looper.
		 */
		private Handler    m_handler                 = new Handler();
		private String     m_currentDownloadedFile   = new String();
		
		private ProgressBar m_progressBar;
		private Uri         m_uri;
		
		/**
		 * Constructor
		 */
		DownloadThread( ProgressBar progressBar,
						Uri         uri )
		{
			m_progressBar = progressBar;
			m_uri         = uri;
		}
		
		@Override
		public void run() 
		{
			final int responseCode;
			URL downloadSrc;
			HttpURLConnection httpConn = null;
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			
			try
			{

				downloadSrc = new URL(m_uri.toString());
				boolean useCache = true;

				// Response caching is turned off for this one device model; every other model uses
				// the installed cache.
				if(Build.MODEL.equals("embt2"))
				{
					useCache = false;
					Log.d("EON", "Download cache disabled for this device, due to compatibility issues");
				}
				
				httpConn = (HttpURLConnection)downloadSrc.openConnection();
				
				httpConn.setUseCaches(useCache); 
				
				// getResponseCode sends the request, so a network failure here goes to the
				// IOException branch.
				responseCode = httpConn.getResponseCode();
		
				
				  // always check HTTP response code first
			    if (responseCode == HttpURLConnection.HTTP_OK) 
			    {
			        // Every download uses this same name in the cache directory, and the stream
			        // below opens with append set to false, so each download overwrites the
			        // previous one.
			        String fileName             = "downloadedFile.emz";
			        String disposition          = httpConn.getHeaderField("Content-Disposition");
			        String contentType          = httpConn.getContentType();
			        // -1 when the server sends no length, in which case the progress value stays
			        // at 0.
			        int    contentLength        = httpConn.getContentLength();
			 
		            String saveFilePath = getCacheDir() + File.separator + fileName;
		             
		            Log.d("EON", "Content-Type = " + contentType);
		            Log.d("EON", "Content-Disposition = " + disposition);
		            Log.d("EON", "Content-Length = " + contentLength);
		            Log.d("EON", "Destination file path = " + saveFilePath);

		            // opens input stream from the HTTP connection
		            inputStream = httpConn.getInputStream();
		             
		            // opens an output stream to save into file
		            outputStream = new FileOutputStream(saveFilePath, false);
		             
		            int bytesRead = -1;
		            byte[] buffer = new byte[BUFFER_SIZE];
		            int totalBytesRead = 0;
		             
		            // Monitor download progress
		            while ((bytesRead = inputStream.read(buffer)) != -1) 
		            {
		                outputStream.write(buffer, 0, bytesRead);
		                totalBytesRead += bytesRead;
		                
		                // Progress can only be computed when the content length is known
		                if (contentLength > 0)
		                {
		                	// Multiplying by 100L keeps the product in long; 16,096 of 32,192
		                	// bytes gives 50.
		                	m_progressStatus = (int)((totalBytesRead * 100L) / 
		    						        	   contentLength);
		                }
		                
		                // Update the progress bar
		                m_handler.post(new Runnable() 
		                {
		                    public void run() 
		                    {
		                    	m_progressBar.setProgress(m_progressStatus);
		                    } // run
		                }); // Runnable

		            } // while
		    
		            m_currentDownloadedFile = fileName;		            
		            		            
		             
		            // Streams are closed before completion is posted, so the file is fully written
		            // when the viewer opens it.
		            outputStream.close();
		            inputStream.close();
		            httpConn.disconnect();
		            
		            // Posted after all the progress runnables, so the handler's queue runs
		            // completion last.
		            class InvokeDownloadComplete implements Runnable
		            {
		            	String savedFilePath;
		            	String srcURL;
		            	
		            	InvokeDownloadComplete(String fp, String srcURL)
		            	{
		            		savedFilePath = fp;
		            		this.srcURL = srcURL;
		            	}
		            	
		                public void run() 
		                {
		                	onDownloadCompleted(savedFilePath, srcURL);
		                }
		            }
		            
		        	m_handler.post(new InvokeDownloadComplete(saveFilePath, m_uri.toString()));
		            
			    } // if HTTP_OK
			    else 
			    {
			    	// A non-200 response shows the status code, for example HTTP error 404.
			    	m_handler.post(new Runnable() 
	                {
	                    public void run() 
	                    {
				    		String szError = "HTTP error " + 
				    				          Integer.toString(responseCode);
				    		onDownloadFailed(szError);
	                    }
			    	});

			    } // else 
			    
			} // try
			catch (IOException e) 
			{
				e.printStackTrace();
				
				m_handler.post(new Runnable() 
                {
                    public void run() 
                    {
			    		// The error text joins the exception's toString, its localized message and
			    		// its message.
			    		onDownloadFailed(e.toString() + " ---- " + e.getLocalizedMessage() + 
			    						 " ------ " + e.getMessage());
                    }
                }); 
			}
			finally
			{
				// Also close the file and the connection when the download fails partway
				try
				{
					// The null checks cover failures that happened before a stream was opened;
					// errors while closing are ignored.
					if (outputStream != null)
						outputStream.close();
					if (inputStream != null)
						inputStream.close();
				}
				catch (IOException e)
				{}
				if (httpConn != null)
					httpConn.disconnect();
			}
		} // run
		
	} // DownloadThread
}
