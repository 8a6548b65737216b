/*
 * Hosts the main screen of an FTP/SFTP client. A side drawer lists the saved accounts, and picking
 * one shows a remote panel, either in a detail pane on tablets or in a ViewPager on handsets.
 * onCreate runs setupTheme, then setupJavaCode, then setupViews. onStart rebuilds the drawer from
 * the two content-provider tables and records in ftpAccounts how many FTP rows come first. Drawer
 * clicks use that count to map list positions back to table rows. Delete, duplicate, edit and
 * upload run as AsyncTasks, and the delete and duplicate tasks refresh the list when they finish.
 * EventBus events are received only between onResume and onPause.
 */
package library.turboclient.activities.abstracts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import library.turboclient.MyApp;
import library.turboclient.R;
import library.turboclient.activities.AInApp;
import library.turboclient.activities.AboutActivity;
import library.turboclient.activities.PreferenceAbout;
import library.turboclient.activities.PreferenceOfApplication;
import library.turboclient.android.adapter.MyPagerAdapter;
import library.turboclient.android.adapter.NsMenuAdapter;
import library.turboclient.android.bus.AnotherEditorOpenedEvent;
import library.turboclient.android.bus.BackButtonPressedEvent;
import library.turboclient.android.bus.NewAccountSelectedEvent;
import library.turboclient.android.bus.OpenNavigationDrawerEvent;
import library.turboclient.android.bus.ResetViewPagerEvent;
import library.turboclient.fragments.EmptyRemoteFragment;
import library.turboclient.fragments.RemoteFragment;
import library.turboclient.fragments.dialog.DialogStandardFragment;
import library.turboclient.java.EnumProtocol;
import library.turboclient.java.InterfaceActivity;
import library.turboclient.java.InterfaceHome;
import library.turboclient.utils.AccountCredentials;
import library.turboclient.utils.CroutonHelper;
import library.turboclient.utils.Db;
import library.turboclient.utils.MimeTypes;
import library.turboclient.utils.PreferenceHelper;
import library.turboclient.utils.ThemeHelper;
import library.turboclient.utils.compat.ServerClient;
import library.turboclient.utils.helpers.IntentHelper;
import library.turboclient.utils.helpers.OpenFileHelper;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Subclasses supply the layout, the two content URIs, the account-settings activity class and the
 * interstitial hook. Most lifecycle and menu methods are final, so subclasses cannot change the
 * screen flow.
 */
public abstract class AbstractHome extends Activity implements InterfaceActivity, InterfaceHome {

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerList;
    public ActionBarDrawerToggle mDrawerToggle;
    public ViewPager mViewPager;
    /**
     * Number of FTP rows loaded by the last updateAccountsList. ProtocolPositionConverter needs it
     * to split drawer positions between the FTP and SFTP sections, so it must match the adapter
     * currently shown.
     */
    public int ftpAccounts;
    /**
     * Set by AnotherEditorOpenedEvent and consumed in onRestart, so the external-edit check runs
     * once per return from the other app.
     */
    boolean anotherEditorOpenedEvent;
    /**
     * Created in setupJavaCode and handed out through getPullToRefreshAttacher.
     */
    PullToRefreshAttacher mPullToRefreshAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("A0A", "@ActivityHome @onCreate");

