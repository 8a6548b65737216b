/*
 * Shows the contents of one local storage folder as a list and lets the user browse it and act on
 * its files. Each call to getUpdateList makes a task that reads a directory off the UI thread and
 * sorts it by the stored preference. The task puts folders first and then, on the UI thread,
 * replaces the static currentFolder, the name-to-File map savedList, the list adapter and the
 * breadcrumb spinner. A row click navigates or opens a file with ACTION_VIEW. A long click starts
 * a contextual action mode whose menu depends on how many rows are checked; from it the user can
 * upload (EventBus), delete (DeleteFiles), rename (through onFinishEditDialog), show info, or cut
 * into filesToCut for a later Paste. Checked rows are tracked by their label and resolved to files
 * through savedList, which holds only the folder listed last.
 */
package library.turboclient.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import library.turboclient.MyApp;
import library.turboclient.R;
import library.turboclient.activities.abstracts.AbstractHome;
import library.turboclient.android.adapter.AdapterDetailedList;
import library.turboclient.android.adapter.AdapterDetailedList.FileDetail;
import library.turboclient.android.adapter.AdapterDetailedList.ViewHolder;
import library.turboclient.android.bus.ClientConnectedEvent;
import library.turboclient.android.bus.FileDownloadedEvent;
import library.turboclient.android.bus.UploadLocalFilesEvent;
import library.turboclient.android.view.MyProgressDialog;
import library.turboclient.fragments.dialog.EditTextDialog;
import library.turboclient.fragments.dialog.EditTextDialog.Actions;
import library.turboclient.java.EnumProtocol;
import library.turboclient.utils.AlphanumComparator;
import library.turboclient.utils.CroutonHelper;
import library.turboclient.utils.FileHelper;
import library.turboclient.utils.PreferenceHelper;
import library.turboclient.utils.StringHelper;
import library.turboclient.utils.ThemeHelper;

import org.apache.commons.io.FileUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener;

/**
 * One onItemSelected serves both the breadcrumb and the sort spinner and tells them apart by view
 * id; the item listeners serve the single file ListView.
 */
