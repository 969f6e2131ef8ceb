/*
 * Stand-in for the outside 3D viewer (com.lormerex.android.eonviewer.EONViewer), a renderer
 * that can't be had here. It only shows, as plain text, the simulation file and the options
 * it was started with, and logs the events the page sends it.
 */
package com.lormerex.android.eonviewer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class EONViewer extends Activity
{
	private static final String EXTRA_PREFIX = "com.lormerex.android.eonviewer.";
	
	private static final String[] EXTRA_NAMES = {
		"SIMULATION_FILE", "INJECTION_ENABLED", "INJECTION_FILE", "AR_ENABLED", "STEREO_ENABLED",
		"ORBIT_ENABLED", "VRORBIT_ENABLED", "ORIENTATION_LOCKMODE" };
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		StringBuilder text = new StringBuilder();
		for (String szName : EXTRA_NAMES)
		{
			Object value = extras == null ? null : extras.get(EXTRA_PREFIX + szName);
			text.append(szName).append(": ").append(value).append('\n');
		} // for
		
		TextView textView = new TextView(this);
		textView.setText(text);
		setContentView(textView);
		Log.d("EON", "Viewer started with\n" + text);
	} // onCreate
	
	/**
	 * Takes an event that the page sends to the simulation
	 */
	public static void sendEventToSim(String szCommand, String szValue)
	{
		Log.d("EON", "Event to simulation: " + szCommand + " = " + szValue);
	} // sendEventToSim
	
} // EONViewer
