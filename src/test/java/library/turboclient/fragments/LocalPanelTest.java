/*
 * Drives the home screen's local-files page under Robolectric against a fresh folder tree on the
 * emulated SD card. The tests cover browsing, the breadcrumb, the four sort orders, opening files
 * in other apps, file operations from the menu and the selection action mode, and opening an
 * account's default local folder. Each test resets process state with HomeDriver.freshProcess,
 * builds its tree in fresh, and finishes the activity in close. Actions are followed by
 * HomeDriver.settle before rows or folders are read.
 */
package library.turboclient.fragments;

import static library.turboclient.fragments.Panels.alertItems;
import static library.turboclient.fragments.Panels.answerNameDialog;
import static library.turboclient.fragments.Panels.find;
import static library.turboclient.fragments.Panels.longPress;
import static library.turboclient.fragments.Panels.rows;
import static library.turboclient.fragments.Panels.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import library.turboclient.R;
import library.turboclient.support.FtpTestServer;
import library.turboclient.support.HomeDriver;
import library.turboclient.utils.FileHelper;

@RunWith(RobolectricTestRunner.class)
public class LocalPanelTest {

    static final long DAY = 24 * 3600 * 1000L;
    File tree;
    HomeDriver app;
    LocalFragment local;

    @Before
    public void fresh() throws Exception {
        HomeDriver.freshProcess();
        // The nanoTime suffix gives every test its own folder under the shared SD root.
        tree = new File(FileHelper.SD_CARD_ROOT, "tree" + System.nanoTime());
        // Sizes and ages are chosen so that each sort gives a different order. By date, file10 (30
        // days) is oldest, then pic.png (20), then file2 (10). By size the order is 100, 200, 300
        // bytes. By name, file2 comes before file10.
        file("b/inner.txt", 1, DAY);
        new File(tree, "A").mkdirs();
        file("file10.txt", 100, 30 * DAY);
        file("pic.png", 300, 20 * DAY);
        file("file2.txt", 200, 10 * DAY);
    }

    @After
    public void close() {
        if (app != null) app.finish();
    }

    File file(String name, int size, long age) throws Exception {
        return Panels.file(tree, name, size, age);
    }

    /**
     * Home's local page, showing the test's tree.
     */
    void openTree() {
        app = HomeDriver.start();
        ((ViewPager) app.home.findViewById(R.id.pager)).setCurrentItem(1);
        HomeDriver.settle();
        local = find(app.home, LocalFragment.class);
        assertEquals(FileHelper.SD_CARD_ROOT, LocalFragment.currentFolder);
        tap(local.mListView, tree.getName());
    }

    void menu(int id) {
        shadowOf(app.home).clickMenuItem(id);
        HomeDriver.settle();
    }

