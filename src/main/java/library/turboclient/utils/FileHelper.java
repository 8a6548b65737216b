/*
 * Classifies file names by extension so that files can be opened. Extensions are lower-cased, then
 * matched against the MimeTypes lists (text also checks the user's own list) or passed to
 * Android's MimeTypeMap to get a MIME type. The external storage root and Downloads paths are read
 * once, when the class loads.
 */
package library.turboclient.utils;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;

public final class FileHelper {

    public static final String SD_CARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String DOWNLOAD_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    /**
     * The text after the last dot, or "" when the name has none.
     */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // "notes.tar.gz" gives "gz", and a name ending in a dot gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static boolean canOpenAsText(String fileName) {
        String ext = getExtension(fileName).toLowerCase();
        return Arrays.asList(MimeTypes.MIME_TEXT).contains(ext) || Arrays.asList(MimeTypes.USER_MIME_TEXT).contains(ext);
    }

    public static boolean canOpenAsMedia(String fileName) {
        return Arrays.asList(MimeTypes.MIME_MEDIA).contains(getExtension(fileName).toLowerCase());
    }

    public static String getParentFolder(String filePath) {
        // File.getParent works on the path text alone, so a bare name such as "a.txt" gives null.
        return new File(filePath).getParent();
    }

    public static String getMimeType(String fileName) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileName).toLowerCase());
        // When MimeTypeMap has no type for the extension, the generic binary type is returned
        // instead.
        return type == null ? "application/octet-stream" : type;
    }
}
