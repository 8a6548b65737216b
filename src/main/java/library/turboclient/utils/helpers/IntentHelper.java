/*
 * Passes a ServerClient and a file path between callers through one lazily created shared
 * instance, whose Hashtable stores them under fixed keys; each add replaces the earlier value, and
 * each get returns null until its add has run.
 */
package library.turboclient.utils.helpers;

import java.util.Hashtable;

import library.turboclient.utils.compat.ServerClient;

public class IntentHelper {

    static IntentHelper _instance;

    final Hashtable<String,Object> _hash = new Hashtable<>();

    IntentHelper() {}

    static IntentHelper getInstance() {
        if(_instance == null)
            _instance = new IntentHelper();
        return _instance;
    }

    public static void addClient(ServerClient client) {
        IntentHelper helper = getInstance();
        // Hashtable rejects null values, so passing a null client throws NullPointerException; the
        // same holds for a null filePath below.
        helper._hash.put("client",client);
    }

    public static ServerClient getClient() {
        IntentHelper helper = getInstance();
        Object data = helper._hash.get("client");
        return (ServerClient)data;
    }

    public static void addFilePath(String filePath) {
        IntentHelper helper = getInstance();
        helper._hash.put("filePath",filePath);
    }

    public static String getFilePath() {
        IntentHelper helper = getInstance();
        Object data = helper._hash.get("filePath");
        return (String)data;
    }
}
