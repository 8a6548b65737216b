package library.turboclient.android.bus;

import java.io.File;
import java.util.LinkedList;

/**
 * Posted by the local panel: these files of localPath go up into the open remote folder.
 */
public class UploadLocalFilesEvent {
    /**
     * The list is kept as given, not copied, so changes made to it after posting reach
     * subscribers.
     */
    final LinkedList<File> fileToUpload;
    final String localPath;

    public UploadLocalFilesEvent(LinkedList<File> fileToUpload, String localPath) {
        this.fileToUpload = fileToUpload;
        this.localPath = localPath;
    }

    public LinkedList<File> getFileToUpload() {
        return fileToUpload;
    }

    public String getLocalPath() {
        return localPath;
    }
}
