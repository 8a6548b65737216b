/*
 * Implements a browser for one remote FTP or SFTP account. It connects when first created, asking
 * for a password or passphrase if needed, and lists the server's working directory in a ListView
 * with sorting and a breadcrumb spinner. It also creates, renames, moves, deletes, downloads,
 * uploads and opens remote files. Each operation is an AsyncTask built by an async* factory and
 * started on the main thread. Its background step uses the shared ServerClient, and its post step
 * usually chains into asyncUpdateList, which refreshes currentFolder, savedList and the adapter.
 * The connect task must succeed before any other task can work, and EventBus events are handled
 * only between onResume and onPause.
 */
package library.turboclient.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import library.turboclient.MyApp;
import library.turboclient.R;
import library.turboclient.activities.abstracts.AbstractHome;
import library.turboclient.android.adapter.AdapterDetailedList;
import library.turboclient.android.bus.AnotherEditorOpenedEvent;
import library.turboclient.android.bus.BackButtonPressedEvent;
import library.turboclient.android.bus.ClientConnectedEvent;
import library.turboclient.android.bus.FileDownloadedEvent;
import library.turboclient.android.bus.NewAccountSelectedEvent;
import library.turboclient.android.bus.OpenNavigationDrawerEvent;
import library.turboclient.android.bus.ResetViewPagerEvent;
import library.turboclient.android.bus.UploadLocalFilesEvent;
import library.turboclient.android.view.MyProgressDialog;
import library.turboclient.fragments.dialog.EditTextDialog;
import library.turboclient.fragments.dialog.SelectFileDialog;
import library.turboclient.java.EnumProtocol;
import library.turboclient.utils.AccountCredentials;
import library.turboclient.utils.AlphanumComparator;
import library.turboclient.utils.CroutonHelper;
import library.turboclient.utils.FileHelper;
import library.turboclient.utils.MimeTypes;
import library.turboclient.utils.NotificationHelper;
import library.turboclient.utils.PixelDipConverter;
import library.turboclient.utils.PreferenceHelper;
import library.turboclient.utils.SizeHelper;
import library.turboclient.utils.StringHelper;
import library.turboclient.utils.ThemeHelper;
import library.turboclient.utils.compat.ProgressMonitor;
import library.turboclient.utils.compat.ServerClient;
import library.turboclient.utils.compat.ServerFile;
import library.turboclient.utils.helpers.IntentHelper;
import library.turboclient.utils.helpers.OpenFileHelper;

import org.apache.commons.io.FileUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * A retained fragment that serves as the listener for list clicks, both spinners, the edit-text
 * and select-file dialogs and pull-to-refresh. Each listener turns user input into one of the
 * async* task factories below, and all of them work on the same client and currentFolder.
 */
public class FragmenAccount extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, EditTextDialog.EditDialogListener, SelectFileDialog.SelectFileInterface, PullToRefreshAttacher.OnRefreshListener {

    /**
     * Passed to client.setConnectionTimeout right after a successful connect in
     * asyncConnectToServer, so it affects every later operation on that client.
     */
    private static final int CONN_TIMEOUT = 20000;

    /**
     * Read once in onCreate and handed to each AdapterDetailedList built by asyncUpdateList.
     */
    private boolean isDarkTheme;
    /**
     * Set by a long click that starts selection and cleared in onDestroyActionMode. While it is
     * true, ordinary clicks toggle a row's check instead of navigating or opening.
     */
    private boolean inSelectionMode;

    /**
     * Checked at the end of a successful list refresh: when true and savedPositions has a
     * non-negative last entry, the list scrolls to that entry. Set by a ".." click below the root,
     * by the sort spinner and by asyncUpDirectory. Every successful refresh resets it to false.
     */
    private boolean dontSaveList;

    /**
     * The server working directory exactly as returned by client.pwd() during asyncUpdateList. It
     * stays null until the first successful listing and is the base for remote paths in mkdir, new
     * file, paste, move, open and the breadcrumb.
     */
    private String currentFolder;

    /**
     * Replaced on each attach; because the instance is retained, it always points at the current
     * host activity and never at one destroyed by a configuration change.
     */
    private Activity mActivity;
    /**
     * Non-null only while the contextual action bar is showing; onDestroyActionMode sets it back
     * to null.
     */
    private ActionMode mActionMode;
    /**
     * Maps each entry name of the latest listing to its ServerFile. Clicks and getSelectedFiles
     * look rows up here by their displayed label, so labels must equal server names. If two
     * entries share a name, the later one wins.
     */
    private HashMap<String, ServerFile> savedList;
    /**
     * Null before the first listing and while a task that calls showProgress() runs.
     * onActivityCreated treats null as "not connected yet", and onCreateView reattaches a non-null
     * adapter after recreation.
     */
    private AdapterDetailedList mAdapter;
    private ListView mListView;
    /**
     * May be null when the inflated layout has no breadcrumb spinner; setBreadcrumbAdapter checks
     * for this.
     */
    private Spinner mBreadcrumb;
    /**
     * Rebuilt from currentFolder on every successful refresh and reattached in onCreateView, so a
     * recreated view shows the last path.
     */
    private ArrayAdapter<String> breadcrumAdapter;
    /**
     * Created by asyncConnectToServer and used by every task, by the cancel threads of the
     * transfer dialogs and by closeTheClient's disconnect thread.
     */
    private ServerClient client;
    private LinkedList<Integer> savedPositions;
    /**
     * Files marked by the cut action, kept across folder changes until a paste moves them into
     * currentFolder. The paste menu item is visible only while this list is non-empty.
     */
    private LinkedList<ServerFile> filesToCut;
    /**
     * Taken from the AbstractHome host activity; onRefreshStarted clears its indicator once a
     * refresh has been fetched.
     */
    private PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Crea una nuova istanza di {@link library.turboclient.fragments.FragmenAccount}.
     *
     * @param account quale account utilizzare
     * @param protocol che protocollo deve essere utilizzato
     */
    public static final FragmenAccount newInstance(AccountCredentials account, EnumProtocol protocol) {
        // The account and protocol travel in the arguments Bundle, which the framework keeps
        // across recreation; getAccount and getProtocol read them back from there.
        FragmenAccount fragment = new FragmenAccount();
        Bundle bundle = new Bundle();
        bundle.putParcelable("account", account);
        bundle.putSerializable("protocol", protocol);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends any open contextual action bar so that it does not outlive the activity this
        // fragment leaves.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps client, mAdapter, savedList and currentFolder across
        // configuration changes. onActivityCreated relies on this to skip reconnecting when a
        // listing already exists.
        setRetainInstance(true);

        // These collections are created once per instance; because the instance is retained, they
        // are not rebuilt on rotation.
        savedPositions = new LinkedList<Integer>();
        filesToCut = new LinkedList<ServerFile>();
        savedList = new HashMap<String, ServerFile>();

        // This works here because onAttach has already run and set mActivity before onCreate.
        isDarkTheme = ThemeHelper.isDarkTheme(mActivity);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.account_listview, container, false);

        mListView = (ListView) v.findViewById(R.id.listFile);
        mListView.setEmptyView(v.findViewById(android.R.id.empty));
        // mAdapter is null on first creation, which shows the empty view. After a retained
        // recreation it is the previous listing, so the list reappears without a network call.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // The cast requires the host activity to be an AbstractHome; any other host throws
        // ClassCastException here.
        mPullToRefreshAttacher = ((AbstractHome) getActivity()).getPullToRefreshAttacher();
        mPullToRefreshAttacher.addRefreshableView(mListView, this);

        mBreadcrumb = (Spinner) v.findViewById(R.id.navigationBreadcrumb);

        final Spinner mSort = (Spinner) v.findViewById(R.id.sort_remote);

        if (mBreadcrumb != null) {
            // breadcrumAdapter is null until the first listing; after recreation it restores the
            // last path.
            mBreadcrumb.setAdapter(breadcrumAdapter);
            mBreadcrumb.setOnItemSelectedListener(this);
        }

