/*
 * Builds the about screen from R.xml.about, puts the app's version name into the "version" entry's
 * summary, and makes the "changelog" entry open the changelog dialog.
 */
package library.turboclient.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import library.turboclient.R;
import library.turboclient.fragments.dialog.DialogStandardFragment;

/**
 * The about screen: the version, and an entry that opens the changelog.
 */
public class PreferenceAbout extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about);
        // R.xml.about must define both the "version" and "changelog" keys, since findPreference
        // returns null for a missing key and the calls here would then fail.
        findPreference("version").setSummary(AboutActivity.getCurrentVersion(this));
        findPreference("changelog").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new DialogStandardFragment().show(getFragmentManager(), "changelogdemo_dialog");
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
