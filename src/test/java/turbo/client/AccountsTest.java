/*
 * Robolectric tests of account management. Accounts are created through the PreferenceClient setup
 * screen that Home's menu opens, edited, duplicated and deleted through the long-press dialog, and
 * read and written through the content provider on its four protocol URIs. Each test starts from
 * HomeDriver.freshProcess, and @After finishes the driver if one was started. setupScreen builds
 * the activity Home last launched, fill sets its preferences by key, and save taps the save item
 * and then returns to Home with leaveAndComeBack. Results are checked both as drawer rows and
 * through Home.getAccount.
 */
package turbo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import library.turboclient.R;
import library.turboclient.java.EnumProtocol;
import library.turboclient.support.HomeDriver;
import library.turboclient.utils.AccountCredentials;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    HomeDriver app;

    @Before
    public void fresh() throws Exception {
        HomeDriver.freshProcess();
    }

    @After
    public void close() {
        if (app != null) app.finish();
    }

    /**
     * The setup screen Home starts, as the user fills it in and saves.
     */
    PreferenceClient setupScreen(String... values) {
        // getNextStartedActivity consumes the recorded intent, so call this only after an action
        // that starts the setup screen.
        Intent intent = shadowOf(app.home).getNextStartedActivity();
        return fill(Robolectric.buildActivity(PreferenceClient.class, intent).setup().get(), values);
    }

    /**
     * values are pairs: an even index holds a preference key and the next index holds its value,
     * so an odd count overruns the array. A list takes the value and a checkbox is only ticked,
     * with its value ignored. Anything else is cast to EditTextPreference, so an unknown key ends
     * in a NullPointerException.
     */
    static PreferenceClient fill(PreferenceClient setup, String... values) {
        for (int i = 0; i < values.length; i += 2) {
            Object preference = setup.findPreference(values[i]);
            if (preference instanceof ListPreference) ((ListPreference) preference).setValue(values[i + 1]);
            else if (preference instanceof CheckBoxPreference) ((CheckBoxPreference) preference).setChecked(true);
            else ((EditTextPreference) preference).setText(values[i + 1]);
        }
        return setup;
    }

    void save(PreferenceClient setup) {
        shadowOf(setup).clickMenuItem(R.id.im_new_account);
        // Saving must close the setup screen; the test fails if the screen stays open.
        assertTrue(setup.isFinishing());
        app.leaveAndComeBack();
    }

    @Test
    public void createsAnFtpAndAnSftpAccountThroughTheSetupScreen() {
        app = HomeDriver.start();
        shadowOf(app.home).clickMenuItem(R.id.im_new_account_ftp);
        PreferenceClient setup = setupScreen("tag", "work", "host", "ftp.example", "port", "2121", "username", "me",
                "password", "pw", "protocolo", "FTPES", "tipo_connessione", "ACT");
        // A new account opens the screen with ACTION_INSERT; an edit, further down, uses
        // ACTION_EDIT.
        assertEquals(Intent.ACTION_INSERT, setup.getIntent().getAction());
        save(setup);
        shadowOf(app.home).clickMenuItem(R.id.im_new_account_sftp);
        setup = setupScreen();
        // a new account starts empty, not from the account set up before it
        assertEquals(null, ((EditTextPreference) setup.findPreference("host")).getText());
        save(fill(setup, "tag", "box", "host", "sftp.example", "username", "me", "private_key", "/keys/id_rsa", "use_passphrase", ""));

        // Drawer rows are bracketed protocol headers, each followed by that protocol's account
        // tags.
        assertEquals(Arrays.asList("[FTP]", "work", "[SFTP]", "box"), app.drawerRows());
        assertEquals("ftp.example", ((TextView) app.drawerRow("work").findViewById(R.id.menurow_subtitle)).getText());
        AccountCredentials ftp = app.home.getAccount(EnumProtocol.FTP, 0);
        assertEquals("pw", ftp.password);
        assertEquals(2121, ftp.port);
        assertEquals("FTPES", ftp.protocolType);
        assertEquals("ACT", ftp.connectionType);
        AccountCredentials sftp = app.home.getAccount(EnumProtocol.SFTP, 0);
        // The port was never filled in, so 22 is the default an SFTP account ends up with.
        assertEquals(22, sftp.port);
        assertEquals("/keys/id_rsa", sftp.privateKey);
        // use_passphrase was filled with "", yet it is true, because fill only ticks checkboxes.
        assertTrue(sftp.usePassphrase);
    }

    @Test
    public void editsDuplicatesAndDeletesFromTheLongPressMenu() {
        // Three accounts are stored before Home starts, so Home loads them from storage.
        HomeDriver.storeFtp("a", 21, "pa", "protocolo", "FTP", "tipo_connessione", "PAS");
        HomeDriver.storeFtp("b", 21, "pb", "protocolo", "FTP", "tipo_connessione", "PAS");
        HomeDriver.storeSftp("s", 22, "ps", "private_key", "", "use_passphrase", "0");
        app = HomeDriver.start();

        app.longPressAccount("b");
        // In the long-press dialog, as the checks below show, item 0 deletes, 1 edits and 2
        // duplicates.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        HomeDriver.settle();
        PreferenceClient setup = setupScreen();
        assertEquals(Intent.ACTION_EDIT, setup.getIntent().getAction());
        // The edit screen is filled in from the stored account, including host and password.
        assertEquals("127.0.0.1", ((EditTextPreference) setup.findPreference("host")).getText());
        assertEquals("pb", ((EditTextPreference) setup.findPreference("password")).getText());
        ((EditTextPreference) setup.findPreference("host")).setText("new.host");
        save(setup);
        assertEquals(Arrays.asList("[FTP]", "a", "b", "[SFTP]", "s"), app.drawerRows());
        assertEquals("new.host", ((TextView) app.drawerRow("b").findViewById(R.id.menurow_subtitle)).getText());
        // After the edit, b stays at index 1 and keeps the password that was not touched.
        assertEquals("pb", app.home.getAccount(EnumProtocol.FTP, 1).password);

        app.longPressAccount("s");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        HomeDriver.settle();
        // The copy of s is tagged with the tag plus "2".
        assertEquals(Arrays.asList("[FTP]", "a", "b", "[SFTP]", "s", "s2"), app.drawerRows());
        // a second copy gets a tag of its own, so deleting one copy leaves the other
        app.longPressAccount("s");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        HomeDriver.settle();
        app.longPressAccount("s2");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        HomeDriver.settle();
        // The second copy of s must differ from the existing s2; after s2 is deleted, s22 remains,
        // so that is the tag it received.
        assertEquals(Arrays.asList("[FTP]", "a", "b", "[SFTP]", "s", "s22"), app.drawerRows());

        app.longPressAccount("a");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        HomeDriver.settle();
        assertEquals(Arrays.asList("[FTP]", "b", "[SFTP]", "s", "s22"), app.drawerRows());
    }

    @Test
    public void theProviderAnswersOnItsFourUris() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (Uri uri : new Uri[]{MContentProvider.FTP_CONTENT_URI, MContentProvider.SFTP_CONTENT_URI,
                MContentProvider.SMB_CONTENT_URI, MContentProvider.WEBDAV_CONTENT_URI}) {
            ContentValues values = new ContentValues();
            values.put("tag", "t");
            values.put("host", "h");
            Uri row = resolver.insert(uri, values);
            // insert returns the table URI with one more segment, so cutting at the last slash
            // gives back the table URI.
            assertEquals(uri.toString(), row.toString().substring(0, row.toString().lastIndexOf('/')));
            values.put("host", "h2");
            // Exactly one row matches, since the query below finds only the row this loop
            // inserted.
            assertEquals(1, resolver.update(uri, values, "tag=?", new String[]{"t"}));
            try (Cursor c = resolver.query(uri, new String[]{"tag", "host"}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("h2", c.getString(1));
                assertEquals(1, c.getCount());
            }
            assertTrue(resolver.getType(uri).startsWith(ContentResolver.CURSOR_DIR_BASE_TYPE));
            assertEquals(1, resolver.delete(uri, "tag=?", new String[]{"t"}));
            try (Cursor c = resolver.query(uri, null, null, null, null)) {
                assertEquals(0, c.getCount());
            }
        }
        // This authority path is not one of the four, and both query and delete reject it with
        // IllegalArgumentException.
        Uri unknown = Uri.parse("content://turbo.client.authority/nfs");
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid Uri!", e.getMessage());
        }
        try {
            resolver.delete(unknown, null, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid Uri!", e.getMessage());
        }
        // The FTP and SFTP tables report different MIME types.
        assertFalse(resolver.getType(MContentProvider.FTP_CONTENT_URI).equals(resolver.getType(MContentProvider.SFTP_CONTENT_URI)));
    }
}
