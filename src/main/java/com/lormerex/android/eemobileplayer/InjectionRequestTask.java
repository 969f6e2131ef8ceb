/*
 * Downloads one file over HTTP on an AsyncTask background thread, taking the source URL as
 * params[0] and the destination path as params[1]. The body is copied into a sibling ".part" file,
 * which is renamed onto the destination only after the copy has finished and the streams are
 * closed. A non-200 status returns false before any file is created. Any IOException deletes the
 * partial file and returns false instead of propagating.
 */
package com.lormerex.android.eemobileplayer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the injection template: execute(source URL, local file path).
 * The file only appears once it is complete; a failed download leaves none.
 */
public class InjectionRequestTask extends AsyncTask<String, Void, Boolean>
{
	private static final int BUFFER_SIZE = 16096;
	
	@Override
	protected Boolean doInBackground(String... params)
	{
		String szSrcURL = params[0];
		File destFile = new File(params[1]);
		// For example, a destination of "files/InjectionTemplate.emz" is written first as
		// "files/InjectionTemplate.emz.part".
		File partFile = new File(params[1] + ".part");
		
		try
		{
			HttpURLConnection httpConn = (HttpURLConnection) new URL(szSrcURL).openConnection();
			int responseCode = httpConn.getResponseCode();
			
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				Log.d("EON", "Injection template not downloaded, HTTP error " + responseCode + " for " + szSrcURL);
				httpConn.disconnect();
				return false;
			} // if
			
			InputStream inputStream = httpConn.getInputStream();
			FileOutputStream outputStream = new FileOutputStream(partFile, false);
			
			try
			{
				int bytesRead;
				byte[] buffer = new byte[BUFFER_SIZE];
				while ((bytesRead = inputStream.read(buffer)) != -1)
					outputStream.write(buffer, 0, bytesRead);
			}
			finally
			{
				// The finally block releases both streams and the connection even when a read or
				// write throws; the outer catch then removes the partial file.
				outputStream.close();
				inputStream.close();
				httpConn.disconnect();
			} // finally
			
			// A failed rename is turned into an IOException so that it reaches the same cleanup as
			// a failed transfer.
			if (!partFile.renameTo(destFile))
				throw new IOException("Unable to rename " + partFile + " to " + destFile);
			
			Log.d("EON", "Injection template downloaded to " + destFile);
			return true;
		}
		catch (IOException e)
		{
			Log.d("EON", "Injection template not downloaded from " + szSrcURL + ": " + e);
			partFile.delete();
			return false;
		} // catch
	} // doInBackground
	
} // InjectionRequestTask
