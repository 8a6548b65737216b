/*
 * Holds one long id in a lazily created shared instance so one caller can set it and another read
 * it later; getId returns 0 until setId runs.
 */
package library.turboclient.utils.helpers;

public class OpenFileHelper {

    public static final int OPEN_FILE_CODE = 1256;

    static OpenFileHelper _instance;

    long _id;

    OpenFileHelper() {}

    static OpenFileHelper getInstance() {
        if(_instance == null)
            _instance = new OpenFileHelper();
        return _instance;
    }

    public static void setId(long id) {
        OpenFileHelper helper = getInstance();
        helper._id = id;
    }

    public static long getId() {
        OpenFileHelper helper = getInstance();
        return helper._id;
    }
}
