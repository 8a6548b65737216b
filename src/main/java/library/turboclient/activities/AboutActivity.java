package library.turboclient.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * What the about screen and Home's changelog check know of the app.
 */
public final class AboutActivity {

    /**
     * The manifest's versionName.
     */
    public static String getCurrentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The error is logged and the caller gets an empty string, never null, so setSummary
            // and comparisons still work.
            Log.e("A0A", e.getMessage(), e);
            return "";
        }
    }
}
