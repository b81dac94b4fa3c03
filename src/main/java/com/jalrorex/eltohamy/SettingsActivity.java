package com.jalrorex.eltohamy;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, built from res/xml/settings.xml.
 */
public class SettingsActivity extends PreferenceActivity {
    /** When set, a track starts playing once its download finishes. */
    static final String KEY_AUTOPLAY_DOWNLOADS = "autoplay_downloads";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences from this resource are stored in the app's default shared preferences under
        // their keys.
        addPreferencesFromResource(R.xml.settings);
    }
}
