/*
 * Reads and writes named keys in the app's default SharedPreferences. Every setter commits
 * synchronously, so the value is stored before the call returns. Settings kept as strings are
 * parsed to ints when read. clearAccountPreferences removes exactly the keys in ACCOUNT_KEYS, in
 * one commit.
 */
package library.turboclient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The default SharedPreferences: the app settings (R.xml.p_app), the panels' state and the
 * account being set up (R.xml.preferenze_ftp / preferenze_sftp).
 */
public final class PreferenceHelper {

    /**
     * These are the keys clearAccountPreferences removes; any account key missing from this list
     * survives a clear.
     */
    static final String[] ACCOUNT_KEYS = {"tag", "username", "password", "host", "port", "root", "default_local_folder",
            "protocolo", "tipo_connessione", "private_key", "use_passphrase"};

    static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static void clearAccountPreferences(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        for (String key : ACCOUNT_KEYS) editor.remove(key);
        // A single commit applies every removal together.
        editor.commit();
    }

    /**
     * The extensions the user opens as text, comma-separated.
     */
    public static String getUserMimeText(Context context) {
        // With the default of "", the user has no text extensions of their own until they set
        // some.
        return getPrefs(context).getString("user_mime_text", "");
    }

    public static void setUserMimeText(Context context, String value) {
        getEditor(context).putString("user_mime_text", value).commit();
    }

    /**
     * Sort ids: 0 name, 1 modification date, 2 size, 3 type.
     */
    public static int getSortId(Context context) {
        return getPrefs(context).getInt("sort_id", 0);
    }

    public static void setSortId(Context context, int value) {
        getEditor(context).putInt("sort_id", value).commit();
    }

    public static int getSortLocalId(Context context) {
        return getPrefs(context).getInt("sort_local_id", 0);
    }

    public static void setSortLocalId(Context context, int value) {
        getEditor(context).putInt("sort_local_id", value).commit();
    }

    public static boolean getShowNavigationBreadcrumb(Context context) {
        return getPrefs(context).getBoolean("show_navigation_breadcrumb", true);
    }

    public static String getDownloadFolder(Context context) {
        // When nothing has been saved, the public Downloads folder from FileHelper is used.
        return getPrefs(context).getString("download_folder", FileHelper.DOWNLOAD_FOLDER);
    }

    public static void setDownloadFolder(Context context, String value) {
        getEditor(context).putString("download_folder", value).commit();
    }

    public static boolean getSkipTransfer(Context context) {
        return getPrefs(context).getBoolean("skip_same_file", false);
    }

    /**
     * 0 automatic, 1 B, 2 KB, 3 MB, 4 GB.
     */
    public static int getFileSizeUnit(Context context) {
        // The unit is stored as a string and parsed here, so "3" gives 3 (MB); a stored value that
        // is not an integer makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(getPrefs(context).getString("unit_measurement_file_size", "0"));
    }

    /**
     * 0 single line with details, 1 two lines, 2 simple.
     */
    public static int getListTypeCode(Context context) {
        // When unset, the default "1" gives the two-line layout.
        return Integer.parseInt(getPrefs(context).getString("list_type", "1"));
    }
}
