/*
 * Tests tapping remote files served by a local FTP test server. A file of known type is downloaded
 * to the app's temp folder and opened in another app through ACTION_VIEW. An unknown extension
 * brings up a three-way choice instead. When the user returns from the editing app, a changed file
 * is offered for upload, and only a pro user's upload reaches the server. Each test writes five
 * small files to the server root and stores a passive-mode FTP account "box"; close stops both the
 * activity and the server.
 */
package library.turboclient.fragments;

import static library.turboclient.fragments.Panels.alert;
import static library.turboclient.fragments.Panels.alertItems;
import static library.turboclient.fragments.Panels.find;
import static library.turboclient.fragments.Panels.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import com.android.vending.billing.StoreBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import library.turboclient.MyApp;
import library.turboclient.R;
import library.turboclient.support.FtpTestServer;
import library.turboclient.support.HomeDriver;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    File remoteRoot;
    FtpTestServer ftp;
    HomeDriver app;

    @Before
    public void fresh() throws Exception {
        HomeDriver.freshProcess();
        remoteRoot = FtpTestServer.tempFolder("remote");
        // Each file holds "content of " followed by its name, so a download can be checked byte
        // for byte.
        for (String name : new String[]{"notes.txt", "song.mp3", "a.xyz", "b.xyz", "c.abc"})
            Files.write(new File(remoteRoot, name).toPath(), ("content of " + name).getBytes());
        ftp = new FtpTestServer(remoteRoot);
        HomeDriver.storeFtp("box", ftp.port, "secret", "protocolo", "FTP", "tipo_connessione", "PAS");
    }

    @After
    public void close() {
        if (app != null) app.finish();
        ftp.stop();
    }

    void openAccount() {
        app = HomeDriver.start();
        app.openAccount("box");
    }

    Intent tapRemote(String name) {
        tap(find(app.home, RemoteFragment.class).mListView, name);
        // Returns null when the tap started no activity, for example when a dialog was shown
        // instead.
        return shadowOf(app.home).getNextStartedActivity();
    }

    File temp(String name) throws Exception {
        return new File(MyApp.getApp(app.home).getTempDir(), name);
    }

    @Test
    public void opensRemoteFilesInAnotherApp() throws Exception {
        openAccount();
        Intent text = tapRemote("notes.txt");
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals(Uri.fromFile(temp("notes.txt")), text.getData());
        // The temp copy holds the server's exact bytes, so the viewer gets the full download.
        assertEquals("content of notes.txt", new String(Files.readAllBytes(temp("notes.txt").toPath())));
        NotificationManager notifications = (NotificationManager) app.home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening a file in another app also posts the editor advice notification.
        assertEquals(app.home.getString(R.string.advise_editor_title),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // The mp3 goes out as audio, with its type taken from MimeTypeMap.
        assertEquals("audio/mpeg", tapRemote("song.mp3").getType());

        // "open" makes the extension a text type for good
        assertNull(tapRemote("a.xyz"));
        // "xyz" is in no list, so no activity starts and the what-to-do dialog appears; choosing
        // item 0 lets b.xyz open as text straight away.
        assertEquals(app.home.getString(R.string.what_to_do), shadowOf(alert()).getTitle());
        Panels.clickAlertItem(0);
        assertEquals(Uri.fromFile(temp("a.xyz")), shadowOf(app.home).getNextStartedActivity().getData());
        assertEquals("text/plain", tapRemote("b.xyz").getType());

        // "open this time only" does not
        AlertDialog asked = alert();
        assertNull(tapRemote("c.abc"));
        // Comparing against the earlier dialog proves this tap showed a new prompt.
        assertTrue(alert() != asked);
        Panels.clickAlertItem(1);
        assertEquals(Uri.fromFile(temp("c.abc")), shadowOf(app.home).getNextStartedActivity().getData());
        asked = alert();
        assertNull(tapRemote("c.abc"));
        assertTrue(alert() != asked);

        // "download" asks where to download it
        Panels.clickAlertItem(2);
        // Item 2 leads to the question of where to download the file.
        assertEquals(app.home.getString(R.string.dove_scaricare), shadowOf(alert()).getTitle());
    }

    void editInAnotherApp(String name, boolean change) throws Exception {
        tapRemote(name);
        // The append happens between leave and comeBack, so the file has changed by the time the
        // app resumes.
        app.leave();
        if (change) Files.write(temp(name).toPath(), " edited".getBytes(), StandardOpenOption.APPEND);
        app.comeBack();
    }

    @Test
    public void aProUserSendsTheChangedFileBack() throws Exception {
        // Marks the billing service as purchased, so the app reports the user as pro.
        StoreBillingService.setPurchasedForTest(true);
        openAccount();
        assertTrue(MyApp.getApp(app.home).getIsPro());
        editInAnotherApp("notes.txt", true);
        // The prompt names the changed file. Confirming it uploads the temp copy over the server's
        // file.
        assertEquals(String.format(app.home.getString(R.string.file_modified), "notes.txt"), shadowOf(alert()).getMessage());
        Panels.pressAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("content of notes.txt edited", new String(Files.readAllBytes(new File(remoteRoot, "notes.txt").toPath())));
        assertTrue(app.showsSoon(app.home.getString(R.string.fatto)));
    }

    @Test
    public void anyoneElseGetsTheUpgradeDialog() throws Exception {
        openAccount();
        assertFalse(MyApp.getApp(app.home).getIsPro());
        editInAnotherApp("notes.txt", false);
        // With the file unchanged, no dialog shown so far may carry the "was changed" message.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) shown).getMessage()).contains("was changed"));

        editInAnotherApp("notes.txt", true);
        // A non-pro user who confirms the upload gets the upgrade dialog instead, and the server
        // file keeps its original content.
        Panels.pressAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.home.getString(R.string.upgrade_premium), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("content of notes.txt", new String(Files.readAllBytes(new File(remoteRoot, "notes.txt").toPath())));
        // the stand-in completes no purchase
        Panels.pressAlertButton(AlertDialog.BUTTON_POSITIVE);
        // Pressing upgrade ends in the unavailable message, and the user stays non-pro.
        assertTrue(app.showsSoon(app.home.getString(R.string.inapp_unavailable)));
        assertFalse(MyApp.getApp(app.home).getIsPro());
    }
}
