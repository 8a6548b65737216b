/*
 * Chooses the window-background style from the "tema_app" setting, which defaults to "light". Only
 * the exact value "dark" selects the dark style; any other value gives the light one.
 */
package library.turboclient.utils;

import android.app.Activity;
import android.content.Context;

import library.turboclient.R;

public final class ThemeHelper {

    public static boolean isDarkTheme(Context context) {
        return "dark".equals(PreferenceHelper.getPrefs(context).getString("tema_app", "light"));
    }

    /**
     * Must run before the activity's super.onCreate.
     */
    public static void setThemeWithWindowsBackground(Activity activity) {
        activity.setTheme(isDarkTheme(activity) ? R.style.Dark_withWindowBackground : R.style.LightAndDark_withWindowBackground);
    }
}
