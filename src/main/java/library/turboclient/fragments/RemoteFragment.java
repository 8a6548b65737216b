/*
 * Connects to an FTP or SFTP server using the account and protocol stored in the fragment
 * arguments, shows the current remote folder in a list with a breadcrumb spinner, and runs each
 * remote operation as an AsyncTask on the shared client field. Listing, changing folder, creating,
 * renaming and moving, deleting, downloading, uploading and opening files all go through that one
 * client. Most tasks finish by calling asyncUpdateList. That call reads pwd into currentFolder,
 * sorts the entries, refills savedList (name to ServerFile) and rebuilds the adapter. Click and
 * selection handlers later look files up in savedList by the row's label text. A connection is
 * started from onActivityCreated only while no adapter exists, and every other task assumes client
 * is already set. Upload requests, back presses and account switches arrive as EventBus events,
 * and only while the fragment is resumed.
 */
package library.turboclient.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
 * The listener interfaces route list taps, long presses, spinner choices, edit-dialog results,
 * folder-picker results and pull-to-refresh gestures into this fragment, and each one leads to one
 * of the async tasks below.
 */
public class RemoteFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, EditTextDialog.EditDialogListener, SelectFileDialog.SelectFileInterface, PullToRefreshAttacher.OnRefreshListener {
    /**
     * OPEN_FILE_CODE is the request code asyncOpenFile passes to the activity's
     * startActivityForResult. CONN_TIMEOUT is handed to client.setConnectionTimeout right after
     * each successful connect.
     */
    static final int OPEN_FILE_CODE = OpenFileHelper.OPEN_FILE_CODE, CONN_TIMEOUT = 20000;
    /**
     * Null until the first successful listing, and set back to null by showProgress().
     * onActivityCreated reads a null adapter as "not connected yet" and starts the login flow.
     */
    AdapterDetailedList mAdapter;
    /**
     * Rebuilt by setBreadcrumbAdapter after every successful listing. When onCreateView runs
     * before any listing, the spinner gets a null adapter.
     */
    ArrayAdapter<String> breadcrumAdapter;
    /**
     * Maps each entry name of the last successful listing to its ServerFile. Rows are matched by
     * their label text, so a repeated name keeps only the last entry put in.
     */
    HashMap<String, ServerFile> savedList;
    Spinner mBreadcrumb;
    /**
     * The one server connection. The connect task assigns it on a background thread, and every
     * later task, the stop runnables and the URL copy all use it.
     */
    ServerClient client;
    ListView mListView;
    Activity mActivity;
    /**
     * Files queued by the cut action with their full remote paths. The paste menu item moves them
     * into currentFolder and then empties the queue.
     */
    LinkedList<ServerFile> filesToCut;
    /**
     * Only its last entry is read: when that entry is non-negative and dontSaveList is set, a new
     * listing scrolls to it.
     */
    LinkedList<Integer> savedPositions;
    PullToRefreshAttacher mPullToRefreshAttacher;
    /**
     * Working folder reported by the server's pwd during the last listing. It is the base for new,
     * moved, downloaded and uploaded paths and for the breadcrumb.
     */
    String currentFolder;
    ActionMode mActionMode;
    /**
     * isDarkTheme is read once in onCreate. inSelectionMode is true from a long press until the
     * action mode is destroyed. dontSaveList asks the next listing to restore the saved scroll
     * position and is cleared once that listing succeeds.
     */
    boolean isDarkTheme, inSelectionMode, dontSaveList;