public class LocalFragment extends Fragment implements
        OnItemSelectedListener, OnItemLongClickListener, OnItemClickListener,
        EditTextDialog.EditDialogListener, OnRefreshListener {

    /**
     * Absolute path of the folder from the last listing that succeeded, written only in the
     * listing task's onPostExecute. Because it is static, a new instance of this fragment reopens
     * the same folder, and it stays null until a first listing has succeeded.
     */
    public static String currentFolder;
    /**
     * Maps each entry name of the listed folder to its File; onItemClick and getSelectedFiles turn
     * row labels back into files through it.
     */
    AbstractMap<String, File> savedList;
    ListView mListView;
    ArrayAdapter<String> breadcrumAdapter;
    /**
     * Replaced by a new adapter after each successful listing; it is null only until the first
     * listing of this instance finishes, and onActivityCreated relies on that.
     */
    AdapterDetailedList mAdapter;
    /**
     * Set by a long click that checks a row and cleared in onDestroyActionMode; while it is set,
     * plain clicks toggle rows instead of navigating.
     */
    boolean inSelectionMode;
    boolean isDarkTheme;
    ActionMode mActionMode;
    Activity mActivity;
    PullToRefreshAttacher mPullToRefreshAttacher;
    Spinner breadcrumb;
    /**
     * Files queued by Cut and moved into currentFolder by Paste; whether it is empty decides if
     * the paste menu item is shown.
     */
    LinkedList<File> filesToCut;

    public LocalFragment() {
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Stored here because onAttach runs before onCreate, which already needs the activity for
        // the theme check.
        mActivity = activity;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        if (mActionMode != null) {
            // Finishing the mode runs onDestroyActionMode, which resets the selection state before
            // the fragment loses its activity.
            mActionMode.finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        Log.d("A0A", "@FragmentLocalFilesList @onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment object is kept across configuration changes, so savedList, filesToCut and
        // mAdapter survive a rotation. onCreateView still runs again and binds the retained
        // adapter to the new ListView.
        setRetainInstance(true);
        isDarkTheme = ThemeHelper.isDarkTheme(mActivity);
        savedList = new HashMap<>();
        filesToCut = new LinkedList<>();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("A0A", "@FragmentLocalFilesList @onCreateView");
        View v = inflater.inflate(R.layout.fragment_local, container, false);
        mListView = (ListView) v.findViewById(R.id.listFile);
        mListView.setEmptyView(v.findViewById(android.R.id.empty));
        // On first creation mAdapter is still null, so the list stays empty until the first
        // listing task sets an adapter.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // The host must be an AbstractHome; its pull-to-refresh attacher calls onRefreshStarted
        // when this list is pulled.
        mPullToRefreshAttacher = ((AbstractHome) getActivity())
                .getPullToRefreshAttacher();
        mPullToRefreshAttacher.addRefreshableView(mListView, this);

        breadcrumb = (Spinner) v.findViewById(R.id.navigationBreadcrumb);

        Spinner sortSpinner = (Spinner) v.findViewById(R.id.sort_local);
        if (breadcrumb != null) {
            breadcrumb.setAdapter(breadcrumAdapter);
            breadcrumb.setOnItemSelectedListener(this);
        }
        if (sortSpinner != null) {
            // The order of these labels must match the sort ids 0 to 3 that getUpdateList switches
            // on and that the im_sortby_* items store: name, date, size, type. The spinner
            // position is saved as the id directly.
            String[] sortOptions = new String[]{
                    getString(R.string.name),
                    getString(R.string.modification_date),
                    getString(R.string.size),
                    getString(R.string.type)
            };
            ArrayAdapter<String> sortAdapter =
                    new ArrayAdapter<>(mActivity,
                            android.R.layout.simple_spinner_item, sortOptions);
            sortAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(sortAdapter);
            // If the listener fires for this initial selection, onItemSelected sees that the
            // position equals the stored id and does not list the folder again.
            sortSpinner.setSelection(PreferenceHelper.getSortLocalId(mActivity));
            sortSpinner.setOnItemSelectedListener(this);
        }
        // The breadcrumb spinner stays bound to its adapter either way; this preference only
        // controls whether it is visible.
        v.findViewById(R.id.navigationBreadcrumb).setVisibility(
                PreferenceHelper.getShowNavigationBreadcrumb(mActivity) ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // This must be read before any listing can assign mAdapter: null means no listing has
        // finished in this instance, so a retained instance after rotation skips reloading.
        boolean shouldUpdateList = mAdapter == null;
        Log.d("A0A",
                "@FragmentLocalFilesList @onActivityCreated #shouldUpdateList = " + shouldUpdateList);
        super.onActivityCreated(savedInstanceState);

        if (shouldUpdateList) { // NON fare sul screen rotate
            // With no folder listed yet, this starts at SD_CARD_ROOT; otherwise it reopens the
            // last listed folder, possibly one that an earlier instance set.
            if (TextUtils.isEmpty(currentFolder)) {
                getUpdateList(FileHelper.SD_CARD_ROOT).execute();
            } else {
                getUpdateList(currentFolder).execute();
            }
        }
    }

    @Override
    public final void onResume() {

        Log.d("A0A", "@FragmentLocalFilesList @onResume");
        // This registration is paired with the unregister in onPause, so the onEvent handlers only
        // change the folder while the fragment is resumed.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The label text is the key both for savedList and for the adapter's checked set; ".." and
        // the home string are navigation rows rather than entries.
        ViewHolder holder = (ViewHolder) view.getTag();
        String name = holder.label.getText().toString();
        if (inSelectionMode && mActionMode != null) {
            // In selection mode ".." can be checked only at "/". Elsewhere it stays a navigation
            // row and is ignored, as the home row always is.
            if ((!name.equals("..") || currentFolder.equals("/")) && !name.equals(getString(R.string.home))) {
                // After the row's check state changes, invalidate reruns onPrepareActionMode,
                // which updates the title and menu for the new count or ends the mode when nothing
                // is left checked.
                mAdapter.checkPosition(name);
                mActionMode.invalidate();
            }
        } else {
            if (mActionMode != null) {
                // Outside selection mode, a tap first closes any open action mode, which also
                // clears the checked rows.
                mActionMode.finish();
            }
            if (name.equals("..")) {
                vaiIndietro();
            } else if (name.equals(getString(R.string.home))) {
                getUpdateList(FileHelper.SD_CARD_ROOT).execute();
            } else {
                // The label resolves to a File of the currently listed folder. Directories are
                // listed in place, text-like files open as text/plain, and others use the MIME
                // type of their extension.
                File selectedFile = savedList.get(name);
                String fileName = selectedFile.getName();
                boolean canOpen = selectedFile.isDirectory();
                String ext = FileHelper.getExtension(fileName);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (canOpen) {
                    getUpdateList(selectedFile.getAbsolutePath()).execute();
                } else if (FileHelper.canOpenAsText(fileName)) {
                    intent.setDataAndType(Uri.fromFile(selectedFile), "text/plain");
                    mActivity.startActivity(intent);
                } else {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    // For an unknown extension the type can be null. If no activity takes the
                    // intent, startActivity throws and the catch retries it as plain text.
                    String type = mime.getMimeTypeFromExtension(ext);
                    intent.setDataAndType(Uri.fromFile(selectedFile), type);
                    try {
                        mActivity.startActivity(intent);
                    } catch (Exception e) {
                        intent.setDataAndType(Uri.fromFile(selectedFile), "text/plain");
                        mActivity.startActivity(intent);
                    }
                }
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returning true consumes the long press so no click follows; the ".." and home rows
        // return false and never enter selection mode.
        boolean isRowSelected = false;
        TextView label = (TextView) view.findViewById(R.id.label);
        String name = label.getText().toString();
        if (!name.equals("..") && !name.equals(getString(R.string.home))) {
            mAdapter.checkPosition(name);
            if (mActionMode == null) {
                // The first checked row opens the action mode, whose menu onPrepareActionMode
                // builds; later long presses only refresh that menu.
                mActionMode = mActivity.startActionMode(new MyActionMode());
            } else {
                mActionMode.invalidate();
            }
            isRowSelected = inSelectionMode = true;
        }
        return isRowSelected;
    }

    @Override
    public void onPause() {

        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    // EVENTI
    public void onEvent(FileDownloadedEvent ev) {

        setLocalPath(ev.getFilePath());
    }

    public void onEvent(ClientConnectedEvent ev) {

        setLocalPath(ev.getDefaultLocalFolderPath());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Paste is offered only while something is queued; the invalidateOptionsMenu calls after
        // Cut and Paste rerun this check.
        MenuItem paste = menu.findItem(R.id.im_paste_locale);
        if (paste != null) {
            paste.setVisible(filesToCut.size() > 0);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        boolean val = true;
        // Each sort item stores the same ids as the sort spinner and lists the folder again only
        // when the stored id actually changes.
        int sortId = PreferenceHelper.getSortLocalId(mActivity);
        int itemId = item.getItemId();
        if (itemId == R.id.im_create_local_folder) {
            EditTextDialog dialogFrag =
                    EditTextDialog.newInstance(Actions.NewLocalFolder);
            dialogFrag.setTargetFragment(this, 0);
            dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
        } else if (itemId == R.id.im_create_local_file) {
            EditTextDialog dialogFrag = EditTextDialog.newInstance(Actions.NewLocalFile);
            dialogFrag.setTargetFragment(this, 0);
            dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
        } else if (itemId == R.id.im_paste_locale) {
            // Each queued entry is moved into currentFolder without creating the destination. A
            // failure is logged and the loop goes on, and the queue is cleared afterwards either
            // way. A file queued twice is moved only once, because on the second pass it no longer
            // exists at its old path and neither branch runs.
            for (File file : filesToCut) {
                try {
                    if (file.isFile()) {
                        FileUtils.moveFileToDirectory(file, new File(currentFolder), false);
                    } else if (file.isDirectory()) {
                        FileUtils.moveDirectoryToDirectory(file, new File(currentFolder), false);
                    }
                } catch (IOException e) {
                    Log.e("A0A", e.getMessage(), e);
                }
            }
            filesToCut.clear();
            // This hides the now empty paste item through onPrepareOptionsMenu.
            mActivity.invalidateOptionsMenu();
            getUpdateList(currentFolder).execute();
        } else if (itemId == R.id.im_sortby_name) {
            if (sortId != 0) {
                PreferenceHelper.setSortLocalId(mActivity, 0);
                getUpdateList(currentFolder).execute();
            }
        } else if (itemId == R.id.im_sortby_modification_date) {
            if (sortId != 1) {
                PreferenceHelper.setSortLocalId(mActivity, 1);
                getUpdateList(currentFolder).execute();
            }
        } else if (itemId == R.id.im_sortby_size) {
            if (sortId != 2) {
                PreferenceHelper.setSortLocalId(mActivity, 2);
                getUpdateList(currentFolder).execute();
            }
        } else if (itemId == R.id.im_sortby_type) {
            if (sortId != 3) {
                PreferenceHelper.setSortLocalId(mActivity, 3);
                getUpdateList(currentFolder).execute();
            }
        } else {
            val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view,
                                     int pos, long id) {

        Spinner spinner = (Spinner) parent;
        if (spinner.getId() == R.id.navigationBreadcrumb) {
            StringBuilder selectedFolder = new StringBuilder();
            // Example: for "/sdcard/Download" the parts are "", "sdcard" and "Download", and
            // breadcrumb position 1 builds "//sdcard"; File collapses the doubled slash when the
            // listing resolves the path. At "/" the split yields no parts, the builder stays empty
            // and nothing is listed.
            String[] folders = currentFolder.split("/");
            if (folders.length > 0) {
                for (int i = 0; i <= pos; i++) {
                    selectedFolder.append("/").append(folders[i]);
                }
            }
            // Selecting the breadcrumb's last entry rebuilds the current path; comparing without
            // slashes treats it as unchanged, so the setSelection in setBreadcrumbAdapter does not
            // start another listing.
            if (!TextUtils.isEmpty(selectedFolder) &&
                    !selectedFolder.toString().replace("/", "").equals(currentFolder.replace("/", ""))) {
                getUpdateList(selectedFolder.toString()).execute();
            }
        } else if (spinner.getId() == R.id.sort_local) {
            // A spinner position is the sort id itself, the same value the options menu items
            // store.
            int sortId = PreferenceHelper.getSortLocalId(mActivity);
            if (sortId != pos) {
                PreferenceHelper.setSortLocalId(mActivity, pos);
                getUpdateList(currentFolder).execute();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // click del dialog
    @Override
    public final void onFinishEditDialog(String inputText,
                                         Actions action, String hint) {

        // EditTextDialog calls back here through setTargetFragment. For Rename the hint carries
        // the old name, and for Move it carries the source path.
        File selectedFolder;
        File selectedFile;
        switch (action) {
            case NewLocalFolder:
                selectedFolder = new File(currentFolder, inputText);
                // mkdirs also creates missing parents, so a name with slashes makes nested
                // folders. The listing then opens the new folder, or climbs to the nearest
                // existing ancestor if creation failed.
                selectedFolder.mkdirs();
                getUpdateList(selectedFolder.getAbsolutePath()).execute();
                break;
            case NewLocalFile:
                selectedFile = new File(currentFolder, inputText);
                try {
                    // createNewFile leaves an existing file untouched and returns false; the list
                    // is refreshed either way.
                    selectedFile.createNewFile();
                } catch (IOException e) {
                    Log.e("A0A", e.getMessage(), e);
                }
                getUpdateList(currentFolder).execute();
                break;
            case Rename:
                // The rename stays inside currentFolder and its result is not checked; the
                // refreshed list shows whether it took effect.
                new File(currentFolder, hint).renameTo(new File(currentFolder,
                        inputText));
                getUpdateList(currentFolder).execute();
                break;
            case Move:
                // Both paths are used as given. The listing of inputText climbs to a directory
                // when inputText names the moved file rather than a folder.
                selectedFolder = new File(hint);
                selectedFolder.renameTo(new File(inputText));
                getUpdateList(inputText).execute();
                break;
        }
    }

    @Override
    public void onRefreshStarted(View view) {

        // The real listing is queued from this task's onPreExecute. This outer task only calls
        // setRefreshComplete once its empty background step has run.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public void onPreExecute() {

                getUpdateList(currentFolder).execute();
                super.onPreExecute();
            }

            @Override
            public Void doInBackground(Void... params) {
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                mPullToRefreshAttacher.setRefreshComplete();
            }
        }.execute();

    }

    // ActionMode
    final class MyActionMode implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Nothing is inflated here; onPrepareActionMode, which follows and runs again on each
            // invalidate, fills the menu.
            return true;
        }

        // crea Menu multiselezione
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            boolean creato = false;
            // The menu is cleared first because inflation repeats on every invalidate and would
            // otherwise add duplicate items.
            menu.clear();
            List<File> fileList = getSelectedFiles();
            int size = fileList.size();
            if (size == 0) {
                // Reached when the last checked row is unchecked; finishing runs
                // onDestroyActionMode.
                mActionMode.finish();
            } else {
                mode.setTitle(String.format(getString(R.string.number_of_things_selected),
                        size));
                // One folder gets the folder menu, one file the file menu, and two or more entries
                // the multi-item menu. For example, three checked files show
                // actionmode_files_local with 3 formatted into the title.
                if (size == 1) {
                    boolean isDir = fileList.get(0).isDirectory();
                    if (isDir) {
                        mActivity.getMenuInflater().inflate(R.menu.actionmode_folder_local, menu);
                    } else {
                        mActivity.getMenuInflater().inflate(R.menu.actionmode_file_local, menu);
                    }
                } else if (size > 1) {
                    mActivity.getMenuInflater().inflate(R.menu.actionmode_files_local, menu);
                }
                creato = true;
            }
            return creato;
        }

        // metodi menu contestuale
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean val = true;
            // The selection is resolved before the mode finishes, because onDestroyActionMode
            // clears the adapter's checked set. It is final so the delete confirmation can still
            // use it after that.
            final LinkedList<File> checkedData = getSelectedFiles();
            // This is non-null only when exactly one row is checked, so fileName stays null for a
            // multiple selection.
            File theOnlyItem = getTheOnlySelected();
            String fileName = null;
            if (theOnlyItem != null) {
                fileName = theOnlyItem.getName();
            }
            int itemId = item.getItemId();
            if (itemId == R.id.im_upload) {
                // Upload needs a chosen remote protocol; the event hands the files and their
                // folder to whichever subscriber performs the upload.
                if (MyApp.getApp(mActivity).getCurrentProtocol() == EnumProtocol.NONE) {
                    CroutonHelper.showText(mActivity, getString(R.string.seleziona_account));
                } else {
                    EventBus.getDefault().post(new UploadLocalFilesEvent(checkedData, currentFolder));
                    mActionMode.finish();
                }
            } else if (itemId == R.id.im_delete) {
                LinkedList<String> namesLinkedList = new LinkedList<>();
                for (File checkedFile : checkedData) {
                    namesLinkedList.addLast(checkedFile.getName());
                }
                String[] namesArray = new String[namesLinkedList.size()];
                namesLinkedList.toArray(namesArray);
                // The dialog lists the names to delete. The action mode closes right away while
                // the dialog stays open, and DeleteFiles runs only on confirmation, with the list
                // captured above.
                new AlertDialog.Builder(mActivity)
                        .setItems(namesArray, null)
                        .setTitle(R.string.sicuro)
                        .setPositiveButton(getString(android.R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        new DeleteFiles().execute(checkedData);
                                    }
                                }).setNegativeButton(android.R.string.no, null)
                        .create().show();
                mActionMode.finish();
            } else if (itemId == R.id.im_rename) {
                edittextActionsDialog(fileName, EditTextDialog.Actions.Rename);
                mActionMode.finish();
            } else if (itemId == R.id.im_cut) {
                // Each Cut appends to the queue, so several cuts build up until Paste.
                LinkedList<File> files = getSelectedFiles();
                for (File file : files) {
                    filesToCut.addLast(file);
                }
                mActionMode.finish();
                // This reruns onPrepareOptionsMenu so the paste item appears.
                mActivity.invalidateOptionsMenu();
            } else if (itemId == R.id.im_info) {
                fileInfoDialog(theOnlyItem);
                mActionMode.finish();
            } else {
                val = false;
            }
            return val;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Every way of closing the mode ends here, resetting all selection state so that the
            // next long press starts a new mode.
            mActionMode = null;
            mAdapter.clearSelection();
            inSelectionMode = false;
        }

        // dialog
        public void edittextActionsDialog(String fileName, Actions action) {

            // Rename prefills the bare name, which onFinishEditDialog resolves against
            // currentFolder. Move prefills currentFolder and fileName joined by StringHelper,
            // which becomes the source path. Other actions start empty.
            String editText_hint = "";
            if (action == Actions.Rename) {
                editText_hint = fileName;
            } else if (action == Actions.Move) {
                editText_hint = StringHelper.join(currentFolder, fileName);
            }
            EditTextDialog dialogFrag = EditTextDialog.newInstance(action, editText_hint);
            dialogFrag.setTargetFragment(LocalFragment.this, 0);
            dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
        }

        /**
         * The rows are the name, the containing folder and the modification time, plus a readable
         * size for regular files only, so a folder shows three rows.
         */
        public void fileInfoDialog(File file) {

            final AlertDialog.Builder infoDialog =
                    new AlertDialog.Builder(mActivity);
            infoDialog.setPositiveButton(mActivity
                            .getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            List<String> itemStringList = new LinkedList<String>();
            itemStringList.add(file.getName());
            itemStringList.add(currentFolder);
            // Uses the same pattern as the list rows: month abbreviation, two spaces before a
            // 12-hour time, and an AM/PM marker.
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");
            long modified = file.lastModified();
            String date = format.format(modified);
            itemStringList.add(date);
            if (file.isFile()) {
                long fileSize = file.length(); // File size
                itemStringList.add(FileUtils.byteCountToDisplaySize(fileSize));
            }
            infoDialog.setItems(itemStringList.toArray(new String[itemStringList.size()]), null);
            infoDialog.create().show();
        }
    }

    /**
     * Deletes the given files on a background thread, showing each name in a progress dialog, and
     * then lists the current folder again. The first failure stops the loop, so later entries stay
     * untouched.
     */
    class DeleteFiles extends AsyncTask<List<File>, String, Boolean> {
        MyProgressDialog dialog;
        Exception error;
        /**
         * This is initialised when the task is constructed, which needs the fragment attached for
         * getString.
         */
        String dialogMessage = getString(R.string.cancellazione);

        @Override
        public void onPreExecute() {
            // When the activity is finishing, no dialog is created, and the later calls skip it.
            if (!mActivity.isFinishing()) {
                dialog = new MyProgressDialog(mActivity);
                dialog.setCancelable(false);
                dialog.setMessage(dialogMessage);
                dialog.show();
            }
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(List<File>... fileLists) {
            boolean b;
            try {
                List<File> files = fileLists[0];
                for (File f : files) {
                    // The name is published before its deletion, so the dialog shows the entry
                    // currently being removed.
                    publishProgress(f.getName());
                    if (f.isFile()) {
                        // Regular files and whole directory trees are removed; an entry that is
                        // neither, such as one already gone, is skipped.
                        FileUtils.forceDelete(f);
                    } else if (f.isDirectory()) {
                        FileUtils.deleteDirectory(f);
                    }
                }
                b = true;
            } catch (Exception e) {
                Log.e("A0A", e.getMessage(), e);
                error = e;
                b = false;
            }
            return b;
        }

        @Override
        public void onProgressUpdate(String... values) {
            dialogMessage = values[0];
            if (dialog != null) dialog.setMessage(dialogMessage);
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            if (dialog != null) dialog.dismiss();
            // error is set only by the failure path. The folder is listed again in both cases, so
            // a partial deletion shows what actually remains.
            if (!aBoolean) CroutonHelper.showText(mActivity, error);
            getUpdateList(currentFolder).execute();
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Resolves each checked label through savedList. It is only meaningful before the next listing
     * replaces savedList.
     */
    public final LinkedList<File> getSelectedFiles() {

        LinkedList<File> filesList = new LinkedList<>();

        for (String name : mAdapter.getCurrentCheckedPosition()) {
            filesList.add(savedList.get(name));
        }

        return filesList;
    }

    public final File getTheOnlySelected() {

        // null when no row or more than one row is checked.
        return getSelectedFiles().size() == 1 ? getSelectedFiles().get(0) : null;
    }

    /**
     * The path may name a file; the listing climbs to its folder. For example, a downloaded
     * "/sdcard/Download/a.txt" lists "/sdcard/Download".
     */
    public final void setLocalPath(String path) {

        getUpdateList(path).execute();
    }

    /**
     * Goes up one level, for example from "/sdcard/Download" to "/sdcard". From "/" it jumps to
     * SD_CARD_ROOT instead. A path naming a file would climb two levels.
     */
    void vaiIndietro() {

        if (mActionMode != null) {
            mActionMode.finish();
        }
        if (currentFolder.equals("/")) {
            getUpdateList(FileHelper.SD_CARD_ROOT).execute();
        } else {
            File tempFile = new File(currentFolder);
            if (tempFile.isFile()) {
                tempFile = tempFile.getParentFile().getParentFile();
            } else {
                tempFile = tempFile.getParentFile();
            }
            getUpdateList(tempFile.getAbsolutePath()).execute();
        }
    }

    /**
     * Returns a new, unstarted task on each call, and callers must execute it. Each task keeps its
     * results in its own fields and touches shared state only in onPostExecute.
     */
    AsyncTask<Void, Void, Void> getUpdateList(final String path) {

        return new AsyncTask<Void, Void, Void>() {
            Exception error;
            LinkedList<FileDetail> folderDetails;
            String folder;
            String listedFolder;
            AbstractMap<String, File> tempList = new HashMap<>();
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");

            @Override
            public void onPreExecute() {

                super.onPreExecute();
                Log.d("A0A", "@FragmentLocalFilesList @getUpdateList @onPreExecute");
                try {
                    // getString throws IllegalStateException when the fragment is not attached;
                    // the folder rows then get an empty label.
                    folder = getString(R.string.folder);
                } catch (IllegalStateException e) {
                    folder = "";
                }
                // Checked rows belong to the folder being replaced, so any open action mode is
                // closed first.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }

            @Override
            public Void doInBackground(Void... params) {

                Log.d("A0A", "@FragmentLocalFilesList @getUpdateList @doInBackground " + path);
                try {
                    if (!TextUtils.isEmpty(path)) {
                        File tempFile = new File(path);
                        // Climbs until it reaches a directory, so a file path lists its folder and
                        // a missing path lists its nearest existing ancestor.
                        while (!tempFile.isDirectory()) {
                            tempFile = tempFile.getParentFile();
                        }
                        final File[] files = tempFile.listFiles();// files e' contiene file e folder
                        LinkedList<FileDetail> fileDetails = new LinkedList<>();
                        folderDetails = new LinkedList<>();
                        // currentFolder becomes this folder in onPostExecute, on the UI thread,
                        // and only when the listing succeeded.
                        listedFolder = tempFile.getAbsolutePath();
                        // With one of these four ids, an unreadable directory, for which listFiles
                        // returns null, throws inside the sort; the catch below records it as a
                        // failed listing. Any other id keeps the order listFiles returned.
                        switch (PreferenceHelper.getSortLocalId(mActivity)) {
                            case 0:
                                Arrays.sort(files, getFileNameComparator());
                                break;
                            case 1:
                                Arrays.sort(files, getModifiedDateComparator());
                                break;
                            case 2:
                                Arrays.sort(files, getSizeComparator());
                                break;
                            case 3:
                                Arrays.sort(files, getTypeComparator());
                                break;
                        }
                        // Units 1 to 4 fix the unit; any other value uses the commons-io readable
                        // size. Example: 1000 bytes in KB gives 0.9765625, shown as "0.98 KB", and
                        // 1536 bytes gives "1.5 KB". The commons-io fallback shows 1536 bytes as
                        // "1 KB".
                        int fileSizeUnit = PreferenceHelper.getFileSizeUnit(mActivity);
                        DecimalFormat df = new DecimalFormat("#.##");
                        long unitValue;
                        String unitName;
                        switch (fileSizeUnit) {
                            case 1:
                                unitValue = 1;
                                unitName = "B";
                                break;
                            case 2:
                                unitValue = 1024;
                                unitName = "KB";
                                break;
                            case 3:
                                unitValue = 1024 * 1024;
                                unitName = "MB";
                                break;
                            case 4:
                                unitValue = 1024 * 1024 * 1024;
                                unitName = "GB";
                                break;
                            default:
                                unitValue = 0;
                                unitName = "";
                                break;
                        }
                        if (files != null) {
                            for (File file : files) {
                                // Unreadable folders and entries that are neither files nor
                                // folders get no row, but are still put into the name map below.
                                if (file.isDirectory() && file.canRead()) {
                                    // Folder rows carry the localized folder label in the size
                                    // slot and no date.
                                    folderDetails.add(new FileDetail(file.getName(), folder, ""));
                                } else if (file.isFile()) {
                                    String fileSize;
                                    if (unitValue > 0) {
                                        fileSize = df.format((double) file.length() / unitValue) + " " + unitName;
                                    } else {
                                        fileSize = FileUtils.byteCountToDisplaySize(file.length());
                                    }
                                    String date = format.format(file.lastModified());
                                    fileDetails.add(new FileDetail(file.getName(), fileSize, date));
                                }
                                tempList.put(file.getName(), file);
                            }
                        }
                        // Folders are always ordered by name, while files keep the order chosen by
                        // the preference and follow them. For example, a size sort shows the
                        // folders alphabetically, then the files from smallest to largest.
                        Collections.sort(folderDetails, getFolderDetailComparator());
                        folderDetails.addAll(fileDetails);
                    }
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {

                // The shared map and currentFolder are replaced only after the whole listing
                // succeeded, so a failure keeps the previous folder and name-to-file mapping.
                if (folderDetails != null && error == null) {
                    currentFolder = listedFolder;
                    savedList.clear(); // resetto la lista (cosi non ho bisogno di pulire la lista quando cambio connessione)
                    savedList.putAll(tempList); // salvo la lista path/file
                }
                // currentFolder must already be set, either by an earlier listing or just above.
                // If the first listing ran with an empty path, it is still null here.
                boolean isRoot = currentFolder.equals("/");
                // Layout codes: 0 is detailed single line, 1 is two lines, 2 is a simple single
                // line, and any other value falls back to two lines.
                if (folderDetails != null && error == null) {
                    setBreadcrumbAdapter(currentFolder);
                    int layoutId;
                    switch (PreferenceHelper.getListTypeCode(mActivity)) {
                        case 0:
                            layoutId = R.layout.item_single_line_details;
                            break;
                        case 1:
                            layoutId = R.layout.item_two_line_details;
                            break;
                        case 2:
                            layoutId = R.layout.item_single_line_simple;
                            break;
                        default:
                            layoutId = R.layout.item_two_line_details;
                            break;
                    }
                    // isRoot tells the adapter whether the listed folder is "/", matching the rule
                    // in onItemClick about checking ".".
                    mAdapter = new AdapterDetailedList(mActivity,
                            layoutId, folderDetails, isDarkTheme, isRoot);
                    // A new adapter starts with nothing checked, which fits the action mode that
                    // onPreExecute already closed.
                    mListView.setAdapter(mAdapter);
                } else {
                    // On failure the previous list, folder and breadcrumb stay as they were, and
                    // only the message is shown.
                    CroutonHelper.showText(mActivity, error);
                }

                super.onPostExecute(result);
            }
        };
    }

    /**
     * Builds one breadcrumb entry per path segment, with the first, empty segment shown as "/".
     * For example, "/sdcard/Download" gives "/", "sdcard" and "Download", and "/" alone gives just
     * "/". The positions line up with the loop in onItemSelected, which splits the same path.
     */
    void setBreadcrumbAdapter(String path) {

        if (breadcrumb != null) {
            String[] folders = path.split("/");
            if (folders == null || folders.length == 0) {
                folders = new String[]{"/"};
            } else {
                folders[0] = "/";
            }
            breadcrumAdapter = new ArrayAdapter<>(mActivity,
                    android.R.layout.simple_spinner_item, folders);
            breadcrumAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            breadcrumb.setAdapter(breadcrumAdapter);
            // Selects the entry for the current folder; the onItemSelected this can trigger
            // rebuilds the same path and does not list it again.
            breadcrumb.setSelection(breadcrumAdapter.getCount() - 1);
        }
    }

    // ORDERING
    public final Comparator<File> getFileNameComparator() {

        // Compares lowercased names through AlphanumComparator's getTheString hook, so letter case
        // does not affect the order.
        return new AlphanumComparator() {
            public String getTheString(Object obj) {

                File f = (File) obj;
                return f.getName().toLowerCase();
            }
        };
    }

    public final Comparator<File> getSizeComparator() {

        return new Comparator<File>() {
            public int compare(File file1, File file2) {

                // Maps the sign of the length difference to -1, 0 or 1, giving an ascending order
                // by size.
                long difference = file1.length() - file2.length();
                return (difference < 0 ? -1 : (difference > 0 ? 1 : 0));
            }
        };
    }

    public final Comparator<File> getModifiedDateComparator() {

        return new Comparator<File>() {
            public int compare(File file1, File file2) {

                // Ascending by modification time, so the oldest entries come first.
                long difference = file1.lastModified() - file2.lastModified();
                return (difference < 0 ? -1 : (difference > 0 ? 1 : 0));
            }
        };
    }

    public final Comparator<File> getTypeComparator() {

        return new AlphanumComparator() {
            public String getTheString(Object obj) {

                File f = (File) obj;
                // Orders by the extension from FileHelper without lowercasing it, so its case
                // takes part in the comparison.
                return FileHelper.getExtension(f.getName());
            }
        };
    }

    public final Comparator<FileDetail> getFolderDetailComparator() {

        // Uses the same lowercased key as the name comparator, but for FileDetail rows; it orders
        // the folder rows before the files are appended.
        return new AlphanumComparator() {
            public String getTheString(Object obj) {

                FileDetail f = (FileDetail) obj;
                return f.getName().toLowerCase();
            }
        };
    }
}
