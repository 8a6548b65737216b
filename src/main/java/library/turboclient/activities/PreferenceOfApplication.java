/*
 * Shows the settings screen built from R.xml.p_app; the preference framework saves each change to
 * the default SharedPreferences by itself.
 */
package library.turboclient.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import library.turboclient.R;

/**
 * The app settings that PreferenceHelper and ThemeHelper read.
 */
public class PreferenceOfApplication extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.p_app);
    }
}