    /**
     * Puts the account in the arguments as a Parcelable and the protocol as a Serializable, so
     * getAccount and getProtocol can read them back after the fragment is recreated.
     */
    public static final RemoteFragment newInstance(AccountCredentials account, EnumProtocol protocol) {
        RemoteFragment myFragment = new RemoteFragment();
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        args.putSerializable("protocol", protocol);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as the context for dialogs, preferences and notifications. onCreate
        // already reads the theme through it, so it relies on attach running before create.
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Finishing the mode runs onDestroyActionMode, which clears mActionMode, the adapter's
        // checked rows and inSelectionMode before the activity goes away.
        if (mActionMode != null) mActionMode.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps client, mAdapter, savedList and the queues across
        // configuration changes, and onCreate is not called again for it, so these collections are
        // created once per fragment.
        setRetainInstance(true);
        savedPositions = new LinkedList<>();
        filesToCut = new LinkedList<>();
        savedList = new HashMap<>();
        // Read once and passed to every new AdapterDetailedList, so a theme change shows only
        // after the fragment is recreated.
        isDarkTheme = ThemeHelper.isDarkTheme(mActivity);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_remote, container, false);
        mListView = (ListView) v.findViewById(R.id.listFile);
        mListView.setEmptyView(v.findViewById(android.R.id.empty));
        // When a retained fragment rebuilds its view, mAdapter still holds the last listing, so
        // the rows come back without a server round trip. On first creation it is null.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // The host activity must be an AbstractHome, or the cast throws. A pull gesture on the
        // list calls onRefreshStarted, which reloads the listing.
        mPullToRefreshAttacher = ((AbstractHome) getActivity()).getPullToRefreshAttacher();
        mPullToRefreshAttacher.addRefreshableView(mListView, this);
        mBreadcrumb = (Spinner) v.findViewById(R.id.navigationBreadcrumb);
        Spinner mSort = (Spinner) v.findViewById(R.id.sort_remote);
        // Either spinner may be missing from a layout variant, hence the null checks. Both
        // spinners share onItemSelected, which tells them apart by view id.
        if (mBreadcrumb != null) {
            mBreadcrumb.setAdapter(breadcrumAdapter);
            mBreadcrumb.setOnItemSelectedListener(this);
        }
        if (mSort != null) {
            // The order name, date, size, type matches sort ids 0 to 3 used by the sort menu items
            // and the switch in asyncUpdateList, so a spinner position is a sort id.
            String[] sortOptions = {getString(R.string.name), getString(R.string.modification_date), getString(R.string.size), getString(R.string.type)};
            ArrayAdapter<String> a = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, sortOptions);
            a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSort.setAdapter(a);
            // The spinner reports its initial selection through onItemSelected. Because that
            // position equals the stored id, the handler sees no change and starts no reload.
            mSort.setSelection(PreferenceHelper.getSortId(mActivity));
            mSort.setOnItemSelectedListener(this);
        }
        // Whether the breadcrumb row shows depends only on the stored preference. It stays hidden
        // until the preference turns it on again.
        v.findViewById(R.id.navigationBreadcrumb).setVisibility(PreferenceHelper.getShowNavigationBreadcrumb(mActivity) ? View.VISIBLE : View.GONE);
        return v;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained fragment that already has a listing skips the login. A first creation, or one
        // during which showProgress() cleared the adapter, starts the password prompts or connects
        // directly.
        if (mAdapter == null) {
            AccountCredentials account = getAccount();
            // The host name appears as the action bar subtitle. closeTheClient(false) clears it
            // again.
            if (!account.host.isEmpty())
                mActivity.getActionBar().setSubtitle(account.host);
            // SFTP asks for a password when neither a password nor a private key is stored. It
            // asks for a passphrase when the account is marked to use one, and otherwise connects
            // at once.
            if (getProtocol() == EnumProtocol.SFTP) {
                if (TextUtils.isEmpty(account.password) && TextUtils.isEmpty(account.privateKey))
                    showDialogPassword();
                else if (account.usePassphrase) showDialogPassphrase();
                else asyncConnectToServer(account);
            } else {
                // FTP asks for a password when none is stored, unless the username is "anonymous".
                // For example, user "anonymous" with an empty password connects directly.
                if (TextUtils.isEmpty(account.password) && !account.username.equals("anonymous"))
                    showDialogPassword();
                else asyncConnectToServer(account);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registering for sticky events also delivers the latest sticky event of each subscribed
        // type right away. The onEvent methods are active only between resume and pause.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public final void onPause() {
        // Unregistering before pausing stops uploads, back presses and account switches from
        // reaching a paused fragment.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem pasteItem = menu.findItem(R.id.im_paste);
        // Paste shows only while cut files are queued. The cut and paste branches call
        // invalidateOptionsMenu so this runs again.
        if (pasteItem != null) pasteItem.setVisible(filesToCut.size() > 0);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The current id is read first so that choosing the sort already in use triggers no
        // reload.
        int sortId = PreferenceHelper.getSortId(mActivity);
        int id = item.getItemId();
        if (id == R.id.im_create_remote_folder) {
            showDialogEditText(null, EditTextDialog.Actions.NewRemoteFolder);
        } else if (id == R.id.im_paste) {
            // Each queued file gets its own rename task, from the full path saved at cut time to
            // currentFolder plus its name. Each of those tasks refreshes the list when done, and
            // one more refresh is started here.
            for (ServerFile file : filesToCut)
                asyncRenameFile(file.getPathname(), StringHelper.join(currentFolder, file.getName()));
            filesToCut.clear();
            mActivity.invalidateOptionsMenu();
            asyncUpdateList();
        } else if (id == R.id.im_create_remote_file) {
            showDialogEditText(null, EditTextDialog.Actions.NewRemoteFile);
        } else if (id == R.id.im_disconnect) {
            // A user disconnect passes false, so closeTheClient also clears the subtitle, opens
            // the drawer and resets the detail screen.
            closeTheClient(false);
        } else if (id == R.id.im_sortby_name) {
            // Sort ids: 0 name, 1 modification date, 2 size, 3 type. Each branch saves the id and
            // reloads only when it differs from the stored one.
            if (sortId != 0) {
                PreferenceHelper.setSortId(mActivity, 0);
                asyncUpdateList();
            }
        } else if (id == R.id.im_sortby_modification_date) {
            if (sortId != 1) {
                PreferenceHelper.setSortId(mActivity, 1);
                asyncUpdateList();
            }
        } else if (id == R.id.im_sortby_size) {
            if (sortId != 2) {
                PreferenceHelper.setSortId(mActivity, 2);
                asyncUpdateList();
            }
        } else if (id == R.id.im_sortby_type) {
            if (sortId != 3) {
                PreferenceHelper.setSortId(mActivity, 3);
                asyncUpdateList();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // The row is identified by its visible label, not its position. The label is "..", the
        // localized home text, or an entry name used as a key into savedList.
        String name = ((TextView) v.findViewById(R.id.label)).getText().toString();
        // True only when ".." is tapped below the root. For example, in "/pub" tapping ".." sets
        // it, so the listing after going up restores the saved scroll position. At "/" it stays
        // false.
        dontSaveList = name.equals("..") && !currentFolder.equals("/");
        // While selecting, a tap toggles the row's check and refreshes the action mode's title and
        // menu instead of opening anything. The ".." and home rows cannot be checked.
        if (inSelectionMode && mActionMode != null) {
            if (name.equals("..") || name.equals(getString(R.string.home))) return;
            mAdapter.checkPosition(name);
            mActionMode.invalidate();
        } else {
            // A normal tap ends any selection first, and that also clears the adapter's checked
            // rows.
            if (mActionMode != null) mActionMode.finish();
            if (name.equals("..")) {
                asyncUpDirectory();
            } else if (name.equals(getString(R.string.home))) {
                AccountCredentials account = getAccount();
                // Home changes to the account's root folder. When no root is stored, the tap does
                // nothing.
                if (!TextUtils.isEmpty(account.root)) asyncChangeDirectory(account.root);
            } else {
                // The entry comes from the last listing. Folders and links are entered with cd
                // using only the name, so the path resolves relative to the server's current
                // folder.
                final ServerFile selectedFile = savedList.get(name);
                final String fileName = selectedFile.getName();
                boolean canOpen = selectedFile.isFolder() || selectedFile.isLink();
                final String ext = FileHelper.getExtension(fileName);
                // The order of checks matters: folders and links open first, then text-like
                // extensions open as "code", then media, and anything else brings up the choice
                // dialog.
                if (canOpen) asyncChangeDirectory(fileName);
                else if (FileHelper.canOpenAsText(fileName)) asyncOpenFile(fileName, "code");
                else if (FileHelper.canOpenAsMedia(fileName)) asyncOpenFile(fileName, "media");
                else {
                    // Choice 0 adds the extension to the user's text types for good and opens the
                    // file, choice 1 opens it this time only, and choice 2 downloads it.
                    new AlertDialog.Builder(mActivity).setTitle(getString(R.string.what_to_do))
                            .setItems(new CharSequence[]{getString(R.string.open), getString(R.string.open_this_time_only), getString(R.string.download)}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Rebuilds the comma list as every current entry
                                            // followed by a comma, then the new extension. For
                                            // example, entries txt and md with ext log give
                                            // "txt,md,log". The value is stored and read back to
                                            // refresh the in-memory array.
                                            StringBuilder sb = new StringBuilder();
                                            for (int count = 0; count < MimeTypes.USER_MIME_TEXT.length; count++)
                                                sb.append(MimeTypes.USER_MIME_TEXT[count]).append(",");
                                            sb.append(ext);
                                            PreferenceHelper.setUserMimeText(mActivity, sb.toString());
                                            MimeTypes.USER_MIME_TEXT = PreferenceHelper.getUserMimeText(mActivity).split(",");
                                            // asyncOpenFile only tests its type for "code", so
                                            // "unknow" opens the file with the MIME type looked up
                                            // from its extension.
                                            asyncOpenFile(fileName, "unknow");
                                            break;
                                        case 1:
                                            asyncOpenFile(fileName, "unknow");
                                            break;
                                        case 2:
                                            LinkedList<ServerFile> fileList = new LinkedList<>();
                                            fileList.add(selectedFile);
                                            showDialogDownload(fileList);
                                            break;
                                    }
                                }
                            }).create().show();
                }
            }
        }
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
        // The ".." and home rows take no long press and return false, so they cannot start a
        // selection.
        boolean handled = false;
        String name = ((TextView) v.findViewById(R.id.label)).getText().toString();
        if (!name.equals("..") && !name.equals(getString(R.string.home))) {
            // The first long press toggles the row and starts the action mode. Later ones only
            // refresh it, because onPrepareActionMode rebuilds the menu from the new selection
            // count.
            mAdapter.checkPosition(name);
            if (mActionMode == null) mActionMode = mActivity.startActionMode(getActionMode());
            else mActionMode.invalidate();
            inSelectionMode = true;
            handled = true;
        }
        return handled;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Spinner spinner = (Spinner) parent;
        // The breadcrumb target joins the first pos+1 segments of currentFolder. For "/pub/docs",
        // split gives ["", "pub", "docs"], and pos 0 yields "/".
        if (spinner.getId() == mBreadcrumb.getId()) {
            StringBuilder selectedFolder = new StringBuilder();
            String[] folders = currentFolder.split("/");
            if (folders.length > 0) {
                for (int i = 0; i <= pos; i++)
                    selectedFolder.append("/").append(folders[i]);
            }
            // Comparing with slashes removed skips choosing the folder already shown.
            // setBreadcrumbAdapter selects the last segment after every listing, and without this
            // check each listing would start another cd and listing.
            if (!TextUtils.isEmpty(selectedFolder) && !selectedFolder.toString().replace("/", "").equals(currentFolder.replace("/", "")))
                asyncChangeDirectory(selectedFolder.toString());
        } else if (spinner.getId() == R.id.sort_remote) {
            // The spinner position is the sort id. A real change saves it, asks for the scroll
            // position to be restored and reloads.
            int sortId = PreferenceHelper.getSortId(mActivity);
            if (sortId != pos) {
                PreferenceHelper.setSortId(mActivity, pos);
                dontSaveList = true;
                asyncUpdateList();
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onFinishEditDialog(String inputText, EditTextDialog.Actions action, String hint) {
        // Rename and Move use the hint as the source path. showDialogEditText filled it with the
        // old name, or with the current folder plus the name, and the typed text is the target.
        switch (action) {
            case NewRemoteFolder:
                asyncMakeDirectory(inputText);
                break;
            case NewRemoteFile:
                asyncMakeFile(inputText);
                break;
            case Rename:
            case Move:
                asyncRenameFile(hint, inputText);
                break;
        }
    }

    @Override
    public void onFileSelected(SelectFileDialog.Actions actions, String localPath, LinkedList<ServerFile> filesToDownload) {
        // Downloads the chosen files from currentFolder into the picked local folder and stores
        // that folder as the default for the next picker.
        asyncDownloadFiles(localPath, currentFolder, filesToDownload);
        PreferenceHelper.setDownloadFolder(mActivity, localPath);
    }

    @Override
    public void onRefreshStarted(View view) {
        asyncUpdateList();
    }

    public EnumProtocol getProtocol() {
        // Both getters read the arguments set in newInstance, so they work after recreation as
        // long as those arguments are present.
        return (EnumProtocol) getArguments().getSerializable("protocol");
    }

    public AccountCredentials getAccount() {
        return getArguments().getParcelable("account");
    }

    public final Comparator<ServerFile> getFileNameComparator() {
        // Orders by lowercased name through AlphanumComparator's getTheString hook, so case does
        // not affect the order.
        return new AlphanumComparator() {
            @Override
            public String getTheString(Object file) {
                return ((ServerFile) file).getName().toLowerCase();
            }
        };
    }

    public final Comparator<ServerFile> getModificationDateComparator() {
        return new Comparator<ServerFile>() {
            public int compare(ServerFile s, ServerFile anotherItem) {
                // The long difference is reduced to -1, 0 or 1 rather than cast to int, which
                // could flip the sign for large gaps. For example, times 5000 and 2000 give 3000,
                // so the result is 1 and the older entry sorts first.
                long result = s.getTime() - anotherItem.getTime();
                if (result < 0) return -1;
                if (result > 0) return 1;
                else return 0;
            }
        };
    }

    public final Comparator<ServerFile> getSizeComparator() {
        return new Comparator<ServerFile>() {
            public int compare(ServerFile s, ServerFile anotherItem) {
                // Same reduction as the date comparator. For example, sizes 10 and 4096 give a
                // negative difference, so the result is -1 and smaller entries come first.
                long result = s.getSize() - anotherItem.getSize();
                if (result < 0) return -1;
                if (result > 0) return 1;
                else return 0;
            }
        };
    }

    public final Comparator<ServerFile> getTypeComparator() {
        return new AlphanumComparator() {
            @Override
            public String getTheString(Object file) {
                // Compares lowercased extensions. Collections.sort is stable, so entries with the
                // same extension keep the order the server listed them in.
                return ((ServerFile) file).getExtension().toLowerCase();
            }
        };
    }

    /**
     * Used only to re-sort folder rows by name after listing, so folders stay in name order
     * whatever sort is chosen.
     */
    public final Comparator<AdapterDetailedList.FileDetail> getFolderDetailComparator() {
        return new AlphanumComparator() {
            @Override
            public String getTheString(Object folder) {
                return ((AdapterDetailedList.FileDetail) folder).getName().toLowerCase();
            }
        };
    }

    public final void onEvent(UploadLocalFilesEvent ev) {
        // Uploads the files named in the event from its local folder into the folder currently
        // shown.
        asyncUploadFiles(ev.getLocalPath(), currentFolder, ev.getFileToUpload());
    }

    public final void onEvent(BackButtonPressedEvent ev) {
        // At "/" the up task reports failure, which shows a message and closes the connection, so
        // back at the root disconnects.
        asyncUpDirectory();
    }

    public final void onEvent(NewAccountSelectedEvent ev) {
        // Passing true disconnects only and leaves the subtitle, the protocol, the drawer and the
        // detail screen alone.
        closeTheClient(true);
    }

    final void showProgress() {
        // Clearing the field as well as the list makes the empty view show until the next listing.
        // If the fragment is recreated in between, onActivityCreated will log in again.
        mAdapter = null;
        mListView.setAdapter(null);
    }

    final void showProgress(String message) {
        // Shows the message as a crouton and detaches the list, but keeps mAdapter.
        // asyncUpdateList cancels the crouton when it finishes.
        CroutonHelper.showText(mActivity, message);
        mListView.setAdapter(null);
    }

    @SuppressWarnings("ConstantConditions")
    public final void closeTheClient(boolean becauseNewAccountSelected) {
        // Disconnecting does network I/O, so it runs on a new thread. Its errors are only logged,
        // and client keeps its reference.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.disconnect();
                } catch (Exception ex) {
                    Log.e("A0A", ex.getMessage(), ex);
                }
            }
        }).start();
        // After a user disconnect or a failed task, this clears the subtitle and the current
        // protocol and opens the drawer. Tablets swap the detail pane for an EmptyRemoteFragment,
        // and phones post a reset of the view pager.
        if (!becauseNewAccountSelected) {
            mActivity.getActionBar().setSubtitle(null);
            MyApp.getApp(mActivity).resetCurrentProtocol();
            EventBus.getDefault().post(new OpenNavigationDrawerEvent());
            if (MyApp.getApp(mActivity).getIsTablet()) {
                try {
                    // commitAllowingStateLoss lets the swap happen even after the activity has
                    // saved its state, as can happen when a task finishes late. An
                    // IllegalStateException is logged.
                    mActivity.getFragmentManager().beginTransaction().replace(R.id.fragment_detail, new EmptyRemoteFragment()).commitAllowingStateLoss();
                } catch (IllegalStateException ex) {
                    Log.e("A0A", ex.getMessage(), ex);
                }
            } else EventBus.getDefault().post(new ResetViewPagerEvent());
        }
    }

    public final void showDialogDelete(final LinkedList<ServerFile> fileList, String[] fileNames) {
        // Lists the chosen names as plain items. Only the positive button starts the delete, and
        // the negative button just dismisses.
        new AlertDialog.Builder(mActivity).setItems(fileNames, null)
                .setTitle(R.string.sicuro)
                .setPositiveButton(mActivity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        asyncDeleteFiles(fileList);
                    }
                }).setNegativeButton(android.R.string.no, null).create().show();
    }

    public final void showDialogDownload(final LinkedList<ServerFile> selectedFiles) {
        // Choice 0 downloads into LocalFragment's static current folder. Choice 1 opens a folder
        // picker that starts at the saved download folder and answers through onFileSelected.
        CharSequence[] listaLuogiDoveScaricare = new CharSequence[]{
                mActivity.getString(R.string.cartella_locale_corrente),
                mActivity.getString(R.string.un_altra_cartella)
        };
        new AlertDialog.Builder(mActivity).setTitle(R.string.dove_scaricare)
                .setItems(listaLuogiDoveScaricare, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                String localPath = LocalFragment.currentFolder;
                                asyncDownloadFiles(localPath, currentFolder, selectedFiles);
                                break;
                            case 1:
                                String downloadPath = PreferenceHelper.getDownloadFolder(mActivity);
                                SelectFileDialog dialogFrag = SelectFileDialog.newInstance(SelectFileDialog.Actions.SelectFolder, downloadPath, selectedFiles);
                                // The target fragment lets the picker call onFileSelected on this
                                // fragment.
                                dialogFrag.setTargetFragment(RemoteFragment.this, 0);
                                dialogFrag.show(getFragmentManager().beginTransaction(), "mProgressDialog");
                                break;
                        }
                    }
                }).create().show();
    }

    public final void showDialogEditText(String fileName, EditTextDialog.Actions action) {
        // The hint carries the source for the edit dialog: the old name for Rename, or the current
        // folder plus the name for Move. It comes back as the hint argument of onFinishEditDialog.
        // Other actions get an empty hint.
        String editText_hint = "";
        if (action == EditTextDialog.Actions.Rename) editText_hint = fileName;
        else if (action == EditTextDialog.Actions.Move) editText_hint = StringHelper.join(currentFolder, fileName);
        EditTextDialog dialogFrag = EditTextDialog.newInstance(action, editText_hint);
        dialogFrag.setTargetFragment(this, 0);
        dialogFrag.show(getFragmentManager().beginTransaction(), "mProgressDialog");
    }

    public final void showDialogFileInfo(ServerFile serverFile) {
        AlertDialog.Builder infoDialog = new AlertDialog.Builder(mActivity);
        infoDialog.setPositiveButton(mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        List<String> itemStringList = new LinkedList<>();
        itemStringList.add(serverFile.getName());
        itemStringList.add(currentFolder);
        // Items are name, containing folder and modification time in a pattern such as "Mar 05,
        // 2020  02:30 PM", plus the size for plain files only.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");
        final String date = format.format(serverFile.getTime());
        itemStringList.add(date);
        if (serverFile.isFile()) {
            long fileSize = serverFile.getSize();
            // byteCountToDisplaySize rounds down to whole units. For example, 1,500,000 bytes
            // shows as "1 MB".
            itemStringList.add(FileUtils.byteCountToDisplaySize(fileSize));
        }
        infoDialog.setItems(itemStringList.toArray(new String[itemStringList.size()]), null);
        infoDialog.create().show();
    }

    public final void showDialogPassword() {
        final EditText et = new EditText(mActivity);
        // Ten density-independent pixels are converted to pixels for the field padding.
        int dp = (int) PixelDipConverter.convertDpToPixel(10, mActivity);
        et.setPadding(dp, dp, dp, dp);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The dialog cannot be cancelled, so the only way out is OK. OK stores the typed password
        // in the account from the arguments and connects with it.
        new AlertDialog.Builder(mActivity).setTitle(mActivity.getString(R.string.password)).setCancelable(false).setView(et).setPositiveButton(mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AccountCredentials account = getAccount();
                account.setPassword(et.getText().toString());
                asyncConnectToServer(account);
            }
        }).create().show();
    }

    public final void showDialogPassphrase() {
        final EditText et = new EditText(mActivity);
        int dp = (int) PixelDipConverter.convertDpToPixel(10, mActivity);
        et.setPadding(dp, dp, dp, dp);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Same flow as the password prompt, but the text is stored as the key passphrase before
        // connecting.
        new AlertDialog.Builder(mActivity).setTitle(mActivity.getString(R.string.passphrase)).setCancelable(false).setView(et).setPositiveButton(mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AccountCredentials account = getAccount();
                account.setPassphrase(et.getText().toString());
                asyncConnectToServer(account);
            }
        }).create().show();
    }

    public final LinkedList<ServerFile> getSelectedFiles() {
        // Turns the adapter's checked names into ServerFiles through savedList, so the result
        // follows the last listing.
        LinkedList<ServerFile> filesList = new LinkedList<>();
        for (String name : mAdapter.getCurrentCheckedPosition())
            filesList.add(savedList.get(name));
        return filesList;
    }

    /**
     * Rejects empty names, "." and "..", and any name containing "/" or the platform separator. A
     * name that passes, joined to a local folder, stays a direct child of it. For example, "a.txt"
     * passes and "../a.txt" does not.
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    public final AsyncTask<Void, Void, Boolean> asyncConnectToServer(final AccountCredentials account) {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the login. It shows the log-in message and empties
                // the list.
                showProgress(getString(R.string.log_in));
            }

            @Override
            public Boolean doInBackground(Void... p) {
                Boolean b;
                try {
                    // A null account is thrown into the catch below and reported like any other
                    // login failure.
                    if (account == null) throw new IllegalArgumentException("myaccount == null");
                    boolean isPassive = true;
                    // Active mode is used when the stored connection type equals the localized
                    // "attiva" text or "ACT". Any other value keeps passive mode.
                    if (TextUtils.equals(account.connectionType, getString(R.string.attiva)) || TextUtils.equals(account.connectionType, "ACT"))
                        isPassive = false;

                    switch (getProtocol()) {
                        case FTP:
                            client = ServerClient.connectFTP(account.protocolType, account.host,
                                    account.port, account.username, account.password, isPassive);
                            break;
                        case SFTP:
                            client = ServerClient.connectSFTP(account.host, account.port,
                                    account.username, account.password, account.privateKey,
                                    account.passphrase);
                            break;
                    }
                    client.setConnectionTimeout(CONN_TIMEOUT);
                    // With a root stored, the session starts in that folder. Otherwise it stays in
                    // the server's default folder.
                    if (!TextUtils.isEmpty(account.root)) client.cd(account.root);
                    b = true;
                } catch (Exception ex) {
                    Log.e("A0A", ex.getMessage(), ex);
                    error = ex;
                    b = false;
                }
                return b;
            }

            @Override
            public void onPostExecute(Boolean isAllRight) {
                super.onPostExecute(isAllRight);
                // On success, the protocol is recorded, the menu rebuilt and the first listing
                // loaded. On failure, the error is shown and the connection closed.
                if (isAllRight) {
                    MyApp.getApp(mActivity).setCurrentProtocol(getProtocol());
                    mActivity.invalidateOptionsMenu();
                    asyncUpdateList();
                } else {
                    CroutonHelper.showText(mActivity, error);
                    closeTheClient(false);
                }
                // Posted on both success and failure, carrying the account's local folder.
                EventBus.getDefault().post(new ClientConnectedEvent(getAccount().localFolder));
            }
        }.execute();
    }

    public final AsyncTask<Void, Void, Boolean> asyncChangeDirectory(final String newFolder) {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Empties the list and clears mAdapter while the cd runs. If the cd fails, only a
                // message appears and the list stays empty until a refresh.
                showProgress();
            }

            @Override
            public Boolean doInBackground(Void... params) {
                Boolean b;
                try {
                    client.cd(newFolder);
                    b = true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    b = false;
                }
                return b;
            }

            @Override
            public void onPostExecute(Boolean allWorked) {
                if (allWorked) asyncUpdateList();
                else CroutonHelper.showText(mActivity, error);
                super.onPostExecute(allWorked);
            }
        }.execute();
    }

    public final AsyncTask<Void, String, Boolean> asyncDeleteFiles(final LinkedList<ServerFile> selectedFiles) {
        return new AsyncTask<Void, String, Boolean>() {
            Exception error;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            public Boolean doInBackground(Void... parametri) {
                boolean b;
                // The working folder is saved because deleting a folder cds into it and its
                // subfolders. After a failure, the catch tries to return there.
                String directoryMomentanea = null;
                try {
                    directoryMomentanea = client.pwd();
                    for (ServerFile file : selectedFiles) {
                        // Files are deleted by name relative to the current folder, and folders by
                        // an absolute path built from pwd. Entries that are neither, such as
                        // links, are left alone.
                        if (file.isFile()) client.deleteFile(file.getName());
                        else if (file.isFolder())
                            taskDeleteFolder(StringHelper.join(client.pwd(), file.getName()));
                    }
                    b = true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    b = false;
                    try {
                        client.cd(directoryMomentanea);
                    } catch (Exception ignored) {
                    }
                }
                return b;
            }

            @Override
            public void onPostExecute(Boolean isAllRight) {
                if (isAllRight) asyncUpdateList();
                else CroutonHelper.showText(mActivity, error);
                super.onPostExecute(isAllRight);
            }

            public void taskDeleteFolder(String path) throws Exception {
                // Deletes depth first. For "/a" holding file f and folder b, it enters "/a",
                // clears "/a/b" the same way, deletes f, goes back up to "/" and removes "/a" once
                // it is empty.
                client.cd(path);
                LinkedList<ServerFile> files = client.list();
                for (ServerFile file : files) {
                    // Listings may include "." and "..", and recursing into those would not end,
                    // so they are skipped.
                    if (!".".equals(file.getName()) && !"..".equals(file.getName())) {
                        if (file.isFolder()) taskDeleteFolder(StringHelper.join(path, file.getName()));
                        else client.deleteFile(file.getName());
                    }
                }
                // cdup runs before deleteFolder so the folder being removed is no longer the
                // working folder, and each level returns to the folder it started in.
                client.cdup();
                client.deleteFolder(path);
            }
        }.execute();
    }

    public final AsyncTask<Void, Integer, Boolean> asyncDownloadFiles(final String localFolder, final String remoteFolder, final LinkedList<ServerFile> remoteFiles) {
        return new AsyncTask<Void, Integer, Boolean>() {
            Exception error;
            // The dialog and the skip preference are captured once, when the task is created on
            // the UI thread.
            MyProgressDialog mProgressDialog = new MyProgressDialog(mActivity);
            boolean skipTransfers = PreferenceHelper.getSkipTransfer(mActivity);
            // A sentinel progress value for a cancel on the UI thread; the cancel button aborts
            // through StopTransferListener instead, off the UI thread. Real progress publishes 0.
            final static int CANCEL_TRANSFER = -123;

            @Override
            public void onPreExecute() {
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage("");
                // The cancel button runs StopTransferListener, which stops and aborts the transfer
                // on a new thread.
                mProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new StopTransferListener(RemoteFragment.this));
                // The dialog shows only while the activity is not finishing, since a finishing
                // activity cannot host a new window.
                if (!mActivity.isFinishing()) mProgressDialog.show();
                super.onPreExecute();
            }

            @Override
            public Boolean doInBackground(Void... param) {
                Boolean b;
                try {
                    for (ServerFile remoteFile : remoteFiles) {
                        // Entries whose names fail isPlainFileName are skipped, so a remote name
                        // cannot turn into a local path outside localFolder.
                        if (!isPlainFileName(remoteFile.getName())) continue;
                        String remoteFilePath = StringHelper.join(remoteFolder, remoteFile.getName());
                        String localFilePath = StringHelper.join(localFolder, remoteFile.getName());
                        File localFile = new File(localFilePath);
                        if (remoteFile.isFolder()) {
                            // downloadDirectory leaves the client in the last folder it entered,
                            // so the cd back to remoteFolder keeps later relative paths pointing
                            // at the right place.
                            downloadDirectory(remoteFile.getName());
                            client.cd(remoteFolder);
                            continue;
                        } else if (remoteFile.isFile()) {
                            // With skipping on, an existing local copy whose time is not older
                            // than the remote one is kept. For example, local 1000 against remote
                            // 900 skips the file.
                            if (skipTransfers && localFile.exists()) {
                                if (localFile.lastModified() >= remoteFile.getTime()) continue;
                            }
                            // Files over 1 MiB resume from the local length when
                            // isInterruptedDownload says so. Other files are downloaded from the
                            // start.
                            if (remoteFile.getSize() > FileUtils.ONE_MB && isInterruptedDownload(remoteFile, localFile)) {
                                // A resume starts the monitor and the transfer at the local
                                // length, so the progress bar begins partway through.
                                client.setMonitor(new DataTransferListener(remoteFile, localFile.length()));
                                client.downloadFile(remoteFilePath, localFilePath, localFile.length());
                            } else {
                                client.setMonitor(new DataTransferListener(remoteFile));
                                client.downloadFile(remoteFilePath, localFilePath);
                            }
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
            public void onProgressUpdate(Integer... kb) {
                if (kb[0] == CANCEL_TRANSFER) {
                    // This marks the monitor, if a transfer has set one, as stopped, so
                    // downloadDirectory starts no new folders, and then aborts the transfer in
                    // progress.
                    if (client.getMonitor() != null) client.getMonitor().stopTransfer();
                    try {
                        client.abort();
                    } catch (Exception ex) {
                        Log.e("A0A", ex.getMessage(), ex);
                    }
                } else {
                    // The bar works in kilobytes from the monitor's byte counts, and the
                    // notification mirrors the bar's progress and maximum.
                    mProgressDialog.setMax(SizeHelper.bytesToKilo(client.getMonitor().max));
                    mProgressDialog.setMessage(client.getMonitor().fileName);
                    mProgressDialog.setProgress(SizeHelper.bytesToKilo(client.getMonitor().transferredBytes));
                    NotificationHelper.updateDownload(mActivity, client.getMonitor().fileName, mProgressDialog.getProgress(), mProgressDialog.getMax());
                    super.onProgressUpdate(kb);
                }
            }

            // A local copy shorter than the remote file and not older than it is a download that
            // stopped midway.
            boolean isInterruptedDownload(ServerFile remoteFile, File localFile) {
                // For example, a remote size of 3,000,000 bytes, a local length of 1,000,000 and a
                // local time of 2000 against a remote time of 1500 give true, so the download
                // resumes at byte 1,000,000.
                return localFile.length() < remoteFile.getSize() && localFile.lastModified() >= remoteFile.getTime();
            }

            void downloadDirectory(String middlePath) throws Exception {
                // Checked once per folder. Once a cancel has set the monitor's stop flag, no
                // further folders are entered. Before any file transfer there is no monitor, and
                // the walk proceeds.
                if (client.getMonitor() == null || !client.getMonitor().stopTransfer) {
                    String remotePath = StringHelper.join(remoteFolder, middlePath);
                    String localPath = StringHelper.join(localFolder, middlePath);
                    // The client lists its working folder, so it enters the remote folder first.
                    // mkdirs creates the matching local folder and any missing parents.
                    client.cd(remotePath);
                    new File(localPath).mkdirs();
                    LinkedList<ServerFile> remoteList = client.list();
                    for (ServerFile remoteFile : remoteList) {
                        if (!isPlainFileName(remoteFile.getName())) continue;
                        String remoteFilePath = StringHelper.join(remotePath, remoteFile.getName());
                        String localFilePath = StringHelper.join(localPath, remoteFile.getName());
                        File localFile = new File(localFilePath);
                        if (remoteFile.isFolder())
                            downloadDirectory(StringHelper.join(middlePath, remoteFile.getName()));
                        else if (remoteFile.isFile()) {
                            if (skipTransfers && localFile.exists()) {
                                if (localFile.lastModified() >= remoteFile.getTime()) continue;
                            }
                            if (remoteFile.getSize() > FileUtils.ONE_MB && isInterruptedDownload(remoteFile, localFile)) {
                                client.setMonitor(new DataTransferListener(remoteFile, localFile.length()));
                                client.downloadFile(remoteFilePath, localFilePath, localFile.length());
                            } else {
                                client.setMonitor(new DataTransferListener(remoteFile));
                                client.downloadFile(remoteFilePath, localFilePath);
                            }
                        }
                    }
                }
            }

            @Override
            public void onPostExecute(Boolean allWorked) {
                // Runs after success or failure. Removing the monitor leaves no stale progress for
                // the next task, and the dialog and notifications are cleared.
                NotificationHelper.cancellAll(mActivity);
                client.removeMonitor();
                mProgressDialog.dismiss();
                // Each top-level item that passes the name check is handed to the media scanner by
                // its local path, even when the batch failed partway.
                for (ServerFile remoteFile : remoteFiles)
                    if (isPlainFileName(remoteFile.getName()))
                        MediaScannerConnection.scanFile(mActivity, new String[]{StringHelper.join(localFolder, remoteFile.getName())}, null, null);
                if (allWorked) {
                    CroutonHelper.showText(mActivity, getString(R.string.download_completato));
                    EventBus.getDefault().post(new FileDownloadedEvent(localFolder));
                    // Only a single downloaded file that lands directly in the system download
                    // folder is registered with DownloadManager as a completed download, with its
                    // MIME type and length.
                    boolean addToSystem = remoteFiles.size() == 1 && isPlainFileName(remoteFiles.getFirst().getName());
                    if (addToSystem) {
                        String fileName = remoteFiles.getFirst().getName();
                        String filePath = StringHelper.join(localFolder, fileName);
                        if (FileHelper.getParentFolder(filePath).equals(FileHelper.DOWNLOAD_FOLDER)) {
                            DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.addCompletedDownload(fileName, filePath, true, FileHelper.getMimeType(fileName), filePath, (new File(filePath)).length(), true);
                        }
                    }
                } else CroutonHelper.showText(mActivity, error);
                super.onPostExecute(allWorked);
            }

            // Each progress step and each new file publishes 0, and onProgressUpdate then reads
            // the file name and byte counts from the monitor set on the client.
            final class DataTransferListener extends ProgressMonitor {

                public DataTransferListener(ServerFile serverFile) {
                    super(serverFile);
                }

                DataTransferListener(ServerFile serverFile, long restartAt) {
                    super(serverFile, restartAt);
                }

                @Override
                public void initNewFile() {
                    publishProgress(0);
                }

                @Override
                public void updateProgress() {
                    publishProgress(0);
                }
            }
        }.execute();
    }

    public final AsyncTask<Void, Integer, Boolean> asyncUploadFiles(final String localFolder, final String remoteFolder, final LinkedList<File> localFiles) {
        return new AsyncTask<Void, Integer, Boolean>() {
            Exception error;
            MyProgressDialog mProgressDialog = new MyProgressDialog(mActivity);
            boolean skipTransfers = PreferenceHelper.getSkipTransfer(mActivity);
            // Same sentinel value as the download task, checked by this task's onProgressUpdate.
            final static int CANCEL_TRANSFER = -123;

            @Override
            public void onPreExecute() {
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage("");
                mProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new StopTransferListener(RemoteFragment.this));
                if (!mActivity.isFinishing()) mProgressDialog.show();
                super.onPreExecute();
            }

            @Override
            public Boolean doInBackground(Void... voids) {
                Boolean b;
                try {
                    // Top-level directories are uploaded recursively through uploadDirectory, and
                    // plain files one by one. Other entries are left alone.
                    for (File localFile : localFiles) {
                        String remoteFilePath = StringHelper.join(remoteFolder, localFile.getName());
                        String localFilePath = StringHelper.join(localFolder, localFile.getName());
                        if (localFile.isDirectory()) uploadDirectory(localFile.getName());
                        else if (localFile.isFile()) {
                            boolean shouldUpload = true;
                            try {
                                // With skipping on, a remote copy at least as new as the local
                                // file is kept. If reading the remote time throws, for instance
                                // because the file does not exist yet, the file is uploaded.
                                if (skipTransfers) {
                                    if (client.time(remoteFilePath) >= localFile.lastModified())
                                        shouldUpload = false;
                                }
                            } catch (Exception ignore) {
                            }
                            if (shouldUpload) {
                                // Local files over 1 MiB resume from the current remote size when
                                // isInterruptedUpload says so; others are sent from the start.
                                if (localFile.length() > FileUtils.ONE_MB && isInterruptedUpload(remoteFilePath, localFile)) {
                                    // A resume starts both the monitor and the transfer at the
                                    // current remote size, which is read from the server twice.
                                    client.setMonitor(new DataTranferListener(localFile, client.size(remoteFilePath)));
                                    client.uploadFile(remoteFilePath, localFilePath, client.size(remoteFilePath));
                                } else {
                                    client.setMonitor(new DataTranferListener(localFile));
                                    client.uploadFile(remoteFilePath, localFilePath);
                                }
                            }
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
            public void onProgressUpdate(Integer... kb) {
                if (kb[0] == CANCEL_TRANSFER) {
                    // Marks the monitor stopped, so no new folders are started, then aborts the
                    // transfer in progress. Abort errors are only logged.
                    if (client.getMonitor() != null) client.getMonitor().stopTransfer();
                    try {
                        client.abort();
                    } catch (Exception ex) {
                        Log.e("A0A", ex.getMessage(), ex);
                    }
                } else {
                    // As with downloads, the bar works in kilobytes from the monitor's counts, and
                    // the upload notification mirrors it.
                    mProgressDialog.setMax(SizeHelper.bytesToKilo(client.getMonitor().max));
                    mProgressDialog.setMessage(client.getMonitor().fileName);
                    mProgressDialog.setProgress(SizeHelper.bytesToKilo(client.getMonitor().transferredBytes));
                    NotificationHelper.updateUpload(mActivity, client.getMonitor().fileName, mProgressDialog.getProgress(), mProgressDialog.getMax());
                    super.onProgressUpdate(kb);
                }
            }

            void uploadDirectory(String middlePath) throws Exception {
                // Checked once per folder. After a cancel, no new local folders are walked.
                if (client.getMonitor() == null || !client.getMonitor().stopTransfer) {
                    String remotePath = StringHelper.join(remoteFolder, middlePath);
                    String localPath = StringHelper.join(localFolder, middlePath);
                    // The local listing is taken before the remote folder is created. mkdir errors
                    // are ignored, so an existing remote folder does not stop the walk.
                    File[] localList = new File(localPath).listFiles();
                    try {
                        client.mkdir(remotePath);
                    } catch (Exception ex) {
                        // ignored, the folder may already exist
                    }
                    for (File localFile : localList) {
                        String remoteFilePath = StringHelper.join(remotePath, localFile.getName());
                        String localFilePath = StringHelper.join(localPath, localFile.getName());
                        if (localFile.isDirectory())
                            uploadDirectory(StringHelper.join(middlePath, localFile.getName()));
                        else if (localFile.isFile()) {
                            boolean shouldUpload = true;
                            try {
                                if (skipTransfers) {
                                    if (client.time(remoteFilePath) >= localFile.lastModified())
                                        shouldUpload = false;
                                }
                            } catch (Exception ignore) {
                            }
                            if (shouldUpload) {
                                if (localFile.length() > FileUtils.ONE_MB && isInterruptedUpload(remoteFilePath, localFile)) {
                                    client.setMonitor(new DataTranferListener(localFile, client.size(remoteFilePath)));
                                    client.uploadFile(remoteFilePath, localFilePath, client.size(remoteFilePath));
                                } else {
                                    client.setMonitor(new DataTranferListener(localFile));
                                    client.uploadFile(remoteFilePath, localFilePath);
                                }
                            }
                        }
                    }
                }
            }

            // A remote copy shorter than the local file and not older than it is an upload that
            // stopped midway; the remote time cannot be read when there is no remote copy.
            boolean isInterruptedUpload(String remoteFilePath, File localFile) {
                try {
                    // For example, a remote size of 500,000 against a local 2,000,000 bytes, with
                    // a remote time not older than the local one, gives true and the upload
                    // resumes at 500,000. Any exception gives false and a full upload.
                    return client.size(remoteFilePath) < localFile.length() && client.time(remoteFilePath) >= localFile.lastModified();
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void onPostExecute(Boolean allWorked) {
                NotificationHelper.cancellAll(mActivity);
                client.removeMonitor();
                mProgressDialog.dismiss();
                if (allWorked) {
                    CroutonHelper.showText(mActivity, getString(R.string.upload_completato));
                    // On success, the list is reloaded so the new entries appear. On failure, only
                    // the error is shown.
                    asyncUpdateList();
                } else CroutonHelper.showText(mActivity, error);
                super.onPostExecute(allWorked);
            }

            final class DataTranferListener extends ProgressMonitor {

                public DataTranferListener(File localFile) {
                    super(localFile);
                }

                public DataTranferListener(File localFile, long restartAt) {
                    super(localFile, restartAt);
                }

                @Override
                public void initNewFile() {
                    publishProgress(0);
                }

                @Override
                public void updateProgress() {
                    publishProgress(0);
                }
            }
        }.execute();
    }

    public final AsyncTask<Void, Void, Boolean> asyncMakeDirectory(final String newFolderName) {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            public Boolean doInBackground(Void... params) {
                Boolean b;
                try {
                    // The new folder is created at currentFolder plus the typed name.
                    client.mkdir(StringHelper.join(currentFolder, newFolderName));
                    b = true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    b = false;
                }
                return b;
            }

            @Override
            public void onPostExecute(Boolean isAllRight) {
                // On success, the task enters the new folder by its bare name, relative to the
                // server's working folder, and that change then reloads the list.
                if (isAllRight) asyncChangeDirectory(newFolderName);
                else CroutonHelper.showText(mActivity, error);
                super.onPostExecute(isAllRight);
            }
        }.execute();
    }

    public final AsyncTask<Void, Void, Boolean> asyncMakeFile(final String newFileName) {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;
            String localPath;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            public Boolean doInBackground(Void... params) {
                // An empty temporary file is uploaded to make an empty remote file, so no local
                // file of the same name is read.
                String remotePath = StringHelper.join(currentFolder, newFileName);
                Boolean b;
                try {
                    // An empty file is created in the cache folder with prefix "new" and, because
                    // the suffix is null, the default ".tmp" suffix. Its contents are uploaded
                    // under the new remote name.
                    localPath = File.createTempFile("new", null, mActivity.getCacheDir()).getAbsolutePath();
                    client.uploadFile(remotePath, localPath);
                    b = true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    b = false;
                }
                return b;
            }

            @Override
            public void onPostExecute(Boolean isAllRight) {
                // The temporary file is removed on the UI thread whether or not the upload worked.
                // It is still null when creating it failed.
                if (localPath != null) new File(localPath).delete();
                if (isAllRight) {
                    asyncUpdateList();
                } else CroutonHelper.showText(mActivity, error);
                super.onPostExecute(isAllRight);
            }
        }.execute();
    }

    public final AsyncTask<Void, Void, Boolean> asyncOpenFile(final String fileName, final String type) {
        return new AsyncTask<Void, Void, Boolean>() {
            final MyProgressDialog mProgressDialog = new MyProgressDialog(mActivity);
            File file;
            Exception error;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                NotificationHelper.adviseTurboEditor(mActivity);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(getString(R.string.caricamento));
                if (!mActivity.isFinishing()) mProgressDialog.show();
            }

            @Override
            public Boolean doInBackground(Void... params) {
                Boolean b;
                try {
                    // The file is assigned before the name check, so onPostExecute can read its
                    // path even when the check throws. A name that passes stays directly inside
                    // the app's temp folder.
                    file = new File(MyApp.getApp(mActivity).getTempDir(), fileName);
                    if (!isPlainFileName(fileName))
                        throw new IOException("Invalid file name: " + fileName);
                    client.downloadFile(StringHelper.join(currentFolder, fileName), file.getAbsolutePath());
                    b = true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    b = false;
                }
                return b;
            }

            @Override
            public void onPostExecute(Boolean allWorked) {
                mProgressDialog.dismiss();
                String filePath = file.getAbsolutePath();
                if (allWorked) {
                    // The download reported success but no readable copy exists. A message is
                    // shown and no viewer is started.
                    if (!file.exists() || !file.canRead()) {
                        CroutonHelper.showText(mActivity, getString(R.string.err_cant_open_the_file));
                        return;
                    }
                    // The client and local path are handed to IntentHelper, and the id is the
                    // file's length plus its modification time. For example, 2048 bytes and a time
                    // of 5000 give 7048.
                    IntentHelper.addClient(client);
                    IntentHelper.addFilePath(filePath);
                    OpenFileHelper.setId(file.length() + file.lastModified());
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String ext = FileHelper.getExtension(fileName);
                    @SuppressWarnings("ConstantConditions")
                    String mimetype = mime.getMimeTypeFromExtension(ext);
                    // "code" always opens as text/plain. Other types use the MIME type looked up
                    // from the extension, which may be null for unknown extensions.
                    if (type.equals("code")) mimetype = "text/plain";
                    intent.setDataAndType(Uri.fromFile(file), mimetype);
                    // If no app handles the chosen type, the start throws. The retry opens the
                    // file as text/plain, and a second failure escapes onPostExecute.
                    try {
                        // Started through the activity, so the result goes to the activity's
                        // onActivityResult under OPEN_FILE_CODE.
                        mActivity.startActivityForResult(intent, OPEN_FILE_CODE);
                    } catch (Exception ex) {
                        mimetype = "text/plain";
                        intent.setDataAndType(Uri.fromFile(file), mimetype);
                        mActivity.startActivityForResult(intent, OPEN_FILE_CODE);
                    }
                    EventBus.getDefault().post(new AnotherEditorOpenedEvent());
                } else CroutonHelper.showText(mActivity, error);
                super.onPostExecute(allWorked);
            }
        }.execute();
    }

    public final AsyncTask<Void, Void, Boolean> asyncRenameFile(final String from, final String to) {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            public Boolean doInBackground(Void... params) {
                Boolean b;
                try {
                    // from and to are passed as given: names for a rename in the current folder,
                    // or full paths from a move or paste.
                    client.rename(from, to);
                    b = true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                    b = false;
                }
                return b;
            }

            @Override
            public void onPostExecute(Boolean isAllRight) {
                if (isAllRight) {
                    asyncUpdateList();
                } else CroutonHelper.showText(mActivity, error);
                super.onPostExecute(isAllRight);
            }
        }.execute();
    }

    public final AsyncTask<Void, Void, Boolean> asyncUpdateList() {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;
            String folder;
            // The formats belong to this task instance and are used from its background step only,
            // so the listing does not share a SimpleDateFormat between threads.
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");
            DecimalFormat df = new DecimalFormat("#.##");
            LinkedList<AdapterDetailedList.FileDetail> loadedList;
            // Entries are collected off the UI thread into this map and copied into savedList only
            // in onPostExecute.
            AbstractMap<String, ServerFile> tempList = new HashMap<>();

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                try {
                    // getString throws IllegalStateException when the fragment is not attached,
                    // and folder rows then get an empty label.
                    folder = getString(R.string.folder);
                } catch (IllegalStateException ex) {
                    folder = "";
                }
                // Any open selection is ended because the rows are about to be replaced and the
                // checked names may no longer exist.
                if (mActionMode != null) mActionMode.finish();
            }

            @Override
            public Boolean doInBackground(Void... params) {
                Boolean b;
                try {
                    loadedList = new LinkedList<>();
                    LinkedList<AdapterDetailedList.FileDetail> fileDetails = new LinkedList<>();
                    LinkedList<ServerFile> serverDirs = new LinkedList<>();
                    LinkedList<ServerFile> serverFiles = new LinkedList<>();

                    // currentFolder is updated from the server before listing. An empty answer
                    // fails the listing, which then closes the connection.
                    currentFolder = client.pwd();

                    if (TextUtils.isEmpty(currentFolder)) {
                        error = new IOException("Can not print working directory");
                        b = false;
                    } else {

                        LinkedList<ServerFile> files = client.list();

                        // Sort ids 0 to 3 choose name, date, size or type. Any other stored id
                        // keeps the server's own order.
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
                        }

                        // Unit codes 1 to 4 give B, KB, MB and GB with two decimals at most. For
                        // example, 1,572,864 bytes with code 3 shows "1.5 MB". Any other code
                        // leaves unitValue at 0 and uses byteCountToDisplaySize.
                        int fileSizeUnit = PreferenceHelper.getFileSizeUnit(mActivity);
                        long unitValue = 0;
                        String unitName = "";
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
                        }

                        for (ServerFile file : files) {
                            // Folders and links become rows labelled with the folder text and no
                            // date. Files get a size and a date. Every entry goes into tempList by
                            // name, so a repeated name keeps the last one.
                            if (file.isFolder() || file.isLink()) {
                                loadedList.add(new AdapterDetailedList.FileDetail(file.getName(), folder, ""));
                                serverDirs.add(file);
                            } else {
                                String fileSize;
                                if (unitValue > 0)
                                    fileSize = df.format(((double) file.getSize()) / unitValue) + " " + unitName;
                                else
                                    fileSize = FileUtils.byteCountToDisplaySize(file.getSize());
                                String date = format.format(file.getTime());
                                fileDetails.add(new AdapterDetailedList.FileDetail(file.getName(), fileSize, date));
                                serverFiles.add(file);
                            }
                            tempList.put(file.getName(), file);
                        }
                        serverDirs.addAll(serverFiles);
                        // Folder rows are sorted by name whatever sort is chosen, then file rows
                        // are appended in the chosen order, so folders always come first. For
                        // example, with sort by size, folders are in name order and files in size
                        // order.
                        Collections.sort(loadedList, getFolderDetailComparator());
                        loadedList.addAll(fileDetails);
                        b = true;
                    }
                } catch (Exception ex) {
                    Log.e("A0A", ex.getMessage(), ex);
                    error = ex;
                    b = false;
                }
                return b;
            }

            @Override
            public void onPostExecute(Boolean allWorked) {
                // Clears leftover croutons, such as the log-in message, and ends the
                // pull-to-refresh animation on both success and failure.
                Crouton.cancelAllCroutons();
                mPullToRefreshAttacher.setRefreshComplete();
                if (allWorked) {
                    // savedList is replaced here, on the UI thread that reads it, and only after
                    // a successful listing, so a failed listing keeps the old map.
                    savedList.clear();
                    savedList.putAll(tempList);
                    // isRoot is passed to the adapter, which receives whether the folder is "/".
                    boolean isRoot = currentFolder.equals("/");
                    setBreadcrumbAdapter(currentFolder);
                    int layoutId;
                    // List type 0 uses single-line details, 1 two-line details, 2 single-line
                    // simple rows, and any other value falls back to two-line details.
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
                    mAdapter = new AdapterDetailedList(mActivity, layoutId, loadedList, isDarkTheme, isRoot);
                    mListView.setAdapter(mAdapter);
                    // The scroll position is restored only when dontSaveList was set, by going up
                    // or changing the sort, and the last saved position is non-negative. The flag
                    // is cleared after every successful listing.
                    if (savedPositions.size() > 0 && savedPositions.getLast() >= 0 && dontSaveList) {
                        mListView.setSelection(savedPositions.getLast());
                    }
                    dontSaveList = false;
                } else {
                    CroutonHelper.showText(mActivity, error);
                    // A failed listing shows the error and closes the connection through the full
                    // screen reset.
                    closeTheClient(false);
                }
                super.onPostExecute(allWorked);
            }

            void setBreadcrumbAdapter(String path) {
                // "/pub/docs" splits to ["", "pub", "docs"] and the first slot becomes "/". "/"
                // splits to an empty array, which is replaced by ["/"].
                String[] folders = path.split("/");
                if (folders == null || folders.length == 0) folders = new String[]{"/"};
                else folders[0] = "/";
                breadcrumAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, folders);
                breadcrumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                if (mBreadcrumb != null) {
                    mBreadcrumb.setAdapter(breadcrumAdapter);
                    // Selecting the last segment fires onItemSelected, which sees the current
                    // folder and changes nothing.
                    mBreadcrumb.setSelection(breadcrumAdapter.getCount() - 1);
                }
            }
        }.execute();
    }

    public final AsyncTask<Void, Void, Boolean> asyncUpDirectory() {
        return new AsyncTask<Void, Void, Boolean>() {
            Exception error;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            public Boolean doInBackground(Void... params) {
                Boolean b;
                try {
                    // At the root, or before any listing, the task fails with no exception.
                    // onPostExecute still shows the message and closes the connection.
                    if (currentFolder == null || currentFolder.equals("/"))
                        b = false;
                    else {
                        client.cdup();
                        b = true;
                    }
                } catch (Exception e) {
                    error = e;
                    Log.e("A0A", e.getMessage(), e);
                    b = false;
                }
                return b;
            }

            @Override
            public void onPostExecute(Boolean allWorked) {
                if (allWorked) {
                    // Going up asks the next listing to restore the saved scroll position.
                    dontSaveList = true;
                    asyncUpdateList();
                } else {
                    CroutonHelper.showText(mActivity, error);
                    closeTheClient(false);
                }
                super.onPostExecute(allWorked);
            }
        }.execute();
    }

    public final ActionMode.Callback getActionMode() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                boolean shown = false;
                // The menu is rebuilt on every invalidate. No selection ends the mode, one folder
                // or one file gets its own menu, several items share one, and the title shows the
                // count.
                menu.clear();
                LinkedList<ServerFile> fileList = getSelectedFiles();
                int size = fileList.size();
                if (size == 0) mActionMode.finish();
                else {
                    mode.setTitle(String.format(getString(R.string.number_of_things_selected), size));
                    if (size == 1) {
                        boolean isDir = fileList.getFirst().isFolder();
                        if (isDir) mActivity.getMenuInflater().inflate(R.menu.actionmode_folder, menu);
                        else mActivity.getMenuInflater().inflate(R.menu.actionmode_file, menu);
                    } else if (size > 1)
                        mActivity.getMenuInflater().inflate(R.menu.actionmode_files, menu);
                    shown = true;
                }
                return shown;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = false;
                int id = item.getItemId();
                if (id == R.id.im_download) {
                    // Each action reads the selection before finishing the mode, because
                    // onDestroyActionMode clears the adapter's checked rows.
                    showDialogDownload(getSelectedFiles());
                    mActionMode.finish();
                    handled = true;
                } else if (id == R.id.im_delete) {
                    LinkedList<String> fileNames = new LinkedList<>();
                    LinkedList<ServerFile> files = getSelectedFiles();
                    for (ServerFile file : files) fileNames.add(file.getName());
                    showDialogDelete(files, fileNames.toArray(new String[fileNames.size()]));
                    mActionMode.finish();
                    handled = true;
                } else if (id == R.id.im_rename) {
                    // Rename and info act on the first selected entry, since their menus appear
                    // only when exactly one item is selected.
                    showDialogEditText(getSelectedFiles().getFirst().getName(), EditTextDialog.Actions.Rename);
                    mActionMode.finish();
                    handled = true;
                } else if (id == R.id.im_info) {
                    showDialogFileInfo(getSelectedFiles().getFirst());
                    mActionMode.finish();
                    handled = true;
                } else if (id == R.id.im_cut) {
                    LinkedList<ServerFile> files = getSelectedFiles();
                    // Cut only queues entries with the full paths they had when cut, so they can
                    // be pasted into whichever folder is open later. Refreshing the menu reveals
                    // paste.
                    for (ServerFile file : files) filesToCut.addLast(file);
                    mActionMode.finish();
                    mActivity.invalidateOptionsMenu();
                    handled = true;
                } else if (id == R.id.im_create_remote_folder) {
                    showDialogEditText(getSelectedFiles().getFirst().getName(), EditTextDialog.Actions.NewRemoteFolder);
                    mActionMode.finish();
                    handled = true;
                } else if (id == R.id.im_copy_url) {
                    StringBuilder url = new StringBuilder();
                    String protocol = null;
                    switch (getProtocol()) {
                        case FTP:
                            protocol = "ftp://";
                            break;
                        case SFTP:
                            protocol = "sftp://";
                            break;
                    }
                    try {
                        url.append(protocol).append(client.getUsername()).append("@").append(client.getHost()).append(":").append(client.getPort()).append(currentFolder);
                    } catch (Exception ex) {
                        Log.e("A0A", ex.getMessage(), ex);
                    }
                    ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("url", url);
                    clipboard.setPrimaryClip(clip);
                    mActionMode.finish();
                    handled = true;
                }
                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Every way of leaving selection ends here. It clears the field so the next long
                // press starts a new mode, unchecks all rows and leaves selection mode.
                mActionMode = null;
                mAdapter.clearSelection();
                inSelectionMode = false;
            }
        };
    }

}
