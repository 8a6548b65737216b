/*
 * Tests that settings chosen on the preferences screen change how Home's panels and theme look,
 * and that a large screen shows the account beside the local panel. Each test starts from a fresh
 * process with one FTP account, "box", backed by a local FTP server. The remote root holds a
 * 1536-byte r.bin, and a new local folder holds a 1536-byte l.bin. A setting only counts once Home
 * has gone behind another screen and come back, or been started again, and the account has been
 * reopened.
 */
package library.turboclient.fragments;

import static library.turboclient.fragments.Panels.find;
import static library.turboclient.fragments.Panels.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import library.turboclient.MyApp;
import library.turboclient.R;
import library.turboclient.activities.PreferenceOfApplication;
import library.turboclient.support.FtpTestServer;
import library.turboclient.support.HomeDriver;
import library.turboclient.utils.FileHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Backing folder of the FTP server; its files are what the remote panel lists.
     */
    File remoteRoot;
    /**
     * Local folder set as the account's default_local_folder, so the local panel lists l.bin.
     */
    File local;
    FtpTestServer ftp;
    /**
     * Home under test; stays null until a test starts it, and close() checks for that.
     */
    HomeDriver app;

    @Before
    public void fresh() throws Exception {
        // Clears the accounts store helper, the shown local folder and the store's purchase state,
        // so nothing carries over from an earlier test.
        HomeDriver.freshProcess();
        remoteRoot = FtpTestServer.tempFolder("remote");
        Files.write(new File(remoteRoot, "r.bin").toPath(), new byte[1536]);
        // System.nanoTime() gives each run its own folder under the SD card root, so leftover
        // files from earlier runs never show up in the panel.
        local = new File(FileHelper.SD_CARD_ROOT, "local" + System.nanoTime());
        local.mkdirs();
        Files.write(new File(local, "l.bin").toPath(), new byte[1536]);
        ftp = new FtpTestServer(remoteRoot);
        // The trailing strings are key/value pairs that storeAccount writes into the account row
        // as they stand.
        HomeDriver.storeFtp("box", ftp.port, "secret", "protocolo", "FTP", "tipo_connessione", "PAS",
                "default_local_folder", local.getAbsolutePath());
    }

    @After
    public void close() {
        // Home is finished before the server stops, so no transfer is still using the server when
        // it goes away.
        if (app != null) app.finish();
        ftp.stop();
    }

    /**
     * Opens the preferences through Home's menu item. The activity is built from the intent Home
     * actually started, so it gets whatever extras Home passes.
     */
    PreferenceOfApplication settingsScreen() {
        shadowOf(app.home).clickMenuItem(R.id.im_app_preferences);
        Intent intent = shadowOf(app.home).getNextStartedActivity();
        return Robolectric.buildActivity(PreferenceOfApplication.class, intent).setup().get();
    }

    @Test
    public void thePanelsFollowTheSettings() {
        app = HomeDriver.start();
        app.openAccount("box");
        RemoteFragment remote = find(app.home, RemoteFragment.class);
        // With the default settings, the 1536-byte file shows as "1 KB".
        assertEquals("1 KB", ((TextView) Panels.row(remote.mListView, "r.bin").findViewById(R.id.detail)).getText());
        assertEquals(View.VISIBLE, remote.mBreadcrumb.getVisibility());

        // ListPreference.setValue and CheckBoxPreference.setChecked save straight to the shared
        // preferences, so no save step is needed.
        PreferenceOfApplication settings = settingsScreen();
        ((ListPreference) settings.findPreference("list_type")).setValue("0");
        ((ListPreference) settings.findPreference("unit_measurement_file_size")).setValue("2");
        ((CheckBoxPreference) settings.findPreference("show_navigation_breadcrumb")).setChecked(false);
        // Home reads the settings again only when it comes back; the account is then reopened so
        // that a new RemoteFragment is built.
        app.leaveAndComeBack();
        app.openAccount("box");
        remote = find(app.home, RemoteFragment.class);
        View row = Panels.row(remote.mListView, "r.bin");
        // After unit_measurement_file_size "2", the same 1536 bytes show as "1.5 KB".
        assertEquals("1.5 KB", ((TextView) row.findViewById(R.id.detail)).getText());
        // With list_type "0", the label is the second child of the detail view's parent.
        assertEquals(R.id.label, ((android.view.ViewGroup) row.findViewById(R.id.detail).getParent()).getChildAt(1).getId());
        assertEquals(View.GONE, remote.mBreadcrumb.getVisibility());
        LocalFragment localPanel = find(app.home, LocalFragment.class);
        // The breadcrumb setting applies to the local panel as well as the remote one.
        assertEquals(View.GONE, localPanel.breadcrumb.getVisibility());
        assertEquals("1.5 KB", ((TextView) Panels.row(localPanel.mListView, "l.bin").findViewById(R.id.detail)).getText());

        ((ListPreference) settingsScreen().findPreference("list_type")).setValue("2");
        app.leaveAndComeBack();
        app.openAccount("box");
        remote = find(app.home, RemoteFragment.class);
        assertTrue(rows(remote.mListView).contains("r.bin"));
        // With list_type "2", the file is still listed but its row has no detail view.
        assertNull(Panels.row(remote.mListView, "r.bin").findViewById(R.id.detail));
    }

    @Test
    public void theDarkThemeAppliesToHome() {
        app = HomeDriver.start();
        ((ListPreference) settingsScreen().findPreference("tema_app")).setValue("dark");
        // The theme is applied when the activity is created, so Home is finished and started again
        // instead of brought back.
        app.finish();
        app = HomeDriver.start();
        TypedValue background = new TypedValue();
        app.home.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        // The window background resolves to the dark colour resource.
        assertEquals(R.color.dark_background, background.resourceId);
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheAccountStandsBesideTheLocalPanel() {
        app = HomeDriver.start();
        assertTrue(MyApp.getApp(app.home).getIsTablet());
        assertTrue(app.home.getFragmentManager().findFragmentById(R.id.fragment_detail) instanceof EmptyRemoteFragment);
        assertTrue(find(app.home, LocalFragment.class).isVisible());
        app.openAccount("box");
        RemoteFragment remote = find(app.home, RemoteFragment.class);
        assertTrue(app.home.getFragmentManager().findFragmentById(R.id.fragment_detail) == remote);
        assertTrue(rows(remote.mListView).contains("r.bin"));
        shadowOf(app.home).clickMenuItem(R.id.im_disconnect);
        // Disconnect work runs in the background, so the test waits for it before checking the
        // slot.
        HomeDriver.settle();
        assertTrue(app.home.getFragmentManager().findFragmentById(R.id.fragment_detail) instanceof EmptyRemoteFragment);
    }
}