        if (mSort != null) {
            // The order of this array must match the sort ids 0..3 (name, modification date, size,
            // type), because onItemSelected stores the chosen position directly as the sort id
            // that asyncUpdateList switches on.
            final String[] sortOptions = {getString(R.string.name), getString(R.string.modification_date), getString(R.string.size), getString(R.string.type)};
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, sortOptions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSort.setAdapter(adapter);
            // Selecting the saved id still fires onItemSelected, but there the position equals the
            // stored id, so no extra refresh runs.
            mSort.setSelection(PreferenceHelper.getSortId(mActivity));
            mSort.setOnItemSelectedListener(this);
        }

        // Looks up the same view id as mBreadcrumb and hides or shows it according to the
        // navigation breadcrumb preference.
        final View mBreadcrumbLinearLayout = v.findViewById(R.id.navigationBreadcrumb);
        mBreadcrumbLinearLayout.setVisibility(PreferenceHelper.getShowNavigationBreadcrumb(mActivity) ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Connects only when no listing exists, so a retained instance being recreated keeps its
        // open connection.
        if (mAdapter == null) {
            final AccountCredentials account = getAccount();
            if (!account.host.isEmpty()) mActivity.getActionBar().setSubtitle(account.host);
            // For SFTP, the password dialog is shown only when both password and private key are
            // empty. Otherwise a passphrase is asked for when usePassphrase is set, and if neither
            // applies the task connects directly.
            if (getProtocol() == EnumProtocol.SFTP) {
                if (TextUtils.isEmpty(account.password) && TextUtils.isEmpty(account.privateKey)) {
                    showDialogPassword();
                } else if (account.usePassphrase) {
                    showDialogPassphrase();
                } else {
                    asyncConnectToServer(account).execute();
                }
            } else {
                // For FTP, an empty password is accepted only for the user "anonymous"; any other
                // user with an empty password is asked for one before connecting.
                if (TextUtils.isEmpty(account.password) && !account.username.equals("anonymous")) {
                    showDialogPassword();
                } else {
                    asyncConnectToServer(account).execute();
                }
            }
        }
    }


    @Override
    public final void onResume() {
        super.onResume();
        // Sticky registration also delivers the most recent sticky event of each subscribed type.
        // Upload, back and new-account events reach this fragment only while it is resumed.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public final void onPause() {
        // Unregisters before super.onPause so that no event arrives once the fragment is pausing.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem pasteItem = menu.findItem(R.id.im_paste);
        if (pasteItem != null) {
            // This runs again each time invalidateOptionsMenu is called, which happens after cut,
            // paste and connect, so the paste item follows filesToCut.
            pasteItem.setVisible(filesToCut.size() > 0);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // The sort id is read once. Each sort item below writes a new id and refreshes only when
        // it differs from this value, so choosing the current order does nothing.
        final int sortId = PreferenceHelper.getSortId(mActivity);

        final int itemId = item.getItemId();
        if (itemId == R.id.im_create_remote_folder) {
            showDialogEditText(null, EditTextDialog.Actions.NewRemoteFolder);
        } else if (itemId == R.id.im_paste) {
            // Each cut file gets its own rename task, from its old full path to currentFolder plus
            // its name. Each successful rename also refreshes the list, on top of the refresh
            // queued below.
            for (ServerFile file : filesToCut) {
                asyncRenameFile(file.getPathname(), StringHelper.join(currentFolder, file.getName())).execute();
            }
            // The list is cleared right after the tasks are queued, before their results are
            // known, so a failed move is not kept for another paste.
            filesToCut.clear();
            mActivity.invalidateOptionsMenu();
            asyncUpdateList().execute();
        } else if (itemId == R.id.im_create_remote_file) {
            showDialogEditText(null, EditTextDialog.Actions.NewRemoteFile);
        } else if (itemId == R.id.im_disconnect) {
            // Passing false runs the full UI reset in closeTheClient, not just the disconnect.
            closeTheClient(false);
        } else if (itemId == R.id.im_sortby_name) {
            if (sortId != 0) {
                PreferenceHelper.setSortId(mActivity, 0);
                asyncUpdateList().execute();
            }
        } else if (itemId == R.id.im_sortby_modification_date) {
            if (sortId != 1) {
                PreferenceHelper.setSortId(mActivity, 1);
                asyncUpdateList().execute();
            }
        } else if (itemId == R.id.im_sortby_size) {
            if (sortId != 2) {
                PreferenceHelper.setSortId(mActivity, 2);
                asyncUpdateList().execute();
            }
        } else if (itemId == R.id.im_sortby_type) {
            if (sortId != 3) {
                PreferenceHelper.setSortId(mActivity, 3);
                asyncUpdateList().execute();
            }
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    @Override
    public final void onItemClick(AdapterView<?> av, final View v, int pos, long id) {
        // The row is identified by its label text, not by pos, because folders and files are
        // reordered in asyncUpdateList and the label is the key into savedList.
        final String name = ((TextView) v.findViewById(R.id.label)).getText().toString();
        // A ".." click below the root asks the next refresh to restore the saved scroll position;
        // every other click clears the request.
        dontSaveList = name.equals("..") && !currentFolder.equals("/");

        // In selection mode, ".." and the home row cannot be checked. Invalidating the action mode
        // rebuilds its title and menu for the new count.
        if (inSelectionMode && mActionMode != null) {
            if (!name.equals("..") && !name.equals(getString(R.string.home))) {
                mAdapter.checkPosition(name);
                mActionMode.invalidate();
            }
        } else {
            // A normal click while a selection is showing ends that selection first.
            if (mActionMode != null) {
                mActionMode.finish();
            }

            if (name.equals("..")) {
                asyncUpDirectory().execute();
            } else if (name.equals(getString(R.string.home))) {
                // The home row does nothing when the account has no root folder set.
                final AccountCredentials account = getAccount();
                if (!TextUtils.isEmpty(account.root)) {
                    asyncChangeDirectory(account.root).execute();
                }
            } else {
                // This lookup assumes the clicked name came from the latest listing; a name
                // missing from savedList gives null and fails on the next line.
                final ServerFile selectedFile = savedList.get(name);
                final String fileName = selectedFile.getName();

                // Links are handled like folders and opened with a cd.
                final boolean canOpen = selectedFile.isFolder() || selectedFile.isLink();
                final String ext = FileHelper.getExtension(fileName);

                // The checks run in a fixed order: folder or link changes directory, text-openable
                // names open as "code", media names open as "media", and anything else asks
                // whether to open or download.
                if (canOpen) {
                    asyncChangeDirectory(fileName).execute();
                } else if (FileHelper.canOpenAsText(fileName)) {
                    asyncOpenFile(fileName, "code").execute();
                } else if (FileHelper.canOpenAsMedia(fileName)) {
                    asyncOpenFile(fileName, "media").execute();
                } else {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(getString(R.string.what_to_do))
                            .setItems(new CharSequence[]{getString(R.string.open), getString(R.string.download)}, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // "Open" adds this extension to the user text types.
                                            // For example, a list of "txt" and "md" plus "log" is
                                            // stored as "txt,md,log" and read back, so later
                                            // clicks on .log files open directly as text.
                                            final StringBuilder sb = new StringBuilder();
                                            for (int count = 0; count < MimeTypes.USER_MIME_TEXT.length; count++) {
                                                sb.append(MimeTypes.USER_MIME_TEXT[count]).append(",");
                                            }
                                            sb.append(ext);
                                            PreferenceHelper.setUserMimeText(mActivity, sb.toString());
                                            MimeTypes.USER_MIME_TEXT = PreferenceHelper.getUserMimeText(mActivity).split(",");
                                            // The "unknow" type makes asyncOpenFile use the MIME
                                            // type taken from the extension instead of forcing
                                            // text/plain.
                                            asyncOpenFile(fileName, "unknow").execute();
                                            break;
                                        case 1:
                                            // "Download" wraps the single file in a list so the
                                            // same dialog used for multi-selection can be reused.
                                            final LinkedList<ServerFile> fileList = new LinkedList<ServerFile>();
                                            fileList.add(selectedFile);

                                            showDialogDownload(fileList);
                                            break;
                                    }
                                }
                            })
                            .create().
                            show();
                }
            }
        }
    }


