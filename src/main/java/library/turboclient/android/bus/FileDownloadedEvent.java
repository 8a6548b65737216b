package library.turboclient.android.bus;

/**
 * Posted when a download ends; the path is the folder (or file) that received it.
 */
public class FileDownloadedEvent {
    /**
     * Fixed at construction; it may name a folder or a single file.
     */
    final String filePath;

    public FileDownloadedEvent(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
