/*
 * Tests the remote panel against local FTP and SFTP test servers. The tests fill the servers' root
 * folders directly, so every server-side effect can be checked on disk. They cover browsing, the
 * breadcrumb, sorting, pull to refresh, back navigation, one set of file operations run over both
 * protocols, host-key checking, key login with a passphrase, password prompts and a failed login.
 * An FTP server is made for every test and stopped in close; each SFTP server is stopped in its
 * own finally block.
 */
package library.turboclient.fragments;

import static library.turboclient.fragments.Panels.alert;
import static library.turboclient.fragments.Panels.alertItems;
import static library.turboclient.fragments.Panels.answerNameDialog;
import static library.turboclient.fragments.Panels.file;
import static library.turboclient.fragments.Panels.find;
import static library.turboclient.fragments.Panels.longPress;
import static library.turboclient.fragments.Panels.nameDialogText;
import static library.turboclient.fragments.Panels.rows;
import static library.turboclient.fragments.Panels.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import library.turboclient.MyApp;
import library.turboclient.R;
import library.turboclient.java.EnumProtocol;
import library.turboclient.support.FtpTestServer;
import library.turboclient.support.HomeDriver;
import library.turboclient.support.SftpTestServer;

@RunWith(RobolectricTestRunner.class)
public class RemotePanelTest {

    static final long DAY = 24 * 3600 * 1000L;
    File root;
    FtpTestServer ftp;
    HomeDriver app;

    @Before
    public void fresh() throws Exception {
        HomeDriver.freshProcess();
        root = FtpTestServer.tempFolder("remote");
        ftp = new FtpTestServer(root);
    }

    @After
    public void close() {
        if (app != null) app.finish();
        ftp.stop();
    }

    RemoteFragment remote() {
        return find(app.home, RemoteFragment.class);
    }

    @Test
    public void opensAnFtpAccountAndBrowsesIt() throws Exception {
        new File(root, "Music").mkdir();
        file(root, "docs/sub/deep.txt", 1, DAY);
        file(root, "file10.txt", 100, 30 * DAY);
        file(root, "a.zip", 200, 20 * DAY);
        file(root, "file2.txt", 300, 10 * DAY);
        // Setting root to "/" makes the account open at the server's top folder.
        HomeDriver.storeFtp("box", ftp.port, "secret", "protocolo", "FTP", "tipo_connessione", "PAS", "root", "/");
        app = HomeDriver.start();
        app.openAccount("box");

        RemoteFragment remote = remote();
        // The action bar subtitle shows the connected host.
        assertEquals("127.0.0.1", app.home.getActionBar().getSubtitle());
        // At the account root there is no ".." row. "docs" sorting before "Music" shows letter
        // case is ignored, and file2 before file10 shows digits are compared as numbers.
        assertEquals(Arrays.asList("Home", "docs", "Music", "a.zip", "file2.txt", "file10.txt"), rows(remote.mListView));
        tap(remote.mListView, "docs");
        tap(remote.mListView, "sub");
        assertEquals("/docs/sub", remote.currentFolder);
        assertEquals(Arrays.asList("Home", "..", "deep.txt"), rows(remote.mListView));
        // Breadcrumb position 1 is /docs, one level above /docs/sub.
        remote.mBreadcrumb.getOnItemSelectedListener().onItemSelected(remote.mBreadcrumb, null, 1, 1);
        HomeDriver.settle();
        assertEquals("/docs", remote.currentFolder);
        tap(remote.mListView, "..");
        assertEquals("/", remote.currentFolder);
        tap(remote.mListView, "docs");
        tap(remote.mListView, "Home");
        assertEquals("/", remote.currentFolder);

        shadowOf(app.home).clickMenuItem(R.id.im_sortby_modification_date);
        HomeDriver.settle();
        // By date, folders stay first and the files run oldest first: file10 (30 days), a.zip
        // (20), file2 (10).
        assertEquals(Arrays.asList("Home", "docs", "Music", "file10.txt", "a.zip", "file2.txt"), rows(remote.mListView));
        shadowOf(app.home).clickMenuItem(R.id.im_sortby_size);
        HomeDriver.settle();
        // By size, the files run 100, 200 and 300 bytes, which here is the same order as by date.
        assertEquals(Arrays.asList("Home", "docs", "Music", "file10.txt", "a.zip", "file2.txt"), rows(remote.mListView).subList(0, 6));
        shadowOf(app.home).clickMenuItem(R.id.im_sortby_type);
        HomeDriver.settle();
        // By type, a.zip comes after both txt files, at the end of the list.
        assertEquals("a.zip", rows(remote.mListView).get(5));
        shadowOf(app.home).clickMenuItem(R.id.im_sortby_name);
        HomeDriver.settle();

        // A file added on the server after the listing appears only once the pull has refreshed
        // the list.
        file(root, "new.txt", 1, 0);
        Panels.pull(remote.mListView);
        assertTrue(rows(remote.mListView).contains("new.txt"));

        // back goes up, and at the root it closes the account
        tap(remote.mListView, "docs");
        app.home.onBackPressed();
        HomeDriver.settle();
        assertEquals("/", remote.currentFolder);
        app.home.onBackPressed();
        HomeDriver.settle();
        // Backing out at the root shows the err_occured text, opens the drawer and removes the
        // remote panel.
        assertTrue(app.showsSoon(app.home.getString(R.string.err_occured)));
        assertTrue(app.isDrawerOpen());
        assertNull(remote());
    }

