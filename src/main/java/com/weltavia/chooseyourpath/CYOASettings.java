package com.weltavia.chooseyourpath;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Reading settings: font size, text and background lightness, page speed and full screen. The
 * preferences store under the keys CYOAViewer reads when it resumes.
 */
public class CYOASettings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must come before loading the preferences, which fill the list this call sets up.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
	}
}
