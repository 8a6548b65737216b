package library.turboclient.utils;

/**
 * Extensions, in lower case, that the app hands to other apps as text or as media.
 */
public final class MimeTypes {

    public static final String[] MIME_TEXT = {"txt", "log", "md", "csv", "ini", "conf", "cfg", "xml", "json", "html", "htm",
            "css", "js", "php", "java", "c", "cpp", "h", "py", "rb", "sh", "sql", "properties"};

    public static final String[] MIME_MEDIA = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "mp3", "ogg", "wav", "flac",
            "m4a", "aac", "mp4", "3gp", "mkv", "webm", "avi"};

    /**
     * The extensions the user chose to open as text; loaded from PreferenceHelper.getUserMimeText at start.
     */
    public static String[] USER_MIME_TEXT = {};
}
