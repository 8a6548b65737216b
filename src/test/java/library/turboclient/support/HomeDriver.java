package library.turboclient.support;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.android.vending.billing.StoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import library.turboclient.R;
import library.turboclient.fragments.LocalFragment;
import library.turboclient.utils.Db;
import library.turboclient.utils.FileHelper;
import turbo.client.Home;
import turbo.client.MContentProvider;

/**
 * Drives the app as a user does: Home from the launcher intent, the drawer, the accounts store.
 * AsyncTasks run one at a time on a thread of their own, as on Android; settle() waits for them.
 */
public final class HomeDriver {

    /**
     * A single thread, so tasks run one at a time and in the order they were submitted.
     */
    static final ExecutorService THREAD = Executors.newSingleThreadExecutor();
    static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * The count goes up before the task is queued, so settle() also sees work that has not started
     * yet.
     */
    static final Executor SERIAL = task -> {
        PENDING.incrementAndGet();
        THREAD.execute(() -> {
            try {
                task.run();
            } finally {
                // Decremented in finally, so a task that throws does not keep settle() waiting
                // until its 60 s limit.
                PENDING.decrementAndGet();
            }
        });
    };

    static HomeDriver current;
    public final ActivityController<Home> controller;
    public final Home home;

    HomeDriver(ActivityController<Home> controller) {
        this.controller = controller;
        this.home = controller.get();
    }

    /**
     * A fresh process: no accounts store open, no local folder shown, the store's default answer.
     */
    public static void freshProcess() throws Exception {
        // Db.helper is static, so it would outlive a test; clearing it makes the next start open
        // the store anew.
        java.lang.reflect.Field helper = Db.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        LocalFragment.currentFolder = null;
        StoreBillingService.setPurchasedForTest(false);
    }

    public static HomeDriver start() {
        // Sends AsyncTasks to SERIAL, so PENDING counts every one of them.
        ShadowPausedAsyncTask.overrideExecutor(SERIAL);
        // The launcher intent is resolved to Home's component, as the launcher would do.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("turbo.client");
        launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.getComponentName());
        current = new HomeDriver(Robolectric.buildActivity(Home.class, launcher).setup());
        settle();
        return current;
    }

    public void finish() {
        controller.pause().stop().destroy();
        settle();
        current = null;
    }

    /**
     * Home goes behind another screen and comes back.
     */
    public void leaveAndComeBack() {
        leave();
        comeBack();
    }

    public void leave() {
        controller.pause().stop();
    }

    public void comeBack() {
        // restart, start and resume follow the order Android uses for an activity that returns to
        // the front.
        controller.restart().start().resume();
        settle();
    }

    /**
     * Runs frames of the main looper until no AsyncTask is left in the background, then half a
     * second more, so that views lay out and the drawer's slide ends.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 60000;
        // Both checks are needed, because background tasks post their results to the main looper,
        // and handling those can start more tasks.
        while (PENDING.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
            frame();
            if (System.currentTimeMillis() > end) throw new AssertionError("background work did not end");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // 30 frames of 16 ms each come to 480 ms, the half second that lets layout and the drawer
        // slide finish.
        for (int i = 0; i < 30; i++) frame();
    }

    /**
     * 16 ms of the main looper, and the drawing that moves the drawer (Robolectric draws nothing).
     */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // computeScroll moves the drawer one step; a destroyed Home is skipped.
        if (current != null && !current.home.isDestroyed()) current.home.findViewById(R.id.drawer_layout).computeScroll();
    }

    public static Uri storeAccount(Uri uri, String tag, String host, int port, String user, String password, String... extra) {
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("host", host);
        values.put("port", String.valueOf(port));
        values.put("username", user);
        // The password is stored Base64-encoded with the DEFAULT flags.
        values.put("password", Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
        values.put("root", "");
        // A default that the extra pairs below can override, since they are put later.
        values.put("default_local_folder", FileHelper.SD_CARD_ROOT);
        // The extras are key/value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < extra.length; i += 2) values.put(extra[i], extra[i + 1]);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    public static void storeFtp(String tag, int port, String password, String... extra) {
        storeAccount(MContentProvider.FTP_CONTENT_URI, tag, "127.0.0.1", port, "user", password, extra);
    }

    public static void storeSftp(String tag, int port, String password, String... extra) {
        storeAccount(MContentProvider.SFTP_CONTENT_URI, tag, "127.0.0.1", port, "user", password, extra);
    }

    public ListView drawerList() {
        return (ListView) home.findViewById(R.id.drawerList);
    }

    /**
     * The drawer's rows: "[FTP]" for a header, the tag for an account.
     */
    public List<String> drawerRows() {
        List<String> rows = new ArrayList<>();
        ListView list = drawerList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.menurow_title);
            // Header rows have no menurow_title, and the row itself is the TextView.
            rows.add(title == null ? "[" + ((TextView) row).getText() + "]" : title.getText().toString());
        }
        return rows;
    }

    public View drawerRow(String tag) {
        int position = drawerRows().indexOf(tag);
        if (position < 0) throw new AssertionError(tag + " not in " + drawerRows());
        return drawerList().getAdapter().getView(position, null, drawerList());
    }

    public void openAccount(String tag) {
        ListView list = drawerList();
        // The position from drawerRows() matches the adapter's position, since both walk the same
        // adapter.
        list.performItemClick(drawerRow(tag), drawerRows().indexOf(tag), 0);
        settle();
    }

    public void longPressAccount(String tag) {
        ListView list = drawerList();
        list.getOnItemLongClickListener().onItemLongClick(list, drawerRow(tag), drawerRows().indexOf(tag), 0);
        settle();
    }

    public boolean isDrawerOpen() {
        return ((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
    }

    /**
     * Whether a view showing exactly this text is in the activity's window (a crouton, say).
     */
    public static boolean shows(View root, String text) {
        // isShown also requires every ancestor to be visible.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Whether the text shows within ten seconds (croutons wait for the ones before them).
     */
    public boolean showsSoon(String text) {
        // 600 frames of 16 ms each come to 9.6 s, the ten seconds.
        for (int i = 0; i < 600; i++) {
            if (shows(home.getWindow().getDecorView(), text)) return true;
            frame();
        }
        return false;
    }
}