    /**
     * New folder, new file, rename, cut and paste, delete with contents, info and copy URL.
     */
    void fileOperations(String tag, File root, String url) throws Exception {
        // old.txt is 7 bytes so the moved copy can be recognised by its length, and trash holds
        // nested contents so the delete must remove a whole subtree.
        file(root, "old.txt", 7, DAY);
        file(root, "trash/t1.txt", 1, DAY);
        file(root, "trash/inner/t2.txt", 1, DAY);
        new File(root, "dest").mkdir();
        app = HomeDriver.start();
        app.openAccount(tag);
        RemoteFragment remote = remote();
        assertEquals("/", remote.currentFolder);

        shadowOf(app.home).clickMenuItem(R.id.im_create_remote_folder);
        HomeDriver.settle();
        answerNameDialog(app.home, "made");
        assertTrue(new File(root, "made").isDirectory());
        // Creating a folder also opens it, so the test steps back with "..".
        assertEquals("/made", remote.currentFolder);
        tap(remote.mListView, "..");

        // This 5-byte local file has the same name as the remote file about to be created; the
        // assertion below checks it stays untouched.
        File localNamesake = file(new File(LocalFragment.currentFolder), "new.txt", 5, DAY);
        shadowOf(app.home).clickMenuItem(R.id.im_create_remote_file);
        HomeDriver.settle();
        answerNameDialog(app.home, "new.txt");
        assertTrue(new File(root, "new.txt").isFile());
        assertEquals(5, localNamesake.length());
        assertTrue(rows(remote.mListView).contains("new.txt"));

        longPress(remote.mListView, "old.txt");
        remote.mActionMode.getMenu().performIdentifierAction(R.id.im_rename, 0);
        HomeDriver.settle();
        assertEquals("old.txt", nameDialogText(app.home));
        answerNameDialog(app.home, "renamed.txt");
        assertTrue(new File(root, "renamed.txt").isFile());

        longPress(remote.mListView, "renamed.txt");
        remote.mActionMode.getMenu().performIdentifierAction(R.id.im_cut, 0);
        tap(remote.mListView, "dest");
        shadowOf(app.home).clickMenuItem(R.id.im_paste);
        HomeDriver.settle();
        // The 7-byte length shows that dest now holds the moved file.
        assertEquals(7, new File(root, "dest/renamed.txt").length());
        assertFalse(new File(root, "renamed.txt").exists());
        assertEquals(Arrays.asList("Home", "..", "renamed.txt"), rows(remote.mListView));
        tap(remote.mListView, "..");

        longPress(remote.mListView, "trash");
        remote.mActionMode.getMenu().performIdentifierAction(R.id.im_delete, 0);
        // Confirming the delete removes trash together with its nested folder and files on the
        // server.
        Panels.pressAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(root, "trash").exists());
        assertFalse(rows(remote.mListView).contains("trash"));

        longPress(remote.mListView, "new.txt");
        remote.mActionMode.getMenu().performIdentifierAction(R.id.im_info, 0);
        assertEquals("new.txt", alertItems().get(0));
        assertEquals("/", alertItems().get(1));
        // The new remote file is empty, and the info dialog lists its folder as "/".
        assertEquals("0 bytes", alertItems().get(3));

