package library.turboclient.utils;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import library.turboclient.R;

public final class CroutonHelper {

    /**
     * A null text shows R.string.err_occured.
     */
    public static void showText(Activity activity, String text) {
        // Info style for messages; the Exception overload uses the alert style.
        show(activity, text, Style.INFO);
    }

    /**
     * Shows the error's message; a null error, or one without a message, shows R.string.err_occured.
     */
    public static void showText(Activity activity, Exception error) {
        // getMessage is often null, and the generic error text is shown then.
        show(activity, error == null ? null : error.getMessage(), Style.ALERT);
    }

    static void show(Activity activity, String text, Style style) {
        Crouton.showText(activity, text == null ? activity.getString(R.string.err_occured) : text, style);
    }
}
