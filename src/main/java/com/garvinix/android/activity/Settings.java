/*
 * Builds its whole screen from the preferences XML resource; the values land in the default shared
 * preferences, which the test reads for the gesture and welcome keys.
 */
package com.garvinix.android.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garvinix.android.R;

/**
 * The Viewer's preferences: the gestures and the welcome screen.
 */
public class Settings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
