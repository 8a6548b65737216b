/*
 * Creates and opens the SQLite database of stored accounts. getHelper returns one shared instance
 * per process. onCreate makes four tables with the same common columns, and the FTP and SFTP
 * tables each add two columns of their own. FTP_SEARCH and SFTP_SEARCH list every column of those
 * two tables, for use as query projections.
 */
package library.turboclient.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The accounts store behind turbo.client.MContentProvider: one table per protocol, named as the
 * provider's URI paths. The password column holds Base64 text, the port column text.
 */
public final class Db extends SQLiteOpenHelper {

    static final String NAME = "turboclient.db";
    static final int VERSION = 1;
    /**
     * Shared by all four tables; port is TEXT, so it holds whatever string the settings screen
     * saved, "" included.
     */
    static final String COMMON_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, username TEXT, password TEXT, "
            + "host TEXT, port TEXT, root TEXT, default_local_folder TEXT";

    public static final String[] FTP_SEARCH = {"_id", "tag", "username", "password", "host", "port", "root",
            "default_local_folder", "tipo_connessione", "protocolo"};

    public static final String[] SFTP_SEARCH = {"_id", "tag", "username", "password", "host", "port", "root",
            "default_local_folder", "private_key", "use_passphrase"};

    static Db helper;

    Db(Context context) {
        super(context, NAME, null, VERSION);
    }

    public static synchronized Db getHelper(Context context) {
        // The application context is kept, so the static helper never holds an activity.
        if (helper == null) helper = new Db(context.getApplicationContext());
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ftp (" + COMMON_COLUMNS + ", tipo_connessione TEXT, protocolo TEXT)");
        db.execSQL("CREATE TABLE sftp (" + COMMON_COLUMNS + ", private_key TEXT, use_passphrase INTEGER)");
        db.execSQL("CREATE TABLE smb (" + COMMON_COLUMNS + ")");
        db.execSQL("CREATE TABLE webdav (" + COMMON_COLUMNS + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
