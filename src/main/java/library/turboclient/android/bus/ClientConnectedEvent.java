package library.turboclient.android.bus;

/**
 * Posted when an account's connection attempt ends; it carries the account's default local folder.
 */
public class ClientConnectedEvent {
    /**
     * Set once; the event is immutable and subscribers only read it.
     */
    final String defaultLocalFolderPath;

    public ClientConnectedEvent(String defaultLocalFolderPath) {
        this.defaultLocalFolderPath = defaultLocalFolderPath;
    }

    public String getDefaultLocalFolderPath() {
        return defaultLocalFolderPath;
    }
}