        longPress(remote.mListView, "dest");
        remote.mActionMode.getMenu().performIdentifierAction(R.id.im_copy_url, 0);
        ClipboardManager clipboard = (ClipboardManager) app.home.getSystemService(Context.CLIPBOARD_SERVICE);
        // For an item long-pressed at the root, the copied text is the protocol, user, host and
        // port followed by "/".
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(app.home).clickMenuItem(R.id.im_disconnect);
        HomeDriver.settle();
        // Disconnecting opens the drawer, clears the subtitle, resets the protocol to NONE and
        // shows the empty panel.
        assertTrue(app.isDrawerOpen());
        assertNull(app.home.getActionBar().getSubtitle());
        assertEquals(EnumProtocol.NONE, MyApp.getApp(app.home).getCurrentProtocol());
        assertTrue(find(app.home, EmptyRemoteFragment.class).isVisible());
        assertNull(remote());
    }

    @Test
    public void fileOperationsOverFtp() throws Exception {
        // This account uses active mode ("ACT"); the other FTP tests use passive mode.
        HomeDriver.storeFtp("box", ftp.port, "secret", "protocolo", "FTP", "tipo_connessione", "ACT");
        fileOperations("box", root, "ftp://user@127.0.0.1:" + ftp.port + "/");
    }

    @Test
    public void fileOperationsOverSftp() throws Exception {
        File sftpRoot = FtpTestServer.tempFolder("sftp");
        SftpTestServer sftp = new SftpTestServer(sftpRoot);
        try {
            // An SFTP account that logs in by password, with no key file and the passphrase turned
            // off.
            HomeDriver.storeSftp("box", sftp.port, "secret", "private_key", "", "use_passphrase", "0");
            fileOperations("box", sftpRoot, "sftp://user@127.0.0.1:" + sftp.port + "/");
        } finally {
            sftp.stop();
        }
    }

    @Test
    public void refusesAnSftpServerWhoseHostKeyChanged() throws Exception {
        File sftpRoot = FtpTestServer.tempFolder("sftp");
        file(sftpRoot, "a.txt", 1, DAY);
        SftpTestServer sftp = new SftpTestServer(sftpRoot);
        // The port is kept so the second server listens where the stored account points.
        int port = sftp.port;
        HomeDriver.storeSftp("box", port, "secret", "private_key", "", "use_passphrase", "0");
        app = HomeDriver.start();
        try {
            // the first key is remembered, and the same key is taken again
            for (int i = 0; i < 2; i++) {
                app.openAccount("box");
                assertEquals(Arrays.asList("Home", "a.txt"), rows(remote().mListView));
                shadowOf(app.home).clickMenuItem(R.id.im_disconnect);
                HomeDriver.settle();
            }
        } finally {
            sftp.stop();
        }
        // A new server on the same port must be refused: the account fails with the
        // changed-host-key message and no remote panel opens.
        sftp = new SftpTestServer(sftpRoot, port);
        try {
            app.openAccount("box");
            assertTrue(app.showsSoon("HostKey has been changed: [127.0.0.1]:" + port));
            assertNull(remote());
        } finally {
            sftp.stop();
        }
    }

    @Test
    public void opensAnSftpAccountByKeyAfterThePassphrasePrompt() throws Exception {
        File sftpRoot = FtpTestServer.tempFolder("sftp");
        file(sftpRoot, "key.txt", 1, DAY);
        SftpTestServer sftp = new SftpTestServer(sftpRoot);
        try {
            // The key file is made with the passphrase "open sesame", and the account points at it
            // with use_passphrase set to "1".
            File key = sftp.makeKey(FtpTestServer.tempFolder("key"), "open sesame");
            HomeDriver.storeSftp("keyed", sftp.port, "", "private_key", key.getAbsolutePath(), "use_passphrase", "1");
            app = HomeDriver.start();
            app.openAccount("keyed");
            // The passphrase prompt comes first; entering the matching passphrase completes the
            // login and lists the folder.
            assertEquals(app.home.getString(R.string.passphrase), shadowOf(alert()).getTitle());
            ((EditText) shadowOf(alert()).getView()).setText("open sesame");
            Panels.pressAlertButton(AlertDialog.BUTTON_POSITIVE);
            assertEquals(Arrays.asList("Home", "key.txt"), rows(remote().mListView));
        } finally {
            sftp.stop();
        }
    }

    @Test
    public void asksForAMissingPasswordButNotForAnonymous() throws Exception {
        file(root, "pub.txt", 1, DAY);
        // An empty stored password makes the app prompt for one before logging in.
        HomeDriver.storeFtp("nopass", ftp.port, "", "protocolo", "FTP", "tipo_connessione", "PAS");
        // An anonymous login with an empty password, stored with an explicit host.
        HomeDriver.storeAccount(turbo.client.MContentProvider.FTP_CONTENT_URI, "anon", "127.0.0.1", ftp.port, "anonymous", "",
                "protocolo", "FTP", "tipo_connessione", "PAS");
        app = HomeDriver.start();
        app.openAccount("nopass");
        assertEquals(app.home.getString(R.string.password), shadowOf(alert()).getTitle());
        ((EditText) shadowOf(alert()).getView()).setText("secret");
        Panels.pressAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Home", "pub.txt"), rows(remote().mListView));

        AlertDialog prompt = alert();
        app.openAccount("anon");
        // The latest dialog is still the earlier prompt, so the anonymous account opened without
        // asking.
        assertTrue(alert() == prompt);
        assertEquals(Arrays.asList("Home", "pub.txt"), rows(remote().mListView));
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndClosesThePanel() throws Exception {
        HomeDriver.storeFtp("bad", ftp.port, "wrong", "protocolo", "FTP", "tipo_connessione", "PAS");
        app = HomeDriver.start();
        app.openAccount("bad");
        // The server's 530 reply is shown, the drawer opens, the protocol goes back to NONE and no
        // remote panel remains.
        assertTrue(app.showsSoon("530 Authentication failed."));
        assertTrue(app.isDrawerOpen());
        assertEquals(EnumProtocol.NONE, MyApp.getApp(app.home).getCurrentProtocol());
        assertNull(remote());
    }
}