    @Override
    public final boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
        // Returning true consumes the long click so the click handler does not also run. ".." and
        // the home row return false and start no selection.
        final String name = ((TextView) v.findViewById(R.id.label)).getText().toString();
        boolean ret = false;
        if (!name.equals("..") && !name.equals(getString(R.string.home))) {
            mAdapter.checkPosition(name);

            // The first long click starts the contextual bar; later ones only invalidate it so the
            // title and menu reflect the new count.
            if (mActionMode == null) {
                mActionMode = mActivity.startActionMode(getActionMode());
            } else {
                mActionMode.invalidate();
            }
            inSelectionMode = true;
            ret = true;
        }
        return ret;
    }


    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        final Spinner spinner = (Spinner) parent;
        if (spinner.getId() == mBreadcrumb.getId()) {
            final StringBuilder selectedFolder = new StringBuilder();
            // For currentFolder "/a/b/c" the split is ["", "a", "b", "c"]. Choosing breadcrumb
            // position 2 appends "/" and a segment for i=0..2, giving "//a/b". For "/" the split
            // is empty, so nothing is built.
            final String[] folders = currentFolder.split("/");
            if (folders.length > 0) {
                for (int i = 0; i <= pos; i++) {
                    selectedFolder.append("/").append(folders[i]);
                }
            }

            // Slashes are stripped before comparing, so "//a/b" ("ab") differs from "/a/b/c"
            // ("abc") and triggers a cd. Choosing the last entry matches currentFolder, which is
            // why the setSelection made after each refresh does not cause another one.
            if (!TextUtils.isEmpty(selectedFolder) && !selectedFolder.toString().replace("/", "").equals(currentFolder.replace("/", ""))) {
                asyncChangeDirectory(selectedFolder.toString()).execute();
            }
        } else if (spinner.getId() == R.id.sort_remote) {
            // The sort spinner's position is the sort id itself, and dontSaveList asks the refresh
            // to restore the scroll position.
            final int sortId = PreferenceHelper.getSortId(mActivity);
            if (sortId != pos) {
                PreferenceHelper.setSortId(mActivity, pos);
                dontSaveList = true;
                asyncUpdateList().execute();
            }
        }


    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onFinishEditDialog(String inputText, EditTextDialog.Actions action, String hint) {
        // Rename and Move share one path: the dialog hint holds the old name or old full path, set
        // in showDialogEditText, and the typed text becomes the new one.
        switch (action) {
            case NewRemoteFolder:
                asyncMakeDirectory(inputText).execute();
                break;
            case NewRemoteFile:
                asyncMakeFile(inputText).execute();
                break;
            case Rename:
            case Move:
                asyncRenameFile(hint, inputText).execute();
                break;
        }
    }


    @Override
    public void onFileSelected(SelectFileDialog.Actions actions, String path, LinkedList<ServerFile> filesToDownload) {
        // The chosen folder is saved so that the "other folder" choice in showDialogDownload opens
        // there next time.
        asyncDownloadFiles(path, filesToDownload).execute();
        PreferenceHelper.setDownloadFolder(mActivity, path);
    }

    @Override
    public void onRefreshStarted(View view) {
        // This outer task exists only to time the indicator. The refresh is submitted from
        // onPreExecute before this task, so with AsyncTask's default serial executor this empty
        // background step runs after the listing is fetched, and onPostExecute then clears the
        // pull-to-refresh indicator.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                asyncUpdateList().execute();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                super.onPostExecute(nothing);
                mPullToRefreshAttacher.setRefreshComplete();
            }
        }.execute();
    }

    public EnumProtocol getProtocol() {
        // Reads the protocol set by newInstance; a missing argument gives null and fails where
        // callers switch on it.
        return (EnumProtocol) getArguments().getSerializable("protocol");
    }

    public AccountCredentials getAccount() {
        // The password and passphrase dialogs set the new value on the object returned here before
        // passing it to asyncConnectToServer.
        return (AccountCredentials) getArguments().getParcelable("account");
    }

    public final Comparator<ServerFile> getFileNameComparator() {
        // Compares lowercased names through AlphanumComparator's getTheString hook, so letter case
        // does not affect the order.
        return new AlphanumComparator() {
            @Override
            public String getTheString(Object object) {
                return ((ServerFile) object).getName().toLowerCase();
            }
        };
    }

    public final Comparator<ServerFile> getModificationDateComparator() {
        return new Comparator<ServerFile>() {

            @Override
            public int compare(ServerFile file1, ServerFile file2) {
                // Only the sign of the long difference is returned, because casting it to int
                // could lose it; a difference of 4,294,967,296 would become 0.
                final long diff = file1.getTime() - file2.getTime();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        };
    }

    public final Comparator<ServerFile> getSizeComparator() {
        return new Comparator<ServerFile>() {

            @Override
            public int compare(ServerFile file1, ServerFile file2) {
                // Uses the same sign-only reduction as the date comparator so large size
                // differences keep their order.
                final long diff = file1.getSize() - file2.getSize();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        };
    }

    public final Comparator<ServerFile> getTypeComparator() {
        return new AlphanumComparator() {
            @Override
            public String getTheString(Object file) {
                // Orders files by lowercased extension; files with the same extension keep their
                // name order from the listing, because Collections.sort is stable.
                return ((ServerFile) file).getExtension().toLowerCase();
            }
        };
    }

    /**
     * Used only on folder rows after they are built, so folders are always ordered by name
     * whatever the chosen sort id.
     */
    public final Comparator<AdapterDetailedList.FileDetail> getFolderDetailComparator() {
        return new AlphanumComparator() {
            @Override
            public String getTheString(Object object) {
                return ((AdapterDetailedList.FileDetail) object).getName().toLowerCase();
            }
        };
    }

    public final void onEvent(UploadLocalFilesEvent ev) {
        // Uploads go into the server's working directory, which is the folder currently shown.
        asyncUploadFiles(ev.getFileToUpload()).execute();
    }

    public final void onEvent(BackButtonPressedEvent ev) {
        // The back button moves one level up; at "/" asyncUpDirectory fails and disconnects.
        asyncUpDirectory().execute();
    }

    public final void onEvent(NewAccountSelectedEvent ev) {
        // Only the connection is dropped here; the UI reset is left to the newly selected account.
        closeTheClient(true);
    }

    private final void showProgress() {
        // Nulling mAdapter as well as detaching it makes the list show its empty view while the
        // task runs, and marks the fragment as having no listing.
        mAdapter = null;
        mListView.setAdapter(null);
    }

    private final void showProgress(String message) {
        // This variant keeps mAdapter and only shows a message, so onActivityCreated will not
        // reconnect if the activity is recreated during login.
        CroutonHelper.showText(mActivity, message);
        mListView.setAdapter(null);
    }

    public final void closeTheClient(final boolean becauseNewAccountSelected) {
        // The disconnect runs on its own thread because Android forbids network calls on the main
        // thread. Any failure, including a client that was never created, is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.disconnect();
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                }
            }
        }).start();
        // A user disconnect or a failed operation clears the subtitle and protocol, opens the
        // navigation drawer and resets the detail pane. On tablets this replaces the detail
        // fragment; on phones the view pager is told to reset.
        if (!becauseNewAccountSelected) {
            mActivity.getActionBar().setSubtitle(null);

            MyApp.getApp(mActivity).resetCurrentProtocol();

            EventBus.getDefault().post(new OpenNavigationDrawerEvent());

            if (MyApp.getApp(mActivity).getIsTablet()) {
                try {
                    // commitAllowingStateLoss lets this run from async callbacks that may arrive
                    // after the activity has saved its state; an IllegalStateException is still
                    // only logged.
                    mActivity.getFragmentManager().beginTransaction().replace(R.id.fragment_detail, new EmptyRemoteFragment()).commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    Log.e("A0A", e.getMessage(), e);
                }
            } else {
                EventBus.getDefault().post(new ResetViewPagerEvent());
            }
        }
    }

    public final void showDialogDelete(final LinkedList<ServerFile> fileList, String[] stockArr) {
        // The dialog lists the names to be deleted; only the positive button starts the delete,
        // and "no" simply closes.
        new AlertDialog.Builder(mActivity)
                .setItems(stockArr, null)
                .setTitle(R.string.sicuro)
                .setPositiveButton(mActivity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        asyncDeleteFiles(fileList).execute();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }

    public final void showDialogDownload(final LinkedList<ServerFile> selectedFiles) {
        // Choice 0 downloads into the folder currently shown in the local pane. Choice 1 opens a
        // folder picker starting at the last download folder, and the picker's answer comes back
        // through onFileSelected because this fragment is its target.
        final CharSequence[] listaLuogiDoveScaricare = {mActivity.getString(R.string.cartella_locale_corrente), mActivity.getString(R.string.un_altra_cartella)};
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.dove_scaricare)
                .setItems(listaLuogiDoveScaricare, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                final String where = FragmentLocalFilesList.currentFolder;
                                asyncDownloadFiles(where, selectedFiles).execute();
                                break;
                            case 1:
                                final String downloadPath = PreferenceHelper.getDownloadFolder(mActivity);
                                SelectFileDialog dialogFrag = SelectFileDialog.newInstance(SelectFileDialog.Actions.SelectFolder, downloadPath, selectedFiles);
                                dialogFrag.setTargetFragment(FragmenAccount.this, 0);
                                dialogFrag.show(getFragmentManager().beginTransaction(), "mProgressDialog");
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create()
                .show();
    }

    public final void showDialogEditText(String fileName, EditTextDialog.Actions action) {
        // The hint carries the old value for the later rename: a bare name for Rename,
        // currentFolder joined with the name for Move, and empty for new folders and files.
        String editText_hint = "";

        if (action == EditTextDialog.Actions.Rename) {
            editText_hint = fileName;
        } else if (action == EditTextDialog.Actions.Move) {
            editText_hint = StringHelper.join(currentFolder, fileName);
        }

        final EditTextDialog dialogFrag = EditTextDialog.newInstance(action, editText_hint);
        dialogFrag.setTargetFragment(this, 0);
        dialogFrag.show(getFragmentManager().beginTransaction(), "mProgressDialog");
    }

    /**
     * Shows name, containing folder, date and, only for files, size, as plain list items with an
     * OK button.
     */
    public final void showDialogFileInfo(ServerFile file) {

        final AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setPositiveButton(mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final List<String> itemStringList = new LinkedList<String>();
        itemStringList.add(file.getName());
        itemStringList.add(currentFolder);
        final SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");
        // SimpleDateFormat.format(Object) accepts a Number and treats it as epoch milliseconds.
        final String date = formatter.format(file.getTime());
        itemStringList.add(date);
        if (file.isFile()) {
            final long fileSize = file.getSize();
            // byteCountToDisplaySize rounds down to a whole unit; for example, 1,536 bytes shows
            // as "1 KB".
            itemStringList.add(FileUtils.byteCountToDisplaySize(fileSize));
        }

        dialog.setItems(itemStringList.toArray(new String[itemStringList.size()]), null);
        dialog.create().show();
    }

    public final void showDialogPassword() {
        // The input is a password-type EditText padded by 10dp converted to pixels. The dialog
        // cannot be cancelled, so connecting waits for an answer.
        final EditText et = new EditText(mActivity);
        final int dp = (int) PixelDipConverter.convertDpToPixel(10f, mActivity);
        et.setPadding(dp, dp, dp, dp);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.password))
                .setCancelable(false)
                .setView(et)
                .setPositiveButton(mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final AccountCredentials account = getAccount();
                        // The typed password is stored on the account object and the connect task
                        // runs with it; an empty entry is passed on unchanged.
                        account.setPassword(et.getText().toString());
                        asyncConnectToServer(account).execute();
                    }
                })
                .create()
                .show();
    }

    public final void showDialogPassphrase() {
        final EditText et = new EditText(mActivity);
        final int dp = (int) PixelDipConverter.convertDpToPixel(10f, mActivity);
        et.setPadding(dp, dp, dp, dp);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.passphrase))
                .setCancelable(false)
                .setView(et)
                .setPositiveButton(mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final AccountCredentials account = getAccount();
                        // Same as the password dialog, but the typed text is stored as the key
                        // passphrase.
                        account.setPassphrase(et.getText().toString());
                        asyncConnectToServer(account).execute();
                    }
                })
                .create()
                .show();
    }

    public final LinkedList<ServerFile> getSelectedFiles() {
        final LinkedList<ServerFile> filesList = new LinkedList<ServerFile>();
        // Maps each checked label back to its ServerFile through savedList, keeping the order the
        // adapter reports.
        for (String name : mAdapter.getCurrentCheckedPosition()) {
            filesList.add(savedList.get(name));
        }
        return filesList;
    }

    public final AsyncTask<Void, Void, Boolean> asyncConnectToServer(final AccountCredentials account) {
        return new AsyncTask<Void, Void, Boolean>() {

            Exception error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows a login message but keeps mAdapter, unlike the plain showProgress().
                showProgress(getString(R.string.log_in));
            }

            @Override
            protected Boolean doInBackground(Void... nothing) {
                try {
                    if (account == null)
                        throw new IllegalArgumentException("myaccount == null");

                    // Passive mode is used unless connectionType equals the R.string.attiva text
                    // or the literal "ACT"; an empty or unknown type therefore means passive.
                    final boolean isPassive = !(TextUtils.equals(account.connectionType, getString(R.string.attiva))) && !(TextUtils.equals(account.connectionType, "ACT"));

                    // Only FTP and SFTP create a client; for any other protocol, client keeps its
                    // previous value and the next call fails if it is null.
                    switch (getProtocol()) {
                        case FTP:
                            client = ServerClient.connectFTP(account.protocolType, account.host, account.port, account.username, account.password, isPassive);
                            break;
                        case SFTP:
                            client = ServerClient.connectSFTP(account.host, account.port, account.username, account.password, account.privateKey, account.passphrase);
                            break;
                    }

                    client.setConnectionTimeout(CONN_TIMEOUT);

                    // When the account has a root folder, the session starts there; a failing cd
                    // makes the whole connect fail.
                    if (!TextUtils.isEmpty(account.root)) {
                        client.cd(account.root);
                    }

                    return true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    return false;
                }
            }

            @Override
            protected final void onPostExecute(Boolean isAllRight) {
                super.onPostExecute(isAllRight);
                // On success, the protocol is recorded for the app, the menu is rebuilt and the
                // first listing starts. On failure, the error is shown and closeTheClient(false)
                // resets the UI.
                if (isAllRight) {

                    MyApp.getApp(mActivity).setCurrentProtocol(getProtocol());
                    mActivity.invalidateOptionsMenu();
                    asyncUpdateList().execute();


                } else {
                    CroutonHelper.showText(mActivity, error);
                    closeTheClient(false);
                }
                // This event is posted after both success and failure, carrying the account's
                // local folder.
                EventBus.getDefault().post(new ClientConnectedEvent(getAccount().localFolder));
            }
        };
    }

    public final AsyncTask<Void, Void, Boolean> asyncChangeDirectory(final String newFolder) {
        return new AsyncTask<Void, Void, Boolean>() {

            Exception error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The list stays empty after a failed cd, because only success triggers a new
                // listing.
                showProgress();
            }

            @Override
            protected Boolean doInBackground(Void... nothing) {
                try {
                    // newFolder may be a bare name relative to the working directory or a full
                    // path such as the account root or a breadcrumb path.
                    client.cd(newFolder);
                    return true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean allWorked) {
                if (allWorked) {
                    asyncUpdateList().execute();
                } else {
                    CroutonHelper.showText(mActivity, error);
                }
                super.onPostExecute(allWorked);
            }
        };
    }

    public final AsyncTask<Void, String, Boolean> asyncDeleteFiles(final LinkedList<ServerFile> selectedFiles) {
        return new AsyncTask<Void, String, Boolean>() {

            Exception error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Boolean doInBackground(Void... parametri) {
                // The starting directory is saved because folder deletion moves the working
                // directory. After an error, the task tries to return there and ignores any
                // failure of that cd.
                String directoryMomentanea = null;
                try {
                    directoryMomentanea = client.pwd();
                    for (ServerFile file : selectedFiles) {
                        if (file.isFile()) {
                            // Files are deleted by bare name, relative to the working directory,
                            // which taskDeleteFolder leaves where it found it.
                            client.deleteFile(file.getName());
                        } else if (file.isFolder()) {
                            taskDeleteFolder(StringHelper.join(client.pwd(), file.getName()));
                        }
                    }
                    return true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    try {
                        client.cd(directoryMomentanea);
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isAllRight) {
                if (isAllRight) {
                    asyncUpdateList().execute();
                } else {
                    CroutonHelper.showText(mActivity, error);
                }
                super.onPostExecute(isAllRight);
            }

            // Deletes a folder from the bottom up. It cds into path, deletes files by name,
            // recurses into subfolders with joined paths and skips "." and "..", then cdups and
            // removes path. For /a containing /a/b/f: cd /a, cd /a/b, delete f, cdup, delete /a/b,
            // cdup, delete /a.
            public void taskDeleteFolder(String path) throws Exception {
                client.cd(path);
                final LinkedList<ServerFile> files = client.list();
                for (ServerFile file : files) {
                    if (!".".equals(file.getName()) && !"..".equals(file.getName())) {
                        if (file.isFolder()) {
                            taskDeleteFolder(StringHelper.join(path, file.getName()));
                        } else {
                            client.deleteFile(file.getName());
                        }
                    }
                }

                client.cdup();
                client.deleteFolder(path);
            }
        };
    }

    public final AsyncTask<Void, Integer, Boolean> asyncDownloadFiles(final String localPath, final LinkedList<ServerFile> selectedFiles) {
        return new AsyncTask<Void, Integer, Boolean>() {
            // The skip preference is read once when the task is created, so changing it during a
            // transfer has no effect.
            private final boolean skipTransfers = PreferenceHelper.getSkipTransfer(mActivity);
            private final MyProgressDialog mProgressDialog = new MyProgressDialog(mActivity);
            private String dialogMessage = "";

            Exception error;
            private String fileName;
            private String filePath;
            private long bytesTransfered;
            private long bytesToTranfer;
            private boolean stopTranfer;

            @Override
            protected void onPreExecute() {
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage(dialogMessage);
                // Cancel stops the monitor and aborts on a separate thread to keep network work
                // off the main thread, and sets stopTranfer so the loops stop before the next
                // entry.
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    client.getMonitor().stopTransfer();
                                    client.abort();
                                } catch (Exception e) {
                                    Log.e("A0A", e.getMessage(), e);
                                }
                            }
                        }).start();
                        stopTranfer = true;
                    }
                });
                // The dialog is shown only if the activity is not finishing, so that showing it on
                // a window that is going away is avoided.
                if (!mActivity.isFinishing()) {
                    mProgressDialog.show();
                }
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... param) {
                try {
                    // The remote directory is saved so that the task can return to it by absolute
                    // path after each selected folder.
                    final String remotePath = client.pwd();


                    for (ServerFile oneOfSelectedFile : selectedFiles) {
                        // checkedFileName rejects null, ".", ".." and names containing a separator
                        // by throwing IOException, which fails the whole task. This keeps each
                        // local file directly inside localPath. The check runs before the stop
                        // test.
                        final File tolocal = new File(localPath, checkedFileName(oneOfSelectedFile.getName()));

                        if (stopTranfer) break;

                        if (oneOfSelectedFile.isFolder()) {
                            client.cd(oneOfSelectedFile.getName());
                            downloadDirectory(tolocal);
                            client.cd(remotePath);
                        } else if (oneOfSelectedFile.isFile()) {
                            // With skipping off, every file is downloaded. With it on, a file is
                            // fetched only if the local copy is missing or older; for example,
                            // local 1000 against remote 2000 downloads, while local 3000 skips.
                            if (!skipTransfers || (!tolocal.exists() || tolocal.lastModified() < oneOfSelectedFile.getTime())) {
                                // A new monitor per file makes init reset the dialog's maximum and
                                // message for that file.
                                client.setMonitor(new DataTranferListener(oneOfSelectedFile));
                                client.downloadFile(oneOfSelectedFile.getName(), tolocal.getAbsolutePath());
                            }
                        }
                    }

                    for (ServerFile oneOfTheSelectedFiles : selectedFiles) {
                        // Scans only the top-level selected paths, whether or not they were
                        // actually transferred.
                        MediaScannerConnection.scanFile(mActivity, new String[]{StringHelper.join(localPath, oneOfTheSelectedFiles.getName())}, null, null);
                    }
                    return true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... totalProgress) {
                // A changed maximum marks a new file announced by init, which resets the counter
                // and message. Each published value is then added as an increment; for example,
                // chunks of 4,096 and 4,096 give 8,192 bytes, shown after bytesToKilo.
                if (mProgressDialog.getMax() != SizeHelper.bytesToKilo(bytesToTranfer)) {
                    mProgressDialog.setMax(SizeHelper.bytesToKilo(bytesToTranfer));
                    bytesTransfered = 0;
                    mProgressDialog.setMessage(dialogMessage);
                }
                bytesTransfered = bytesTransfered + totalProgress[0];
                mProgressDialog.setProgress(SizeHelper.bytesToKilo(bytesTransfered));
                // Mirrors the dialog's progress and maximum into the download notification, which
                // the post step cancels.
                NotificationHelper.updateDownload(mActivity, dialogMessage, mProgressDialog.getProgress(), mProgressDialog.getMax());
                super.onProgressUpdate(totalProgress);
            }

            // Connects the client's transfer callbacks to this task: init records the file name
            // and size and publishes 0, and bytesTransferred publishes each chunk. publishProgress
            // moves both onto the main thread. The other two hooks throw if they are ever called.
            final class DataTranferListener extends ProgressMonitor {
                protected DataTranferListener(ServerFile serverFile) {
                    super(serverFile);
                }

                public void init(String name, long fileSize) {
                    dialogMessage = name;
                    bytesToTranfer = fileSize;
                    publishProgress(0);
                }

                public void bytesTransferred(int totalProgress) {
                    publishProgress(totalProgress);
                }

                protected void initNewFile() {
                    throw new AbstractMethodError();
                }

                protected void updateProgress() {
                    throw new AbstractMethodError();
                }
            }

            // Creates the local folder and downloads the files of the current remote directory.
            // Local subfolders are made first, and doDownload then descends into them. Remote
            // files are fetched by the checked name, which equals the server name because
            // checkedFileName returns it unchanged.
            private int downloadDirectory(File dir) throws Exception {
                dir.mkdirs();
                final LinkedList<ServerFile> serverList = client.list();
                for (ServerFile serverFile : serverList) {
                    if (stopTranfer) break;
                    if (serverFile.isFolder()) {
                        new File(dir, checkedFileName(serverFile.getName())).mkdirs();
                    } else if (serverFile.isFile()) {
                        final File localFile = new File(dir, checkedFileName(serverFile.getName()));
                        // Uses the same skip rule as top-level files: only missing or older local
                        // copies are fetched when skipping is on.
                        if (!skipTransfers || (!localFile.exists() || localFile.lastModified() < serverFile.getTime())) {
                            client.setMonitor(new DataTranferListener(serverFile));
                            client.downloadFile(localFile.getName(), localFile.getAbsolutePath());
                        }
                    }
                }
                // The return value is always 0; an empty remote folder simply skips the recursion.
                return serverList.size() > 0 ? doDownload(dir.getAbsolutePath(), serverList) : 0;
            }

            private int doDownload(String dir, LinkedList<ServerFile> serverList) throws Exception {
                for (ServerFile serverFile : serverList) {
                    if (serverFile.isFolder()) {
                        // The cd into a folder and the cdup after it keep the working directory
                        // unchanged around each level, so sibling folders resolve correctly.
                        final File localDir = new File(dir, checkedFileName(serverFile.getName()));
                        client.cd(serverFile.getName());
                        downloadDirectory(localDir);
                        client.cdup();
                    }
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Boolean allWorked) {
                // Notifications are cancelled and the monitor removed before the result is shown,
                // so no progress from this task shows up afterwards.
                NotificationHelper.cancellAll(mActivity);
                client.removeMonitor();
                mProgressDialog.dismiss();
                if (allWorked) {
                    CroutonHelper.showText(mActivity, getString(R.string.download_completato));
                    // Changing to currentFolder by absolute path restores the working directory
                    // even if the download loop left it elsewhere, then lists it.
                    asyncChangeDirectory(currentFolder).execute();
                    // Only a single-file download posts FileDownloadedEvent. It is also registered
                    // with the system DownloadManager when saved directly in
                    // FileHelper.DOWNLOAD_FOLDER, so it appears there with a notification and can
                    // be media-scanned.
                    if (selectedFiles.size() == 1) {
                        fileName = selectedFiles.getFirst().getName();
                        filePath = StringHelper.join(localPath, fileName);
                        EventBus.getDefault().post(new FileDownloadedEvent(filePath));
                        if (FileHelper.getParentFolder(filePath).equals(FileHelper.DOWNLOAD_FOLDER)) {
                            final DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.addCompletedDownload(fileName, filePath, true, FileHelper.getMimeType(fileName), filePath, new File(filePath).length(), true);
                        }
                    }
                } else {
                    CroutonHelper.showText(mActivity, error);
                }
                super.onPostExecute(allWorked);
            }
        };
    }

    public final AsyncTask<Void, Integer, Boolean> asyncUploadFiles(final LinkedList<File> selectedFiles) {
        return new AsyncTask<Void, Integer, Boolean>() {
            // Read once when the task is created, like in the download task.
            final boolean skipTransfers = PreferenceHelper.getSkipTransfer(mActivity);
            final MyProgressDialog mProgressDialog = new MyProgressDialog(mActivity);
            String dialogMessage = "";

            Exception error;
            long bytesTransfered;
            long bytesToTranfer;
            boolean stopTranfer;

            @Override
            protected void onPreExecute() {
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage(dialogMessage);
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the stop thread starts, so the upload loops see
                        // it at their next check.
                        stopTranfer = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    client.getMonitor().stopTransfer();
                                    client.abort();
                                } catch (Exception e) {
                                    Log.e("A0A", e.getMessage(), e);
                                }
                            }
                        }).start();
                    }
                });
                if (!mActivity.isFinishing()) {
                    mProgressDialog.show();
                }
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    for (File f : selectedFiles) {
                        if (stopTranfer) break;
                        String subFileName = f.getName();
                        if (f.isDirectory()) {
                            // A local folder is uploaded under its own name, relative to the
                            // working directory.
                            uploadFTPfolder(subFileName, f.getAbsolutePath());
                        } else if (f.isFile()) {
                            boolean shouldUpload;
                            try {
                                // With skipping off, every file is uploaded. With it on, the
                                // remote time of currentFolder plus the name is compared with the
                                // local one, and only an older remote file is replaced. Any
                                // exception from the query or the conversion counts as "upload",
                                // as for a missing remote file.
                                if (!skipTransfers || Long.valueOf(client.time(StringHelper.join(currentFolder, subFileName))) < f.lastModified()) {
                                    shouldUpload = true;
                                } else {
                                    shouldUpload = false;
                                }
                            } catch (Exception e) {
                                shouldUpload = true;
                            }

                            if (shouldUpload) {
                                client.setMonitor(new DataTranferListener(f));
                                // Files go to the working directory by name, which matches
                                // currentFolder while no other task changes it.
                                client.uploadFile(f.getName(), f.getAbsolutePath());
                            }
                        }
                    }
                    return true;
                } catch (Exception e1) {
                    while (true) {
                        Log.e("A0A", e1.getMessage(), e1);
                        error = e1;
                        return false;
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... totalProgress) {
                if (mProgressDialog.getMax() != SizeHelper.bytesToKilo(bytesToTranfer)) {
                    mProgressDialog.setMax(SizeHelper.bytesToKilo(bytesToTranfer));
                    bytesTransfered = 0;
                    mProgressDialog.setMessage(dialogMessage);
                }
                bytesTransfered = bytesTransfered + totalProgress[0];
                mProgressDialog.setProgress(SizeHelper.bytesToKilo(bytesTransfered));
                // Mirrors the dialog's progress and maximum into the upload notification, which
                // the post step cancels.
                NotificationHelper.updateUpload(mActivity, dialogMessage, mProgressDialog.getProgress(), mProgressDialog.getMax());
                super.onProgressUpdate(totalProgress);
            }

            // A failure of mkdir is ignored so that an existing remote folder is reused.
            // Subfolders recurse with joined relative server and local paths, and the stop flag is
            // checked before each entry.
            private void uploadFTPfolder(String serverPath, String localPath) throws Exception {
                try {
                    client.mkdir(serverPath);
                } catch (Exception ignored) {
                }

                File[] fileList = new File(localPath).listFiles();
                for (File f : fileList) {
                    if (stopTranfer) break;

                    String subFileName = f.getName();
                    if (f.isDirectory()) {
                        uploadFTPfolder(StringHelper.join(serverPath, subFileName), StringHelper.join(localPath, subFileName));
                    } else if (f.isFile()) {
                        boolean shouldUpload = true;
                        try {
                            // The remote time is looked up at currentFolder/serverPath/name, the
                            // same place the relative upload path resolves to. It is skipped only
                            // when the remote copy is at least as new; errors mean upload.
                            if (skipTransfers && Long.valueOf(client.time(StringHelper.join(currentFolder, serverPath, subFileName))) >= f.lastModified()) {
                                shouldUpload = false;
                            }
                        } catch (Exception ignored) {
                        }
                        if (shouldUpload) {
                            client.setMonitor(new DataTranferListener(f));
                            client.uploadFile(StringHelper.join(serverPath, subFileName), f.getAbsolutePath());
                        }
                    }
                }
            }

            // Works like the download listener, but is built from a local File; only init and
            // bytesTransferred report progress.
            final class DataTranferListener extends ProgressMonitor {
                protected DataTranferListener(File localFile) {
                    super(localFile);
                }

                public void init(String name, long fileSize) {
                    dialogMessage = name;
                    bytesToTranfer = fileSize;
                    publishProgress(0);
                }

                public void bytesTransferred(int totalProgress) {
                    publishProgress(totalProgress);
                }

                protected void initNewFile() {
                    throw new AbstractMethodError();
                }

                protected void updateProgress() {
                    throw new AbstractMethodError();
                }
            }


            @Override
            protected void onPostExecute(Boolean allWorked) {
                NotificationHelper.cancellAll(mActivity);
                client.removeMonitor();
                // Dismissed only if showing, because onPreExecute skips show() when the activity
                // is finishing.
                if (mProgressDialog.isShowing()) mProgressDialog.dismiss();

                if (allWorked) {
                    CroutonHelper.showText(mActivity, getString(R.string.upload_completato));
                    asyncUpdateList().execute();
                } else {
                    CroutonHelper.showText(mActivity, error);
                }
                super.onPostExecute(allWorked);
            }
        };
    }

    public final AsyncTask<Void, Void, Boolean> asyncMakeDirectory(final String newFolderName) {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Boolean doInBackground(Void... nothing) {
                try {
                    // The folder is created by full path under currentFolder.
                    client.mkdir(StringHelper.join(currentFolder, newFolderName));
                    return true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isAllRight) {
                if (isAllRight) {
                    // On success the task cds into the new folder by its relative name, so the
                    // user lands inside it.
                    asyncChangeDirectory(newFolderName).execute();
                } else {
                    CroutonHelper.showText(mActivity, error);
                }
                super.onPostExecute(isAllRight);
            }
        };
    }

    public final AsyncTask<Void, Void, Boolean> asyncMakeFile(final String newFileName) {
        return new AsyncTask<Void, Void, Boolean>() {
            String localPath;

            Exception error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // An empty temporary file is uploaded to make an empty remote file, so no file of
                // the local pane is read or deleted. It is deleted only after success.
                final String remotePath = StringHelper.join(currentFolder, newFileName);
                try {
                    // File.createTempFile with a null suffix uses ".tmp", and each call makes a
                    // new unique name in the cache directory.
                    localPath = File.createTempFile("new", null, mActivity.getCacheDir()).getAbsolutePath();
                    client.uploadFile(remotePath, localPath);
                    return true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isAllRight) {
                if (isAllRight) {
                    // localPath is set only if createTempFile succeeded, which is always the case
                    // when isAllRight is true.
                    new File(localPath).delete();
                    asyncUpdateList().execute();
                } else {
                    CroutonHelper.showText(mActivity, error);
                }
                super.onPostExecute(isAllRight);
            }
        };
    }

    public final AsyncTask<Void, Void, Boolean> asyncOpenFile(final String fileName, final String type) {

        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;
            File file;
            final MyProgressDialog mProgressDialog = new MyProgressDialog(mActivity);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(getString(R.string.caricamento));
                if (!mActivity.isFinishing()) {
                    mProgressDialog.show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The copy goes into the app temp directory under the checked name, so a
                    // remote name with a separator, "." or ".." fails the task.
                    file = new File(MyApp.getApp(mActivity).getTempDir(), checkedFileName(fileName));
                    client.downloadFile(StringHelper.join(currentFolder, fileName), file.getAbsolutePath());
                    return true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    return false;
                }


            }

            @Override
            protected void onPostExecute(Boolean allWorked) {
                mProgressDialog.dismiss();
                final String filePath = file.getAbsolutePath();
                if (allWorked) {

                    // A file that did not arrive or cannot be read is reported here and the intent
                    // is not launched.
                    if (!file.exists() || !file.canRead()) {
                        CroutonHelper.showText(mActivity, getString(R.string.err_cant_open_the_file));
                        return;
                    } else {
                        // Before launching the viewer, the client and local path go to
                        // IntentHelper. The id passed to OpenFileHelper is length plus
                        // lastModified; for example, 120 bytes and 1,000,000 give 1,000,120.
                        IntentHelper.addClient(client);
                        IntentHelper.addFilePath(filePath);
                        OpenFileHelper.setId(file.length() + file.lastModified());

                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);

                        final MimeTypeMap mime = MimeTypeMap.getSingleton();
                        final String ext = FileHelper.getExtension(fileName);

                        String mimetype = mime.getMimeTypeFromExtension(ext);

                        // "code" forces text/plain; "media" and "unknow" keep the type taken from
                        // the extension, which may be null.
                        if (type.equals("code")) {
                            mimetype = "text/plain";
                        }

                        intent.setDataAndType(Uri.fromFile(file), mimetype);

                        // If no activity accepts the first type, the launch is retried as
                        // text/plain; a second failure is not caught.
                        try {
                            // Launched from the activity, so the result with OPEN_FILE_CODE goes
                            // to the activity's onActivityResult, not this fragment's.
                            mActivity.startActivityForResult(intent, OPEN_FILE_CODE);
                        } catch (Exception e) {
                            mimetype = "text/plain";
                            intent.setDataAndType(Uri.fromFile(file), mimetype);
                            mActivity.startActivityForResult(intent, OPEN_FILE_CODE);
                        }
                        // Posted after launching, so subscribers learn that a file was opened in
                        // another editor.
                        EventBus.getDefault().post(new AnotherEditorOpenedEvent());
                    }
                } else {
                    CroutonHelper.showText(mActivity, error);
                }
                super.onPostExecute(allWorked);
            }
        };
    }

    private static final int OPEN_FILE_CODE = OpenFileHelper.OPEN_FILE_CODE;

    /**
     * Returns the name unchanged or throws. "notes.txt" passes, while "a/b", ".", ".." and null
     * throw IOException, which each caller's try turns into a failed task.
     */
    private static String checkedFileName(String name) throws IOException {
        if (name == null || name.contains("/") || name.contains(File.separator) || name.equals(".") || name.equals("..")) {
            throw new IOException("Invalid file name: " + name);
        }
        return name;
    }

    public final AsyncTask<Void, Void, Boolean> asyncRenameFile(final String from, final String to) {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Boolean doInBackground(Void... nothing) {
                try {
                    // from and to are passed through unchanged: bare names for Rename, full paths
                    // for Move and for paste.
                    client.rename(from, to);
                    return true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    return false;
                }


            }

            @Override
            protected void onPostExecute(Boolean isAllRight) {
                if (isAllRight) {
                    asyncUpdateList().execute();
                } else {
                    CroutonHelper.showText(mActivity, error);
                }
                super.onPostExecute(isAllRight);
            }
        };
    }

    public final AsyncTask<Void, Void, Boolean> asyncUpdateList() {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;
            LinkedList<AdapterDetailedList.FileDetail> loadedList;
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");
            DecimalFormat df = new DecimalFormat("#.##");

            String folder;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // getString throws IllegalStateException when the fragment is not attached, so
                    // folder rows then get an empty label instead of crashing the task.
                    folder = getString(R.string.folder);
                } catch (IllegalStateException e) {
                    folder = "";
                }
                // Any selection refers to the old listing, so it is ended before new rows replace
                // it.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }

            @Override
            protected Boolean doInBackground(Void... nothing) {
                try {
                    loadedList = new LinkedList<AdapterDetailedList.FileDetail>();

                    final LinkedList<AdapterDetailedList.FileDetail> fileDetails = new LinkedList<AdapterDetailedList.FileDetail>();
                    final LinkedList<ServerFile> serverDirs = new LinkedList<ServerFile>();
                    final LinkedList<ServerFile> serverFiles = new LinkedList<ServerFile>();
                    final AbstractMap<String, ServerFile> tempList = new HashMap<String, ServerFile>();

                    // currentFolder is set here, on the background thread, before the listing, so
                    // that the post step, the breadcrumb and later path joins see the new
                    // directory.
                    currentFolder = client.pwd();

                    // An empty pwd counts as failure; the post step then shows this error and
                    // closes the client.
                    if (TextUtils.isEmpty(currentFolder)) {
                        error = new IOException("Can not print working directory");
                        return false;
                    }


                    final LinkedList<ServerFile> files = client.list();

                    // Ids 0 to 3 match the sort spinner and menu order; any other id leaves the
                    // server's order.
                    switch (PreferenceHelper.getSortId(mActivity)) {
                        case 0:
                            Collections.sort(files, getFileNameComparator());
                            break;
                        case 1:
                            Collections.sort(files, getModificationDateComparator());
                            break;
                        case 2:
                            Collections.sort(files, getSizeComparator());
                            break;
                        case 3:
                            Collections.sort(files, getTypeComparator());
                            break;
                        default:
                            break;
                    }

                    final String fileSizeUnitName;
                    final long fileSizeUnitValue;

                    final int fileSizeUnit = PreferenceHelper.getFileSizeUnit(mActivity);

                    // Preference values 1 to 4 fix the unit and any other value uses the automatic
                    // size. For 1,572,864 bytes: 3 gives "1.5 MB", 2 gives "1536 KB" and the
                    // default gives "1 MB". 1024*1024*1024 still fits in an int.
                    switch (fileSizeUnit) {
                        default:
                            fileSizeUnitName = "";
                            fileSizeUnitValue = 0;
                            break;
                        case 1:
                            fileSizeUnitName = "B";
                            fileSizeUnitValue = 1;
                            break;
                        case 2:
                            fileSizeUnitName = "KB";
                            fileSizeUnitValue = 1024;
                            break;
                        case 3:
                            fileSizeUnitName = "MB";
                            fileSizeUnitValue = 1024 * 1024;
                            break;
                        case 4:
                            fileSizeUnitName = "GB";
                            fileSizeUnitValue = 1024 * 1024 * 1024;
                            break;
                    }

                    String fileSize;

                    for (ServerFile file : files) {
                        // Folders and links become rows with the folder label and no date; files
                        // get a formatted size and date.
                        if (file.isFolder() || file.isLink()) {
                            loadedList.add(new AdapterDetailedList.FileDetail(file.getName(), folder, ""));
                            serverDirs.add(file);
                        } else {
                            if (fileSizeUnitValue > 0) {
                                fileSize = df.format(file.getSize() / (double) fileSizeUnitValue) + " " + fileSizeUnitName;
                            } else {
                                fileSize = FileUtils.byteCountToDisplaySize(file.getSize());
                            }

                            String date = format.format(file.getTime());

                            fileDetails.add(new AdapterDetailedList.FileDetail(file.getName(), fileSize, date));
                            serverFiles.add(file);
                        }
                        // Folders and files both go into the map by name. savedList is replaced
                        // only after the whole loop succeeds, so a failed listing leaves the
                        // previous map in place.
                        tempList.put(file.getName(), file);
                    }

                    savedList.clear();
                    savedList.putAll(tempList);

                    serverDirs.addAll(serverFiles);

                    // Folder rows are sorted by name and file rows are appended after them in the
                    // chosen order, so folders always come first.
                    Collections.sort(loadedList, getFolderDetailComparator());
                    loadedList.addAll(fileDetails);
                    return true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean allWorked) {
                // Clears the pending messages, such as the login notice, whatever the result.
                Crouton.cancelAllCroutons();

                if (allWorked) {
                    // The adapter is told whether the folder is "/", which affects how it renders
                    // the rows.
                    boolean isRoot = currentFolder.equals("/");
                    setBreadcrumbAdapter(currentFolder);
                    mAdapter = new AdapterDetailedList(mActivity, R.layout.item_two_line_details, loadedList, isDarkTheme, isRoot);
                    mListView.setAdapter(mAdapter);
                    // Scroll restoration applies only when a caller set dontSaveList and a saved
                    // position exists; the flag is then cleared for the next refresh.
                    if (savedPositions.size() > 0 && savedPositions.getLast() >= 0 && dontSaveList) {
                        mListView.setSelection(savedPositions.getLast());
                    }
                    dontSaveList = false;
                } else {

                    CroutonHelper.showText(mActivity, error);
                    // A failed listing ends the session, because the fragment cannot show a folder
                    // without one.
                    closeTheClient(false);
                }
                super.onPostExecute(allWorked);
            }

            // "/a/b" splits to ["", "a", "b"], and the empty first element becomes "/", giving
            // ["/", "a", "b"]. "/" splits to an empty array and becomes ["/"]. The last entry is
            // selected, which onItemSelected ignores because it matches currentFolder.
            private void setBreadcrumbAdapter(String path) {
                String[] folders = path.split("/");

                if ((folders == null) || (folders.length == 0)) {
                    folders = new String[]{"/"};
                } else {
                    folders[0] = "/";
                }

                breadcrumAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, folders);
                breadcrumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                if (mBreadcrumb != null) {
                    mBreadcrumb.setAdapter(breadcrumAdapter);
                    mBreadcrumb.setSelection(breadcrumAdapter.getCount() - 1);
                }
            }
        };
    }

    public final AsyncTask<Void, Void, Boolean> asyncUpDirectory() {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Boolean doInBackground(Void... nothing) {
                try {
                    // At "/" or before any listing, the task returns false with no error, so the
                    // post step closes the client; a back press at the root therefore disconnects.
                    if (currentFolder != null && !currentFolder.equals("/")) {
                        client.cdup();
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    error = e;
                    Log.e("A0A", e.getMessage(), e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean allWorked) {
                if (allWorked) {
                    // Going up asks the refresh to restore the saved scroll position.
                    dontSaveList = true;
                    asyncUpdateList().execute();
                } else {
                    CroutonHelper.showText(mActivity, error);
                    closeTheClient(false);
                }
                super.onPostExecute(allWorked);
            }
        };
    }

    public final ActionMode.Callback getActionMode() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }


            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // The menu is rebuilt on every invalidate from the current checked count. Zero
                // ends the action mode; one folder or one file picks its own menu; more than one
                // uses the multi-file menu. Links count as files here because only isFolder is
                // tested.
                menu.clear();

                final LinkedList<ServerFile> fileList = getSelectedFiles();

                final int size = fileList.size();

                boolean ret = false;

                if (size == 0) {
                    mActionMode.finish();
                } else {
                    actionMode.setTitle(String.format(getString(R.string.number_of_things_selected), size));
                    if (size == 1) {
                        final boolean isDir = fileList.getFirst().isFolder();
                        if (isDir) {
                            mActivity.getMenuInflater().inflate(R.menu.actionmode_folder, menu);
                        } else {
                            mActivity.getMenuInflater().inflate(R.menu.actionmode_file, menu);
                        }
                    } else if (size > 1) {
                        mActivity.getMenuInflater().inflate(R.menu.actionmode_files, menu);
                    }
                    ret = true;
                }
                return ret;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                boolean ret = false;
                final int itemId = item.getItemId();
                // Each action reads the selection before calling finish, because
                // onDestroyActionMode clears the adapter's checks.
                if (itemId == R.id.im_download) {
                    showDialogDownload(getSelectedFiles());
                    mActionMode.finish();
                    ret = true;
                } else if (itemId == R.id.im_delete) {
                    final LinkedList<String> fileNames = new LinkedList<String>();
                    final LinkedList<ServerFile> files = getSelectedFiles();
                    for (ServerFile file : files) {
                        fileNames.add(file.getName());
                    }
                    showDialogDelete(files, fileNames.toArray(new String[fileNames.size()]));
                    mActionMode.finish();
                    ret = true;
                } else if (itemId == R.id.im_rename) {
                    // Rename and info use the first selected file; their menus appear only when
                    // exactly one item is checked.
                    showDialogEditText(getSelectedFiles().getFirst().getName(), EditTextDialog.Actions.Rename);
                    mActionMode.finish();
                    ret = true;
                } else if (itemId == R.id.im_info) {
                    showDialogFileInfo(getSelectedFiles().getFirst());
                    mActionMode.finish();
                    ret = true;
                } else if (itemId == R.id.im_cut) {
                    final LinkedList<ServerFile> files = getSelectedFiles();
                    // Cut files are added to any earlier ones, so several cuts can be pasted
                    // together; the menu is invalidated to show paste.
                    for (ServerFile file : files) {
                        filesToCut.addLast(file);
                    }

                    mActionMode.finish();
                    mActivity.invalidateOptionsMenu();
                    ret = true;
                } else if (itemId == R.id.im_create_remote_folder) {
                    // The selected name is passed along, but showDialogEditText ignores it for
                    // NewRemoteFolder and uses an empty hint.
                    showDialogEditText(getSelectedFiles().getFirst().getName(), EditTextDialog.Actions.NewRemoteFolder);
                    mActionMode.finish();
                    ret = true;
                } else if (itemId == R.id.im_copy_url) {
                    // The copied text is the protocol scheme, user name, "@", host, ":", port and
                    // currentFolder. If reading a client field throws, the text built so far is
                    // copied instead.
                    final StringBuilder url = new StringBuilder();
                    String start = null;
                    switch (getProtocol()) {
                        case FTP:
                            start = "ftp://";
                            break;
                        case SFTP:
                            start = "sftp://";
                            break;
                    }

                    try {
                        url.append(start).append(client.getUsername()).append("@").append(client.getHost()).append(":").append(client.getPort()).append(currentFolder);
                    } catch (Exception e) {
                        Log.e("A0A", e.getMessage(), e);
                    }

                    final ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    final ClipData clip = ClipData.newPlainText("url", url);
                    clipboard.setPrimaryClip(clip);

                    mActionMode.finish();
                    ret = true;
                }
                return ret;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Resets the selection state whichever way the action mode ends, so the next click
                // navigates again.
                mActionMode = null;
                mAdapter.clearSelection();
                inSelectionMode = false;
            }
        };
    }

}
