/*
 * Tests downloads and uploads between Home's panels and a local FTP or SFTP server. Both protocols
 * share one scenario method, chosen by a boolean. Each test fills the remote root and a fresh
 * local folder with files, then open() starts the server, stores the account "box" and opens it.
 * The download and upload helpers select rows with a long press, fire the action-mode item and
 * settle the background work. Checks are made on the bytes on disk, the progress dialog,
 * notifications and the messages shown.
 */
package library.turboclient.fragments;

import static library.turboclient.fragments.Panels.find;
import static library.turboclient.fragments.Panels.longPress;
import static library.turboclient.fragments.Panels.rows;
import static library.turboclient.fragments.Panels.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import library.turboclient.R;
import library.turboclient.android.view.MyProgressDialog;
import library.turboclient.fragments.dialog.SelectFileDialog;
import library.turboclient.support.FtpTestServer;
import library.turboclient.support.HomeDriver;
import library.turboclient.support.SftpTestServer;
import library.turboclient.utils.FileHelper;
import library.turboclient.utils.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

    /**
     * 2 MB plus 123 bytes, 2097275 in all. Integer division by 1024 gives 2048, which is the
     * progress maximum the tests expect.
     */
    static final int BIG = 2 * 1024 * 1024 + 123;
    File remoteRoot;
    File local;
    /**
     * Random content for BIG, the same on every run because fresh() seeds the generator.
     */
    byte[] big;
    HomeDriver app;
    FtpTestServer ftp;
    SftpTestServer sftp;

    /**
     * No server is started here, because open() picks the protocol and the rate limit for each
     * test.
     */
    @Before
    public void fresh() throws Exception {
        HomeDriver.freshProcess();
        remoteRoot = FtpTestServer.tempFolder("remote");
        local = new File(FileHelper.SD_CARD_ROOT, "local" + System.nanoTime());
        local.mkdirs();
        big = new byte[BIG];
        // A fixed seed makes the content repeatable, and random bytes keep a wrong offset from
        // passing by chance.
        new Random(7).nextBytes(big);
    }

    /**
     * Either server field may be null, since a test starts at most one server and some start none.
     */
    @After
    public void close() throws Exception {
        if (app != null) app.finish();
        if (ftp != null) ftp.stop();
        if (sftp != null) sftp.stop();
    }

    /**
     * Creates any missing parent folders, so names such as "tree/sub/y.txt" build a folder tree.
     */
    static File write(File folder, String name, byte[] content) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    RemoteFragment remote() {
        return find(app.home, RemoteFragment.class);
    }

    /**
     * bytesPerSecond goes to the FTP server's transfer rate; the SFTP branch ignores it. Both
     * accounts point their default local folder at local, so downloads land there.
     */
    void open(boolean overFtp, int bytesPerSecond) throws Exception {
        String folder = local.getAbsolutePath();
        if (overFtp) {
            ftp = new FtpTestServer(remoteRoot, null, false, bytesPerSecond);
            HomeDriver.storeFtp("box", ftp.port, "secret", "protocolo", "FTP", "tipo_connessione", "PAS", "default_local_folder", folder);
        } else {
            sftp = new SftpTestServer(remoteRoot);
            // The SFTP extras are key/value pairs that storeAccount writes as they stand.
            HomeDriver.storeSftp("box", sftp.port, "secret", "private_key", "", "use_passphrase", "0", "default_local_folder", folder);
        }
        app = HomeDriver.start();
        app.openAccount("box");
    }

    /**
     * The download action on a remote entry, then "the local folder shown" (0) or "another folder" (1).
     */
    void download(String name, int where) {
        longPress(remote().mListView, name);
        remote().mActionMode.getMenu().performIdentifierAction(R.id.im_download, 0);
        // Waits for the destination alert to show before clicking one of its items.
        HomeDriver.settle();
        Panels.clickAlertItem(where);
    }

    /**
     * Long-presses each name in turn to select several rows, then uploads them as a single action.
     */
    void upload(String... names) {
        LocalFragment localPanel = find(app.home, LocalFragment.class);
        for (String name : names) longPress(localPanel.mListView, name);
        localPanel.mActionMode.getMenu().performIdentifierAction(R.id.im_upload, 0);
        HomeDriver.settle();
    }

    /**
     * The remote tree has a small file, a nested folder and big.bin. Locally, a copy of big.bin
     * holding only its first 1048583 bytes is placed, so that the first big download finds a
     * partial file to complete.
     */
    void downloads(boolean overFtp) throws Exception {
        write(remoteRoot, "small.txt", "remote".getBytes());
        write(remoteRoot, "tree/x.txt", "x".getBytes());
        write(remoteRoot, "tree/sub/y.txt", "y".getBytes());
        write(remoteRoot, "big.bin", big);
        write(local, "big.bin", Arrays.copyOf(big, 1024 * 1024 + 7));
        open(overFtp, 0);

        download("small.txt", 0);
        assertEquals("remote", new String(Files.readAllBytes(new File(local, "small.txt").toPath())));
        // Downloading a folder brings its whole subtree, checked down to two levels.
        download("tree", 0);
        assertEquals("y", new String(Files.readAllBytes(new File(local, "tree/sub/y.txt").toPath())));
        assertTrue(new File(local, "tree/x.txt").isFile());
        // the local panel moves to the download
        assertEquals(local.getAbsolutePath(), LocalFragment.currentFolder);
        assertTrue(rows(find(app.home, LocalFragment.class).mListView).containsAll(Arrays.asList("tree", "small.txt")));

        download("big.bin", 0);
        // The result must equal all 2097275 bytes, whether the client resumed from the prefix or
        // fetched the whole file.
        assertArrayEquals(big, Files.readAllBytes(new File(local, "big.bin").toPath()));
        MyProgressDialog dialog = (MyProgressDialog) ShadowDialog.getLatestDialog();
        // Progress is in kilobytes: the dialog ends at 2048 of 2048.
        assertEquals(BIG / 1024, dialog.getMax());
        assertEquals(BIG / 1024, dialog.getProgress());
        // a local copy older than the remote one is replaced, not resumed
        write(local, "big.bin", new byte[1024 * 1024 + 7]).setLastModified(System.currentTimeMillis() - 3600 * 1000L);
        download("big.bin", 0);
        assertArrayEquals(big, Files.readAllBytes(new File(local, "big.bin").toPath()));

        // With skip_same_file set, downloading small.txt over an existing local small.txt leaves
        // the local content "local" in place.
        PreferenceManager.getDefaultSharedPreferences(app.home).edit().putBoolean("skip_same_file", true).commit();
        write(local, "small.txt", "local".getBytes());
        download("small.txt", 0);
        assertEquals("local", new String(Files.readAllBytes(new File(local, "small.txt").toPath())));
    }

    @Test
    public void downloadsOverFtp() throws Exception {
        downloads(true);
    }

    @Test
    public void downloadsOverSftp() throws Exception {
        downloads(false);
    }

    /**
     * The same scenario as downloads, reversed. The remote side holds the 1048583-byte prefix of
     * big.bin, and the local side holds folders to upload with their subtrees.
     */
    void uploads(boolean overFtp) throws Exception {
        write(local, "up.txt", "up".getBytes());
        write(local, "folder/a.txt", "a".getBytes());
        write(local, "folder/deep/b.txt", "b".getBytes());
        write(local, "big.bin", big);
        write(remoteRoot, "big.bin", Arrays.copyOf(big, 1024 * 1024 + 7));
        open(overFtp, 0);

        upload("up.txt", "folder");
        assertEquals("up", new String(Files.readAllBytes(new File(remoteRoot, "up.txt").toPath())));
        assertEquals("b", new String(Files.readAllBytes(new File(remoteRoot, "folder/deep/b.txt").toPath())));
        // After the upload, the remote panel lists the new entries without being reopened.
        assertTrue(rows(remote().mListView).containsAll(Arrays.asList("folder", "up.txt")));

        upload("big.bin");
        assertArrayEquals(big, Files.readAllBytes(new File(remoteRoot, "big.bin").toPath()));
        // a remote copy older than the local one is replaced, not resumed
        write(remoteRoot, "big.bin", new byte[1024 * 1024 + 7]).setLastModified(System.currentTimeMillis() - 3600 * 1000L);
        upload("big.bin");
        assertArrayEquals(big, Files.readAllBytes(new File(remoteRoot, "big.bin").toPath()));

        PreferenceManager.getDefaultSharedPreferences(app.home).edit().putBoolean("skip_same_file", true).commit();
        // The local file now has new content but is an hour older. With skip_same_file set, the
        // remote up.txt keeps "up".
        write(local, "up.txt", "changed".getBytes()).setLastModified(System.currentTimeMillis() - 3600 * 1000L);
        upload("up.txt");
        assertEquals("up", new String(Files.readAllBytes(new File(remoteRoot, "up.txt").toPath())));
    }

    @Test
    public void uploadsOverFtp() throws Exception {
        uploads(true);
    }

    @Test
    public void uploadsOverSftp() throws Exception {
        uploads(false);
    }

    /**
     * Option 1 of the download alert opens a folder picker, which first opens at the download
     * folder. The folder picked there is saved and offered first on the next download.
     */
    @Test
    public void downloadsIntoAPickedFolderAndRemembersIt() throws Exception {
        write(remoteRoot, "small.txt", "remote".getBytes());
        File picked = new File(FileHelper.DOWNLOAD_FOLDER, "picked");
        picked.mkdirs();
        open(true, 0);

        download("small.txt", 1);
        SelectFileDialog dialog = find(app.home, SelectFileDialog.class);
        android.widget.ListView folders = (android.widget.ListView) dialog.getDialog().findViewById(R.id.lista_file);
        assertEquals(FileHelper.DOWNLOAD_FOLDER, ((android.widget.TextView) dialog.getDialog().findViewById(R.id.title)).getText());
        // ArrayAdapter.getPosition finds the row of the "picked" entry, so the click does not
        // depend on the folders' order.
        @SuppressWarnings("unchecked") int position = ((android.widget.ArrayAdapter<String>) folders.getAdapter()).getPosition("picked");
        folders.performItemClick(null, position, 0);
        dialog.getDialog().findViewById(R.id.ok_button).performClick();
        HomeDriver.settle();
        assertEquals("remote", new String(Files.readAllBytes(new File(picked, "small.txt").toPath())));
        assertEquals(picked.getAbsolutePath(), PreferenceHelper.getDownloadFolder(app.home));

        download("small.txt", 1);
        dialog = find(app.home, SelectFileDialog.class);
        // The picker's title now shows the remembered folder rather than the default one.
        assertEquals(picked.getAbsolutePath(), ((android.widget.TextView) dialog.getDialog().findViewById(R.id.title)).getText());
    }

    @Test
    public void cancelsATransferInMidFlight() throws Exception {
        write(remoteRoot, "big.bin", big);
        // 256 KB per second makes BIG take about eight seconds, which leaves time to see the
        // transfer part-way and cancel it.
        open(true, 256 * 1024);
        longPress(remote().mListView, "big.bin");
        remote().mActionMode.getMenu().performIdentifierAction(R.id.im_download, 0);
        HomeDriver.settle();
        shadowOf(Panels.alert()).clickOnItem(0);
        MyProgressDialog dialog = (MyProgressDialog) ShadowDialog.getLatestDialog();
        NotificationManager notifications = (NotificationManager) app.home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for at most 20 seconds until the first progress arrives.
        long end = System.currentTimeMillis() + 20000;
        while (dialog.getProgress() == 0 && System.currentTimeMillis() < end) {
            // Progress updates are posted to the main looper, so it must run for the dialog to
            // change.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(dialog.getProgress() > 0 && dialog.getProgress() < dialog.getMax());
        // While the dialog is showing, the first notification carries the file name as its text.
        assertEquals("big.bin", dialog.isShowing() ? shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT) : null);
        assertEquals(BIG / 1024, shadowOf(notifications).getAllNotifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // The negative button of the progress dialog cancels the transfer.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        HomeDriver.settle();
        // The partial file stays shorter than BIG, showing the download stopped before its end.
        assertTrue(new File(local, "big.bin").length() < BIG);
        assertTrue(app.showsSoon("Transfer aborted"));
        // Cancelling removes the progress notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void uploadWithNoAccountOpenAsksForOne() throws Exception {
        write(local, "up.txt", "up".getBytes());
        app = HomeDriver.start();
        ((ViewPager) app.home.findViewById(R.id.pager)).setCurrentItem(1);
        HomeDriver.settle();
        LocalFragment localPanel = find(app.home, LocalFragment.class);
        tap(localPanel.mListView, local.getName());
        upload("up.txt");
        // With no account open, uploading asks the user to select an account.
        assertTrue(app.showsSoon(app.home.getString(R.string.seleziona_account)));
    }
}
