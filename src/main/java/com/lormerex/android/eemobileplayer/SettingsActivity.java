package com.lormerex.android.eemobileplayer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lormerex.eonexperiencevr.R;

/**
 * Settings screen: the AR and Stereo check boxes, stored in the default shared preferences
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	} // onCreate
	
} // SettingsActivity
