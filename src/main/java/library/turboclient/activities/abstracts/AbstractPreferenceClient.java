/*
 * Lets the user fill in an FTP or SFTP account and saves it through a content provider. onCreate
 * reads the protocol extra and loads the matching preference XML, whose entries the framework
 * keeps in the default SharedPreferences. The menu's save item copies those keys into
 * ContentValues. It then updates the row whose tag matches the intent's "tag" extra, or inserts a
 * new row, at the URI the subclass returns from getUri.
 */
package library.turboclient.activities.abstracts;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import library.turboclient.R;
import library.turboclient.java.EnumProtocol;
import library.turboclient.utils.FileHelper;

/**
 * The account setup screen. Home starts it with ACTION_INSERT or ACTION_EDIT and the extras
 * "protocolo" (the EnumProtocol) and, to edit, "tag"; the screen edits the account keys of the
 * default SharedPreferences, and its save action writes them through getUri(protocol).
 */
public abstract class AbstractPreferenceClient extends PreferenceActivity {

    /**
     * Set in onCreate from the intent; if it is null, saveAccount writes only the common columns
     * and neither protocol's extra ones.
     */
    EnumProtocol protocol;

    public abstract Uri getUri(EnumProtocol protocol);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        protocol = (EnumProtocol) getIntent().getSerializableExtra("protocolo");
        // Any protocol other than SFTP, a missing extra included, gets the FTP layout.
        addPreferencesFromResource(protocol == EnumProtocol.SFTP ? R.xml.preferenze_sftp : R.xml.preferenze_ftp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_newaccount, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.im_new_account) {
            saveAccount();
            // The screen closes only after saveAccount has written the row.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The password is stored Base64-encoded and the port as text, as AbstractHome.getAccount reads them.
     */
    void saveAccount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ContentValues values = new ContentValues();
        // A missing key is stored as an empty string, so the port column gets "" when no port was
        // entered.
        for (String key : new String[]{"tag", "username", "host", "port", "root"})
            values.put(key, prefs.getString(key, ""));
        // getBytes uses the platform's default charset, and Base64.DEFAULT ends the output with a
        // line break, e.g. "abc" is stored as "YWJj" followed by a newline.
        values.put("password", Base64.encodeToString(prefs.getString("password", "").getBytes(), Base64.DEFAULT));
        values.put("default_local_folder", prefs.getString("default_local_folder", FileHelper.SD_CARD_ROOT));
        if (protocol == EnumProtocol.FTP) {
            values.put("protocolo", prefs.getString("protocolo", "FTP"));
            values.put("tipo_connessione", prefs.getString("tipo_connessione", "PAS"));
        } else if (protocol == EnumProtocol.SFTP) {
            values.put("private_key", prefs.getString("private_key", ""));
            // The checkbox is stored as 1 or 0 to fit the INTEGER column.
            values.put("use_passphrase", prefs.getBoolean("use_passphrase", false) ? 1 : 0);
        }
        // An edit matches the tag the screen was opened with, not the tag now in the preferences,
        // so a renamed account updates its old row; if no row has that tag, nothing is written.
        if (Intent.ACTION_EDIT.equals(getIntent().getAction()))
            getContentResolver().update(getUri(protocol), values, "tag=?", new String[]{getIntent().getStringExtra("tag")});
        else
            getContentResolver().insert(getUri(protocol), values);
    }
}
