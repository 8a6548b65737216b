/*
 * Exposes four SQLite tables, ftp, sftp, smb and webdav, through a content provider under one
 * authority. Each of query, insert, update and delete maps the URI path through sURIMatcher to the
 * table of the same name. It then runs the operation on the writable database opened in onCreate
 * and notifies the content resolver so watching cursors can reload. Only the bare base paths
 * match; any other URI, including one with an appended id, throws IllegalArgumentException.
 * getType returns a directory MIME type for each table.
 */
package turbo.client;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import library.turboclient.utils.Db;

public final class MContentProvider extends ContentProvider {


    private static final String AUTHORITY = "turbo.client.authority";
    private static final String FTP_BASE_PATH = "ftp";
    private static final String SFTP_BASE_PATH = "sftp";
    private static final String SMB_BASE_PATH = "smb";
    private static final String WEBDAV_BASE_PATH = "webdav";

    /**
     * Public so Home and PreferenceClient can reach the provider; each path segment is also the
     * table name used in the switches below.
     */
    public static final Uri FTP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + FTP_BASE_PATH);
    public static final Uri SFTP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SFTP_BASE_PATH);
    public static final Uri SMB_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SMB_BASE_PATH);
    public static final Uri WEBDAV_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + WEBDAV_BASE_PATH);

    /**
     * Match codes returned by sURIMatcher; the switches only need them to be distinct from each
     * other and from NO_MATCH.
     */
    private static final int FTP = 100;
    private static final int SFTP = 300;
    private static final int SMB = 400;
    private static final int WEBDAV = 500;

    /**
     * With NO_MATCH as the root code, an unregistered URI yields -1, which falls to the default
     * branch of every switch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String FTP_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.example.ftp";
    private static final String SFTP_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.example.sftp";
    private static final String SMB_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.example.smb";
    private static final String WEBDAV_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.example.webdav";

    static {
        sURIMatcher.addURI(AUTHORITY, FTP_BASE_PATH, FTP);
        sURIMatcher.addURI(AUTHORITY, SFTP_BASE_PATH, SFTP);
        sURIMatcher.addURI(AUTHORITY, SMB_BASE_PATH, SMB);
        sURIMatcher.addURI(AUTHORITY, WEBDAV_BASE_PATH, WEBDAV);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Opened once and kept for the provider's lifetime; every method below shares this one
        // connection.
        db = Db.getHelper(getContext()).getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        String tablename;
        switch (sURIMatcher.match(uri)) {
            case FTP:
                tablename = FTP_BASE_PATH;
                break;
            case SFTP:
                tablename = SFTP_BASE_PATH;
                break;
            case SMB:
                tablename = SMB_BASE_PATH;
                break;
            case WEBDAV:
                tablename = WEBDAV_BASE_PATH;
                break;

            default:
                throw new IllegalArgumentException("Invalid Uri!");
        }

        // No grouping or having clauses; selection, its arguments and sortOrder pass straight to
        // SQLite.
        Cursor cursor = db.query(tablename, projection, selection, selectionArgs,
                null, null, sortOrder);

        // Ties the cursor to the requested URI so that the notifyChange calls in insert, update
        // and delete can refresh it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        long id;
        String tablename;
        switch (sURIMatcher.match(uri)) {
            case FTP:
                tablename = FTP_BASE_PATH;
                break;
            case SFTP:
                tablename = SFTP_BASE_PATH;
                break;
            case SMB:
                tablename = SMB_BASE_PATH;
                break;
            case WEBDAV:
                tablename = WEBDAV_BASE_PATH;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri!");
        }

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, in which case the
        // returned URI ends in /-1.
        id = db.insert(tablename, null, cv);

        Uri retUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(retUri, null);

        return retUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count;
        String tablename;
        switch (sURIMatcher.match(uri)) {
            case FTP:
                tablename = FTP_BASE_PATH;
                break;
            case SFTP:
                tablename = SFTP_BASE_PATH;
                break;
            case SMB:
                tablename = SMB_BASE_PATH;
                break;
            case WEBDAV:
                tablename = WEBDAV_BASE_PATH;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri!");
        }

        // Returns the number of rows changed; the notification below is sent even when that number
        // is 0.
        count = db.update(tablename, values, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        String tablename;
        switch (sURIMatcher.match(uri)) {
            case FTP:
                tablename = FTP_BASE_PATH;
                break;
            case SFTP:
                tablename = SFTP_BASE_PATH;
                break;
            case SMB:
                tablename = SMB_BASE_PATH;
                break;
            case WEBDAV:
                tablename = WEBDAV_BASE_PATH;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri!");
        }

        // A null selection makes SQLiteDatabase.delete remove every row of the table.
        count = db.delete(tablename, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        String result;
        // Each type starts with the vnd.android.cursor.dir prefix, marking every matched URI as a
        // set of rows rather than a single item.
        switch (sURIMatcher.match(uri)) {
            case FTP:
                result = FTP_CONTENT_TYPE;
                break;
            case SFTP:
                result = SFTP_CONTENT_TYPE;
                break;
            case SMB:
                result = SMB_CONTENT_TYPE;
                break;
            case WEBDAV:
                result = WEBDAV_CONTENT_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri!");
        }

        return result;
    }
}
