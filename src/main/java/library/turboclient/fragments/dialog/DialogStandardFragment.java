/*
 * Builds an alert dialog whose body shows the text read from the R.raw.changelog resource, with a
 * single OK button.
 */
package library.turboclient.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import library.turboclient.R;

import org.apache.commons.io.IOUtils;

/**
 * The changelog dialog: the text of R.raw.changelog.
 */
public class DialogStandardFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.demo_changelog_fragment_dialogstandard, null);
        // try-with-resources closes the stream even when reading fails, and the bytes are decoded
        // as UTF-8.
        try (InputStream changelog = getResources().openRawResource(R.raw.changelog)) {
            ((TextView) view.findViewById(R.id.chg_text)).setText(IOUtils.toString(changelog, "UTF-8"));
        } catch (IOException e) {
            // On a read error the dialog still opens, with the text view left as the layout
            // defines it.
            Log.e("A0A", e.getMessage(), e);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.aboutactivity_changelog).setView(view)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