        // The theme has to be set before super.onCreate creates the window, otherwise it would not
        // apply to this activity.
        setupTheme();
        super.onCreate(savedInstanceState);
        setupJavaCode();
        setupViews(savedInstanceState);
    }

    @Override
    public final void setupTheme() {
        ThemeHelper.setThemeWithWindowsBackground(this);
    }

    @Override
    public final void setupJavaCode() {

        // A second instance that is not the task root closes itself and skips the one-time setup
        // below.
        if (!isTaskRoot()) {
            finish();
        } else {
            // The user's MIME preference is a comma-separated string. It is split into the static
            // array that MimeTypes code reads.
            MimeTypes.USER_MIME_TEXT = PreferenceHelper.getUserMimeText(this).split(",");
            boolean isAmazon = false;
            // The package name "turboclient.free" marks the app as pro directly. Any other package
            // goes through the in-app purchase setup instead.
            if (isAmazon || getPackageName().equals("turboclient.free")) {
                MyApp.getApp(this).setIsPro(true);
            } else {
                // check inapp purchase
                new AInApp().setup(this);
            }

            mPullToRefreshAttacher = PullToRefreshAttacher.get(this);

            // The stored version defaults to the current one, so a first install reads back the
            // same value and shows no dialog. The dialog appears only when a stored version
            // differs, that is after an update.
            final String CURRENT_VERSION = AboutActivity.getCurrentVersion(this);
            SharedPreferences aboutActivityPreferences = getSharedPreferences("PREFS_ABOUT_ACTIVITY", Context.MODE_PRIVATE);
            String previousVersion = aboutActivityPreferences.getString("PREF_LAST_VERSION_KEY", CURRENT_VERSION);
            // The current version is written before the comparison, so the dialog shows once per
            // update and not on every launch.
            aboutActivityPreferences.edit().putString("PREF_LAST_VERSION_KEY", CURRENT_VERSION).commit();

            if (!previousVersion.equals(CURRENT_VERSION)) {
                openDialogFragment(new DialogStandardFragment());
            }
        }
    }

    @Override
    public final void setupViews(Bundle savedInstanceState) {
        // getLayoutId comes from the subclass and decides which views exist. On tablets
        // R.id.fragment_detail is used, and on handsets R.id.pager may be present instead.
        setContentView(getLayoutId());

        // Set up the ViewPager.
        mViewPager = (ViewPager) findViewById(R.id.pager);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawerList);

        final ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        boolean isTablet = MyApp.getApp(AbstractHome.this).getIsTablet();
        // A tablet's detail pane gets an empty placeholder only on a fresh start. After recreation
        // the FragmentManager restores whatever panel was there.
        if (isTablet && savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_detail, new EmptyRemoteFragment()).commit();
        } else {
            if (mViewPager != null) {

                // fix for multiple adapter setting
                if ((mViewPager.getAdapter()) == null) {
                    MyPagerAdapter mPagerAdapter = new MyPagerAdapter(AbstractHome.this, new EmptyRemoteFragment());
                    mViewPager.setPageTransformer(false, new MyZoomOutPageTransformer());
                    mViewPager.setAdapter(mPagerAdapter);
                    mViewPager.setCurrentItem(0);
                }
            }
        }

        // Besides drawing the drawer icon, the toggle swaps the action bar title while the drawer
        // is open. invalidateOptionsMenu makes onPrepareOptionsMenu rebuild the menu for the new
        // drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.seleziona_account, R.string.nome_app) {

            public void onDrawerClosed(View view) {
                ab.setTitle(getString(R.string.nome_app));
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                ab.setTitle(getString(R.string.seleziona_account));
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Open NavDrawer on First launch
        if (savedInstanceState == null) {
            // On a first launch the drawer opens so the user can pick an account right away, and
            // the title matches the open-drawer state.
            mDrawerLayout.openDrawer(Gravity.START);
            ab.setTitle(getString(R.string.seleziona_account));
        }

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Log.d("A0A", "@ActivityHome @onItemClick");

                // The clicked position counts the section headers, so it is converted to a row
                // index inside the FTP or SFTP table before loading credentials.
                int realPosition = new ProtocolPositionConverter(ftpAccounts).getRealPosition(position);
                EnumProtocol protocol = new ProtocolPositionConverter(ftpAccounts).getProtocolFromPosition(position);

                showDetails(realPosition, protocol);
            }

            void showDetails(int realPosition, EnumProtocol protocol) {
                Log.d("A0A", "@ActivityHome @showDetails");

                // NewAccountSelectedEvent is posted before the new panel is built, so listeners
                // react to the switch first. getAccount then reads the row synchronously on the UI
                // thread.
                mDrawerLayout.closeDrawer(Gravity.START);
                // emit event
                EventBus.getDefault().post(new NewAccountSelectedEvent());
                // prepare fragment to show
                Fragment mRemoteFragment = RemoteFragment.newInstance(getAccount(protocol, realPosition), protocol);
                // On tablets the detail fragment is replaced in place and never added to the back
                // stack. On handsets a new pager adapter is built around the remote fragment.
                if (MyApp.getApp(AbstractHome.this).getIsTablet()) {
                    getFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.fragment_detail, mRemoteFragment).commit();
                } else {

                    final MyPagerAdapter mPagerAdapter = new MyPagerAdapter(AbstractHome.this, mRemoteFragment);
                    mViewPager.setAdapter(mPagerAdapter);
                }
            }
        });

        mDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                Log.d("A0A", "@ActivityHome @onItemLongClick");

                // The switch index follows the order of entries in R.array.azioni_account: 0
                // deletes, 1 edits and 2 duplicates.
                AlertDialog d = new AlertDialog.Builder(AbstractHome.this).setItems(R.array.azioni_account, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Log.d("A0A", "@ActivityHome @onClick");

                        // Delete works by tag, taken from the row's title text. Edit and duplicate
                        // work by table row, taken from the converted position.
                        String selected = ((TextView) view.findViewById(R.id.menurow_title)).getText().toString();

                        int realPosition = new ProtocolPositionConverter(ftpAccounts).getRealPosition(position);
                        EnumProtocol protocol = new ProtocolPositionConverter(ftpAccounts).getProtocolFromPosition(position);

                        switch (item) {
                            case 0:
                                getAsyncDeleteAccount(protocol, selected).execute();
                                break;
                            case 1:
                                getAsyncEditAccount(protocol, realPosition).execute();
                                break;
                            case 2:
                                getAsyncDuplicateAccount(protocol, realPosition).execute();
                                break;
                        }
                    }
                }).create();

                d.show();
                // The long press is consumed, so the normal click does not open the account too.
                return true;
            }
        });
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        Log.d("A0A", "@ActivityHome @onPostCreate");

        super.onPostCreate(savedInstanceState);
        // syncState runs after the restored state is applied, so the drawer icon matches whether
        // the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public final void onStart() {
        Log.d("A0A", "@ActivityHome @onStart");

        super.onStart();
        // The account list is rebuilt on every start, so accounts added or changed in the settings
        // activity appear when this screen returns.
        updateAccountsList();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        Log.d("A0A", "@ActivityHome @onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onResume() {
        Log.d("A0A", "@ActivityHome @onResume");

        // Registering in onResume and unregistering in onPause means the onEvent methods receive
        // events only while this screen is in the foreground.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onRestart() {
        Log.d("A0A", "@ActivityHome @onRestart");

        super.onRestart();

        // checks if file was modified by external editor
        if (anotherEditorOpenedEvent) {
            // The flag is cleared first, so the check below runs at most once per external-editor
            // session, even when it returns early.
            anotherEditorOpenedEvent = false;

            File file;

            try {
                file = new File(IntentHelper.getFilePath());
                if (file == null) {
                    return;
                }
            } catch (Exception e) {
                Log.e("A0A", e.getMessage(), e);
                return;
            }

            final String fileName = file.getName();
            final String filePath = file.getAbsolutePath();
            long oldId = OpenFileHelper.getId();
            // File length plus last-modified time is compared with the id OpenFileHelper stored
            // when the file was opened. For example, a file of 100 bytes saved at time 5000 gives
            // 5100, and any change to either value alters the sum. If the two ids differ, the user
            // is asked whether to upload.
            long newId = file.length() + file.lastModified();
            if (newId != oldId) {
                Log.d("A0A", String.format("The File was changed, old id %s new id %s", oldId, newId));
                new AlertDialog.Builder(AbstractHome.this).setMessage(String.format(getString(R.string.file_modified), fileName))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only pro users can upload the changed file back. Others are
                                // shown the upgrade dialog.
                                if (MyApp.getApp(AbstractHome.this).getIsPro()) {
                                    getAsyncUploadFile(filePath, fileName).execute();
                                } else {
                                    AInApp.upgradeDialogFromOtherActivity(AbstractHome.this);
                                }

                            }
                        }).setNegativeButton(android.R.string.no, null).create().show();
            }
        }
    }

    @Override
    public final void onPause() {
        Log.d("A0A", "@ActivityHome @onPause");

        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public final void onBackPressed() {
        Log.d("A0A", "@ActivityHome @onBackPressed ");

        // While an account is open, back goes to that panel through BackButtonPressedEvent. With
        // no account open, back closes the activity.
        if (MyApp.getApp(AbstractHome.this).getCurrentProtocol() != EnumProtocol.NONE) {
            // an account is open: let its panel handle back
            EventBus.getDefault().post(new BackButtonPressedEvent());
        } else {
            finish();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        Log.d("A0A", "@ActivityHome @onPrepareOptionsMenu");

        // The menu is rebuilt from scratch on every invalidate, because the items depend on the
        // device type, the drawer state and the pager page.
        menu.clear();
        boolean isTablet = MyApp.getApp(AbstractHome.this).getIsTablet();
        // On tablets the local panel's items are always present next to the remote ones. The
        // remote items appear only when the drawer is closed and an account is open.
        if (isTablet) {

            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                getMenuInflater().inflate(R.menu.fragment_accountlist, menu);
            } else {
                // if host selected
                if (MyApp.getApp(AbstractHome.this).getCurrentProtocol() != EnumProtocol.NONE) {
                    getMenuInflater().inflate(R.menu.fragment_remotepanel, menu);
                }
            }

            getMenuInflater().inflate(R.menu.fragment_localpanel, menu);
            getMenuInflater().inflate(R.menu.activity_home, menu);

        } else {

            // handset
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                // On handsets only one panel's items are shown: the account list while the drawer
                // is open, the remote panel on page 0 with an account selected, and the local
                // panel on page 1.
                getMenuInflater().inflate(R.menu.fragment_accountlist, menu);
            } else if (mViewPager.getCurrentItem() == 0) {
                // if network account selected
                if (MyApp.getApp(AbstractHome.this).getCurrentProtocol() != EnumProtocol.NONE) {
                    getMenuInflater().inflate(R.menu.fragment_remotepanel, menu);
                }
            } else if (mViewPager.getCurrentItem() == 1) {
                getMenuInflater().inflate(R.menu.fragment_localpanel, menu);
            }

            getMenuInflater().inflate(R.menu.activity_home, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        // The drawer toggle gets the item first, so the home/up button opens or closes the drawer
        // instead of reaching the checks below.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            int id = item.getItemId();
            if (id == R.id.im_app_preferences) {
                startActivity(new Intent(AbstractHome.this, PreferenceOfApplication.class));
            } else if (id == R.id.im_info) {
                startActivity(new Intent(AbstractHome.this, PreferenceAbout.class));
            } else if (id == R.id.im_new_account_ftp) {
                launchNewAccountCreation(EnumProtocol.FTP);
            } else if (id == R.id.im_new_account_sftp) {
                launchNewAccountCreation(EnumProtocol.SFTP);
            } else {
                r = super.onOptionsItemSelected(item);
            }
        }
        return r;
    }

    @Override
    public final void finish() {
        Log.d("A0A", "@ActivityHome @finish");

        // The current protocol is reset on every finish, including the early finish of a non-root
        // instance and the back press with no account.
        MyApp.getApp(AbstractHome.this).resetCurrentProtocol();
        super.finish();
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }

    void openDialogFragment(DialogStandardFragment dialogStandardFragment) {

        // Any earlier dialog with the same tag is removed in the same transaction, so only one
        // changelog dialog is shown at a time.
        if (dialogStandardFragment != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("changelogdemo_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Create and show the dialog.
            dialogStandardFragment.show(ft, "changelogdemo_dialog");

        }
    }

    /**
     * A new adapter with an empty remote fragment brings the handset pager back to its state
     * before an account was selected.
     */
    public final void onEvent(final ResetViewPagerEvent ev) {
        Log.d("A0A", "@ActivityHome @ResetViewPagerEvent");

        MyPagerAdapter mPagerAdapter = new MyPagerAdapter(AbstractHome.this, new EmptyRemoteFragment());
        mViewPager.setAdapter(mPagerAdapter);
    }

    public final void onEvent(final OpenNavigationDrawerEvent ev) {
        Log.d("A0A", "@ActivityHome @OpenNavigationDrawerEvent");

        mDrawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Only the flag is set here. The file check waits for onRestart, when the user comes back from
     * the other editor.
     */
    public final void onEvent(AnotherEditorOpenedEvent ev) {
        Log.d("A0A", "@ActivityHome @AnotherEditorOpenedEvent");

        anotherEditorOpenedEvent = true;
    }

    @Override
    public final void launchNewAccountCreation(EnumProtocol protocol) {
        // Account preferences are cleared first, so the settings screen opened with ACTION_INSERT
        // starts blank instead of showing the last edited account.
        PreferenceHelper.clearAccountPreferences(this);
        Intent toSetup = new Intent(AbstractHome.this, getPrefereceClientClass()).setAction(Intent.ACTION_INSERT).putExtra("protocolo", protocol);
        startActivity(toSetup);
    }

    @Override
    public final void updateAccountsList() {
        Log.d("A0A", "@ActivityHome @updateAccountsList");
        // The counter restarts at zero and counts only FTP rows. The drawer therefore has the FTP
        // header, then ftpAccounts rows, then the SFTP header and its rows.
        ftpAccounts = 0;
        NsMenuAdapter mAdapter = new NsMenuAdapter(AbstractHome.this);

        // load the FTP and SFTP accounts
        CursorLoader cl = new CursorLoader(AbstractHome.this, getFtpContentUri(), Db.FTP_SEARCH, null, null, null);
        // loadInBackground is called directly, so the query runs synchronously on the calling
        // thread rather than through a LoaderManager.
        Cursor c = cl.loadInBackground();
        // A header is added only when its table has rows. With no FTP accounts the SFTP header
        // sits at position 0, which ProtocolPositionConverter relies on.
        if (c.moveToFirst()) {
            mAdapter.addHeader("FTP");
            do {
                NsMenuAdapter.NsMenuItemModel mItem = new NsMenuAdapter.NsMenuItemModel(c.getString(c.getColumnIndex("tag")), c.getString(c.getColumnIndex("host")));
                mAdapter.addItem(mItem);
                ftpAccounts++;
            } while (c.moveToNext());
        }
        c.close();

        CursorLoader cl1 = new CursorLoader(AbstractHome.this, getSftpContentUri(), Db.SFTP_SEARCH, null, null, null);
        c = cl1.loadInBackground();
        if (c.moveToFirst()) {
            mAdapter.addHeader("SFTP");
            do {
                NsMenuAdapter.NsMenuItemModel mItem = new NsMenuAdapter.NsMenuItemModel(c.getString(c.getColumnIndex("tag")), c.getString(c.getColumnIndex("host")));
                mAdapter.addItem(mItem);
            } while (c.moveToNext());
        }
        c.close();

        // The empty view shows when the adapter has no items, which is when both tables are empty
        // and no header was added.
        if (mDrawerList != null) {
            mDrawerList.setEmptyView(findViewById(android.R.id.empty));
            mDrawerList.setAdapter(mAdapter);
        }
    }

    @Override
    public final AccountCredentials getAccount(EnumProtocol protocol, int row) {

        String tag = "";
        String username = "";
        String password = "";
        String host = "";
        int port = 0;
        String root = "";
        String localPath = "";
        String connectionType = "";
        String protocolType = "";
        String privateKey = "";
        String passphrase = "";
        boolean usePassphrase = false;

        Cursor c = null;
        Uri uri = null;
        String[] projection = null;

        // Each protocol picks its table, its projection and a default port: 21 for FTP and 22 for
        // SFTP. The default is kept if the stored port cannot be parsed.
        switch (protocol) {
            case FTP:
                uri = getFtpContentUri();
                projection = Db.FTP_SEARCH;
                port = 21;
                break;
            case SFTP:
                uri = getSftpContentUri();
                projection = Db.SFTP_SEARCH;
                port = 22;
                break;
            default:
                throw new IllegalArgumentException("error nel protocollo");
        }

        // The whole table is queried without a sort order, and the cursor is moved to the
        // requested row. Row indexes therefore follow the same order that updateAccountsList
        // displayed.
        c = getContentResolver().query(uri, projection, null, null, null);
        c.moveToPosition(row);

        // A non-numeric port string causes a NumberFormatException, which is swallowed, leaving
        // the protocol's default port.
        try {
            port = Integer.valueOf(c.getString(c.getColumnIndex("port")));
        } catch (NumberFormatException ne) {
        }

        switch (protocol) {
            case FTP:
                connectionType = c.getString(c.getColumnIndex("tipo_connessione"));
                protocolType = c.getString(c.getColumnIndex("protocolo"));
                break;
            case SFTP:
                privateKey = c.getString(c.getColumnIndex("private_key"));
                usePassphrase = c.getInt(c.getColumnIndex("use_passphrase")) == 1;
                break;
        }

        tag = c.getString(c.getColumnIndex("tag"));
        username = c.getString(c.getColumnIndex("username"));
        // Passwords are stored Base64-encoded and decoded here into plain text for
        // AccountCredentials.
        password = new String(Base64.decode(c.getString(c.getColumnIndex("password")).getBytes(), Base64.DEFAULT));
        host = c.getString(c.getColumnIndex("host"));
        root = c.getString(c.getColumnIndex("root"));
        localPath = c.getString(c.getColumnIndex("default_local_folder"));
        c.close();

        // The passphrase is never read from the row, so it is always the empty string here.
        return new AccountCredentials(tag, username, password, host, port, root, localPath, connectionType, protocolType, privateKey, passphrase, usePassphrase);
    }

    @Override
    public AsyncTask<Void, Void, Void> getAsyncEditAccount(final EnumProtocol protocol, final int row) {

        return new AsyncTask<Void, Void, Void>() {
            String tag;

            @Override
            public Void doInBackground(Void... params) {
                // The row is read on the background thread and copied into the shared account
                // preferences. The settings activity opened in onPostExecute then starts with
                // these values.
                AccountCredentials credentials = getAccount(protocol, row);
                tag = credentials.tag;
                SharedPreferences.Editor editor = PreferenceHelper.getEditor(AbstractHome.this);
                switch (protocol) {
                    case FTP:
                        editor.putString("protocolo", credentials.protocolType).putString("tipo_connessione", credentials.connectionType);
                        break;
                    case SFTP:
                        editor.putString("private_key", credentials.privateKey);
                        editor.putBoolean("use_passphrase", credentials.usePassphrase);
                        break;
                    default:
                }

                editor.putString("tag", credentials.tag)
                        .putString("username", credentials.username).putString("password", credentials.password)
                        .putString("host", credentials.host).putString("port", String.valueOf(credentials.port))
                        .putString("root", credentials.root).putString("default_local_folder", credentials.localFolder)
                        .commit();
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // The settings activity is started only after the preferences are committed. It
                // receives the protocol and the original tag, which identify the account being
                // edited.
                startActivity(new Intent(AbstractHome.this, getPrefereceClientClass()).setAction(Intent.ACTION_EDIT).putExtra("protocolo", protocol).putExtra("tag", tag));
                super.onPostExecute(result);
            }
        };

    }

    // row position
    @Override
    public AsyncTask<Void, Void, Void> getAsyncDuplicateAccount(final EnumProtocol protocol, final int row) {
        return new AsyncTask<Void, Void, Void>() {
            String error = "";

            @Override
            public Void doInBackground(Void... params) {
                Uri uri = null;
                String[] projection = null;

                // The same table and projection as getAccount are chosen, so the row index refers
                // to the same record the drawer showed.
                switch (protocol) {
                    case FTP:
                        uri = getFtpContentUri();
                        projection = Db.FTP_SEARCH;
                        break;
                    case SFTP:
                        uri = getSftpContentUri();
                        projection = Db.SFTP_SEARCH;
                        break;
                    default:
                        new IllegalArgumentException("error nel protocollo");
                        break;
                }

                try {
                    Cursor c = getContentResolver().query(uri, projection, null, null, null);
                    ContentValues map = null;
                    // If the row no longer exists, map stays null and reading its tag throws a
                    // NullPointerException, once the cursor is closed. That exception is caught
                    // below and its message is shown.
                    if (c.moveToPosition(row)) {
                        map = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, map);
                    }

                    // All existing tags are collected first, so the new tag can be checked against
                    // every account of this protocol.
                    Set<String> tags = new HashSet<String>();
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                        tags.add(c.getString(c.getColumnIndex("tag")));
                    c.close();

                    // Example: with tags {home, home2}, copying "home" tries "home2", which is
                    // taken, then "home22", which is free and is kept.
                    String tag = (String) map.get("tag");
                    // The copy gets the tag with "2" appended, again while another account has
                    // it: edit and delete find an account by its tag.
                    do {
                        tag += "2";
                    } while (tags.contains(tag));
                    map.put("tag", tag);
                    // The _id column is removed so the provider gives the copy a new key instead
                    // of clashing with the original row.
                    map.remove("_id");

                    // The copy keeps every other column of the original row, including its encoded
                    // password.
                    getContentResolver().insert(uri, map);
                } catch (NullPointerException e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e.getMessage();
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // The list is refreshed only on success. Otherwise the caught exception's message
                // is shown as a Crouton.
                if (TextUtils.isEmpty(error)) {
                    updateAccountsList();
                } else {
                    CroutonHelper.showText(AbstractHome.this, error);
                }
                super.onPostExecute(result);
            }
        };
    }

    @Override
    public AsyncTask<Void, Void, Void> getAsyncDeleteAccount(final EnumProtocol protocol, final String tag) {

        return new AsyncTask<Void, Void, Void>() {
            String error = "";

            @Override
            public Void doInBackground(Void... params) {
                Uri uri = null;
                switch (protocol) {
                    case FTP:
                        uri = getFtpContentUri();
                        break;
                    case SFTP:
                        uri = getSftpContentUri();
                        break;
                    default:
                        new IllegalArgumentException("error nel protocollo");
                        break;
                }
                // The delete runs on the background thread. A NullPointerException from it is kept
                // as the message for onPostExecute.
                try {
                    // Every row with a matching tag is deleted; duplicates get tags of their own.
                    getContentResolver().delete(uri, "tag=?", new String[]{tag});
                } catch (NullPointerException e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e.getMessage();
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // On success the drawer is rebuilt, which also recounts ftpAccounts for later
                // position conversions.
                if (TextUtils.isEmpty(error)) {
                    updateAccountsList();
                } else {
                    CroutonHelper.showText(AbstractHome.this, error);
                }
                super.onPostExecute(result);
            }
        };

    }

    @Override
    public AsyncTask<Void, Void, Boolean> getAsyncUploadFile(final String filePath, final String fileName) {
        return new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog p_dialog;
            String error;

            @Override
            public void onPreExecute() {
                p_dialog = new ProgressDialog(AbstractHome.this);
                // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses
                // it.
                p_dialog.setCancelable(false);
                p_dialog.setMessage(getString(R.string.caricamento));
                p_dialog.show();
                super.onPreExecute();
            }

            @Override
            public Boolean doInBackground(Void... pos) {
                boolean isAllRight = false;
                try {
                    // The upload uses the ServerClient kept by IntentHelper, the same connection
                    // the file was opened through. The file keeps its name on the server.
                    ServerClient client = IntentHelper.getClient();
                    client.uploadFile(fileName, filePath);

                    isAllRight = true;
                } catch (Exception e) {
                    Log.e("A0A", e.getMessage(), e);
                    error = e.getMessage();
                }
                return isAllRight;
            }

            @Override
            public void onPostExecute(Boolean isAllRight) {
                p_dialog.dismiss();
                // Success requires both a true result and no recorded error message. Any exception
                // shows its message instead.
                if (isAllRight && TextUtils.isEmpty(error)) {
                    CroutonHelper.showText(AbstractHome.this, getString(R.string.fatto));
                    showInterstial();
                } else {
                    CroutonHelper.showText(AbstractHome.this, error);
                }
                super.onPostExecute(isAllRight);
            }
        };
    }

    /**
     * Shrinks and fades pages as they slide. Position is the page's offset in page widths: 0 is
     * centered, -1 is one page to the left and 1 is one page to the right.
     */
    public final static class MyZoomOutPageTransformer implements ViewPager.PageTransformer {

        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Pages further than one width away are fully transparent.
            if (position < -1) {
                view.setAlpha(0);

            } else if (position <= 1) {
                // Scale is 1 minus the offset, floored at 0.85. For example, position 0.1 gives
                // scale 0.9, and position 0.5 gives 0.85.
                final float MIN_SCALE = 0.85f;
                final float MIN_ALPHA = 0.5f;
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // The margins are the space freed by shrinking. The page is shifted toward the
                // center by the horizontal margin, minus half the vertical one.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // Alpha maps scale 0.85–1 onto 0.5–1. For example, scale 0.9 gives 0.5 + (0.05 /
                // 0.15) × 0.5 ≈ 0.67.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else {
                // page is off-screen to the right
                view.setAlpha(0);
            }
        }
    }

    /**
     * Maps a drawer position, which includes header rows, to a table row and a protocol. It uses
     * the FTP count recorded by updateAccountsList.
     */
    static final class ProtocolPositionConverter {
        final int ftpAccountsCount;

        public ProtocolPositionConverter(int ftpAccountsCount) {
            this.ftpAccountsCount = ftpAccountsCount;
        }

        public int getRealPosition(int position) {
            int realPosition;

            // With FTP rows, position 0 is the FTP header and rows 1..n map to FTP rows 0..n-1.
            // Position n+1 is the SFTP header, so SFTP rows start at n+2. Example with n = 3:
            // position 5 maps to SFTP row 0.
            if (ftpAccountsCount > 0) {
                // case FTP + SFTP
                if (position <= ftpAccountsCount) {
                    realPosition = position - 1;
                } else {
                    // Subtracting both headers and the FTP rows gives the SFTP row index. With no
                    // FTP rows, only the single SFTP header at position 0 is subtracted.
                    realPosition = position - ftpAccountsCount - 2;
                }
            } else {
                // case SFTP
                realPosition = position - 1;
            }
            return realPosition;
        }

        /**
         * Positions up to and including the FTP count belong to FTP. Every position after that,
         * and every position when there are no FTP rows, belongs to SFTP.
         */
        public EnumProtocol getProtocolFromPosition(int position) {
            EnumProtocol protocol;
            if (ftpAccountsCount > 0) {
                // case FTP + SFTP
                if (position <= ftpAccountsCount) {
                    protocol = EnumProtocol.FTP;
                } else {
                    protocol = EnumProtocol.SFTP;
                }
            } else {
                // case SFTP
                protocol = EnumProtocol.SFTP;
            }
            return protocol;
        }
    }

}
