/*
 * Lets the user walk the local file system and pick a folder. newInstance sets the action, start
 * folder and file list directly on the instance's fields. onCreateView builds the list and calls
 * showFolder, which fills it with the sorted subfolders of folder. Each click changes folder and
 * refreshes the list. OK passes folder's absolute path, the action and the unchanged file list to
 * the target fragment.
 */
package library.turboclient.fragments.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import library.turboclient.R;
import library.turboclient.utils.compat.ServerFile;

/**
 * Picks a local folder: it lists the folders of the current one, ".." goes up, a folder goes in,
 * and the button hands the current folder, the action and the files it was given to the target
 * fragment, which must be a SelectFileInterface.
 */
public class SelectFileDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    public enum Actions {
        SelectFolder
    }

    public interface SelectFileInterface {
        void onFileSelected(SelectFileDialog.Actions action, String path, LinkedList<ServerFile> filesToDownload);
    }

    Actions action;
    /**
     * The folder being shown; each click replaces it, and OK reads it.
     */
    File folder;
    /**
     * Handed to the listener unchanged; the dialog never reads it.
     */
    LinkedList<ServerFile> files;
    TextView title;
    ArrayAdapter<String> adapter;

    public static SelectFileDialog newInstance(Actions action, String path, LinkedList<ServerFile> files) {
        SelectFileDialog dialog = new SelectFileDialog();
        dialog.action = action;
        dialog.folder = new File(path);
        dialog.files = files;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_selectfile, container, false);
        title = (TextView) view.findViewById(R.id.title);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = (ListView) view.findViewById(R.id.lista_file);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SelectFileInterface) getTargetFragment()).onFileSelected(action, folder.getAbsolutePath(), files);
                dismiss();
            }
        });
        showFolder();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = adapter.getItem(position);
        // ".." is listed only when a parent exists, so getParentFile does not return null here.
        if (name.equals("..")) folder = folder.getParentFile();
        else folder = new File(folder, name);
        showFolder();
    }

    void showFolder() {
        title.setText(folder.getAbsolutePath());
        List<String> names = new ArrayList<>();
        // listFiles returns null when the folder cannot be read, and the next check then leaves
        // the list with only "..", if anything.
        File[] folders = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (folders != null) for (File f : folders) names.add(f.getName());
        // Sorting ignores case, so "b" falls between "A" and "C"; ".." is inserted after sorting
        // so it is always first.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (folder.getParentFile() != null) names.add(0, "..");
        adapter.clear();
        adapter.addAll(names);
    }
}
