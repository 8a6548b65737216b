package library.turboclient.android.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog of the panels' tasks.
 */
public class MyProgressDialog extends ProgressDialog {

    /**
     * Adds nothing to ProgressDialog; callers set the message, style and cancelling themselves.
     */
    public MyProgressDialog(Context context) {
        super(context);
    }
}
