/*
 * Shows a dialog with one text field, titled by the chosen action. newInstance keeps the action
 * and hint in the arguments Bundle, so they are still there when the dialog is re-created.
 * onCreateView reads them back and pre-fills the field for Rename and Move. OK passes the text,
 * the action and the original hint to the target fragment the caller set, then closes the dialog.
 */
package library.turboclient.fragments.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import library.turboclient.R;

/**
 * Asks for a name. OK hands the text, the action and the unchanged hint to the target fragment,
 * which must be an EditDialogListener.
 */
public class EditTextDialog extends DialogFragment {

    public enum Actions {
        NewRemoteFolder(R.string.crea_cartella_remota),
        NewRemoteFile(R.string.crea_file_remoto),
        NewLocalFolder(R.string.crea_cartella_locale),
        NewLocalFile(R.string.new_local_file),
        Rename(R.string.rinomina),
        Move(R.string.muovi);

        /**
         * A string resource id, used as the dialog's title.
         */
        final int title;

        Actions(int title) {
            this.title = title;
        }
    }

    public interface EditDialogListener {
        void onFinishEditDialog(String inputText, EditTextDialog.Actions action, String hint);
    }

    public static EditTextDialog newInstance(Actions action) {
        // The other actions start with an empty field, so this empty hint is never shown.
        return newInstance(action, "");
    }

    /**
     * Rename and Move start from the hint: the old name, or the full path to move.
     */
    public static EditTextDialog newInstance(Actions action, String hint) {
        EditTextDialog dialog = new EditTextDialog();
        Bundle args = new Bundle();
        args.putSerializable("action", action);
        args.putString("hint", hint);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Actions action = (Actions) getArguments().getSerializable("action");
        final String hint = getArguments().getString("hint");
        getDialog().setTitle(action.title);
        View view = inflater.inflate(R.layout.edittext_dialog, container, false);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        // For the other actions the hint is not shown but is still passed back on OK.
        if (action == Actions.Rename || action == Actions.Move) editText.setText(hint);
        // The caller must have set a target fragment that implements EditDialogListener, or the
        // cast fails when OK is pressed.
        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditDialogListener) getTargetFragment()).onFinishEditDialog(editText.getText().toString(), action, hint);
                dismiss();
            }
        });
        return view;
    }
}
