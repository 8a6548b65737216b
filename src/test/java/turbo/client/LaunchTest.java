/*
 * Robolectric checks of the app's start: Home's first state, the changelog shown after an upgrade,
 * MyApp emptying its temp folder when created, and the about screen. Each test starts from a fresh
 * process and finishes any HomeDriver it started. The changelog is looked up by its fragment tag,
 * so a null result means it was not shown.
 */
package turbo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import library.turboclient.MyApp;
import library.turboclient.R;
import library.turboclient.activities.PreferenceAbout;
import library.turboclient.support.HomeDriver;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    HomeDriver app;

    @Before
    public void fresh() throws Exception {
        HomeDriver.freshProcess();
    }

    @After
    public void close() {
        if (app != null) app.finish();
    }

    DialogFragment changelog() {
        return (DialogFragment) app.home.getFragmentManager().findFragmentByTag("changelogdemo_dialog");
    }

    @Test
    public void homeOpensWithTheAccountDrawer() {
        app = HomeDriver.start();
        assertTrue(app.home.getApplication() instanceof MyApp);
        // In this test setup MyApp reports a phone layout and no pro purchase.
        assertFalse(MyApp.getApp(app.home).getIsTablet());
        assertFalse(MyApp.getApp(app.home).getIsPro());
        assertTrue(app.isDrawerOpen());
        assertEquals(app.home.getString(R.string.seleziona_account), app.home.getActionBar().getTitle());
        // The pager opens with two pages.
        assertEquals(2, ((ViewPager) app.home.findViewById(R.id.pager)).getAdapter().getCount());
        assertNull(changelog());
    }

    @Test
    public void theChangelogShowsOnceAfterAnUpgrade() {
        // An older stored last-seen version makes this start count as an upgrade; commit writes it
        // synchronously, so Home sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_ABOUT_ACTIVITY", Context.MODE_PRIVATE).edit()
                .putString("PREF_LAST_VERSION_KEY", "1.0").commit();
        app = HomeDriver.start();
        assertTrue(changelog().getDialog().isShowing());
        // The dialog opens with the entry for the current version.
        assertTrue(((TextView) changelog().getDialog().findViewById(R.id.chg_text)).getText().toString().startsWith("Version 2.0"));
        app.finish();
        // The version is now recorded, so a second start shows no changelog.
        app = HomeDriver.start();
        assertNull(changelog());
    }

    @Test
    public void myAppEmptiesTheTempFolderAtLaunch() throws Exception {
        MyApp myApp = (MyApp) RuntimeEnvironment.getApplication();
        File old = new File(myApp.getTempDir(), "left.txt");
        Files.write(old.toPath(), "x".getBytes());
        // onCreate runs again on the existing instance; afterwards the folder must still be a
        // directory, but without the leftover file.
        myApp.onCreate();
        assertTrue(new File(myApp.getTempDir()).isDirectory());
        assertEquals(0, new File(myApp.getTempDir()).list().length);
    }

    @Test
    public void theAboutScreenShowsTheVersionAndTheChangelog() {
        app = HomeDriver.start();
        shadowOf(app.home).clickMenuItem(R.id.im_info);
        Intent intent = shadowOf(app.home).getNextStartedActivity();
        PreferenceAbout about = Robolectric.buildActivity(PreferenceAbout.class, intent).setup().get();
        assertEquals("2.0", about.findPreference("version").getSummary());
        PreferenceScreen screen = about.getPreferenceScreen();
        // The changelog row is found by its key and clicked through onItemClick at its index, as a
        // tap on that row would be.
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if ("changelog".equals(screen.getPreference(i).getKey()))
                screen.onItemClick(null, null, i, 0);
        HomeDriver.settle();
        DialogFragment dialog = (DialogFragment) about.getFragmentManager().findFragmentByTag("changelogdemo_dialog");
        // Opened from the about screen, the changelog also lists older versions.
        assertTrue(((TextView) dialog.getDialog().findViewById(R.id.chg_text)).getText().toString().contains("Version 1.0"));
    }
}