    @Test
    public void browsesSortsAndOpensTheLocalFiles() {
        openTree();
        // The "Home" and ".." rows come first and folders come before files. file2.txt sorting
        // ahead of file10.txt shows that digits are compared as numbers, not as text.
        assertEquals(Arrays.asList("Home", "..", "A", "b", "file2.txt", "file10.txt", "pic.png"), rows(local.mListView));
        // Under the default automatic size unit, a 100-byte file shows as "100 bytes".
        assertEquals("100 bytes", ((TextView) Panels.row(local.mListView, "file10.txt").findViewById(R.id.detail)).getText());
        tap(local.mListView, "b");
        assertEquals(new File(tree, "b").getAbsolutePath(), LocalFragment.currentFolder);
        assertEquals(Arrays.asList("Home", "..", "inner.txt"), rows(local.mListView));
        tap(local.mListView, "..");
        assertEquals(tree.getAbsolutePath(), LocalFragment.currentFolder);
        tap(local.mListView, "b");
        // For "/sdcard/t1/b", split gives "", "sdcard", "t1", "b", so 4 − 2 = 2 is the crumb one
        // step above b. Selecting it must land back on the tree folder.
        int treeStep = LocalFragment.currentFolder.split("/").length - 2;
        local.breadcrumb.getOnItemSelectedListener().onItemSelected(local.breadcrumb, null, treeStep, treeStep);
        HomeDriver.settle();
        assertEquals(tree.getAbsolutePath(), LocalFragment.currentFolder);

        menu(R.id.im_sortby_modification_date);
        // subList(4, 7) skips Home, "..", A and b, leaving the three files, oldest first.
        assertEquals(Arrays.asList("file10.txt", "pic.png", "file2.txt"), rows(local.mListView).subList(4, 7));
        menu(R.id.im_sortby_size);
        assertEquals(Arrays.asList("file10.txt", "file2.txt", "pic.png"), rows(local.mListView).subList(4, 7));
        menu(R.id.im_sortby_type);
        // By type, the png comes ahead of both txt files.
        assertEquals("pic.png", rows(local.mListView).get(4));
        menu(R.id.im_sortby_name);
        assertEquals(Arrays.asList("A", "b", "file2.txt", "file10.txt", "pic.png"), rows(local.mListView).subList(2, 7));

        tap(local.mListView, "file2.txt");
        Intent text = shadowOf(app.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        assertEquals("text/plain", text.getType());
        // The intent points straight at the file in the tree through a file URI.
        assertEquals(Uri.fromFile(new File(tree, "file2.txt")), text.getData());
        tap(local.mListView, "pic.png");
        assertEquals("image/png", shadowOf(app.home).getNextStartedActivity().getType());

        tap(local.mListView, "Home");
        assertEquals(FileHelper.SD_CARD_ROOT, LocalFragment.currentFolder);

        // a row tapped while the next listing runs opens what the list still shows
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        local.setLocalPath(new File(tree, "b").getAbsolutePath());
        background.runAll();
        // The folder has not moved to b yet because the main looper has not been idled, so the
        // list still shows the SD root rows.
        assertEquals(FileHelper.SD_CARD_ROOT, LocalFragment.currentFolder);
        local.mListView.performItemClick(Panels.row(local.mListView, tree.getName()), rows(local.mListView).indexOf(tree.getName()), 0);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Once both listings are delivered, the panel shows the tapped tree folder, not b.
        assertEquals(tree.getAbsolutePath(), LocalFragment.currentFolder);
    }

    @Test
    public void createsRenamesMovesDeletesAndDescribesLocalFiles() {
        openTree();
        menu(R.id.im_create_local_folder);
        answerNameDialog(app.home, "made");
        assertTrue(new File(tree, "made").isDirectory());
        // Creating a folder also opens it, so the test steps back out with "..".
        assertEquals(new File(tree, "made").getAbsolutePath(), LocalFragment.currentFolder);
        tap(local.mListView, "..");

        menu(R.id.im_create_local_file);
        answerNameDialog(app.home, "new.txt");
        assertTrue(new File(tree, "new.txt").isFile());
        assertTrue(rows(local.mListView).contains("new.txt"));

        longPress(local.mListView, "file2.txt");
        local.mActionMode.getMenu().performIdentifierAction(R.id.im_rename, 0);
        HomeDriver.settle();
        // The rename dialog opens pre-filled with the item's current name.
        assertEquals("file2.txt", Panels.nameDialogText(app.home));
        answerNameDialog(app.home, "renamed.txt");
        assertTrue(new File(tree, "renamed.txt").isFile());
        assertFalse(new File(tree, "file2.txt").exists());

        longPress(local.mListView, "renamed.txt");
        local.mActionMode.getMenu().performIdentifierAction(R.id.im_cut, 0);
        // Cut only marks the file; the paste comes from the options menu after moving into A.
        tap(local.mListView, "A");
        menu(R.id.im_paste_locale);
        assertTrue(new File(tree, "A/renamed.txt").isFile());
        assertFalse(new File(tree, "renamed.txt").exists());
        // After the paste, the panel lists A, which now holds only the moved file.
        assertEquals(Arrays.asList("Home", "..", "renamed.txt"), rows(local.mListView));
        tap(local.mListView, "..");

        longPress(local.mListView, "b");
        // The selection made in the tree survives the move to Home: the delete below still removes
        // tree/b.
        tap(local.mListView, "Home");
        local.mActionMode.getMenu().performIdentifierAction(R.id.im_delete, 0);
        Panels.pressAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(tree, "b").exists());
        assertFalse(rows(local.mListView).contains("b"));

        longPress(local.mListView, "file10.txt");
        local.mActionMode.getMenu().performIdentifierAction(R.id.im_info, 0);
        // The info items start with the name and the containing folder, and item 3 is the size.
        assertEquals(Arrays.asList("file10.txt", tree.getAbsolutePath()), alertItems().subList(0, 2));
        assertEquals("100 bytes", alertItems().get(3));
    }

    @Test
    public void followsTheAccountOpenedToItsLocalFolder() throws Exception {
        FtpTestServer ftp = new FtpTestServer(FtpTestServer.tempFolder("remote"));
        try {
            // The trailing arguments pair preference keys with values; here they set the account's
            // default local folder to tree/b.
            HomeDriver.storeFtp("box", ftp.port, "secret", "protocolo", "FTP", "tipo_connessione", "PAS",
                    "default_local_folder", new File(tree, "b").getAbsolutePath());
            app = HomeDriver.start();
            app.openAccount("box");
            // Opening the account moves the local panel to that folder.
            assertEquals(new File(tree, "b").getAbsolutePath(), LocalFragment.currentFolder);
            assertEquals(Arrays.asList("Home", "..", "inner.txt"), rows(find(app.home, LocalFragment.class).mListView));
        } finally {
            ftp.stop();
        }
    }
}
