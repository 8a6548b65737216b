/*
 * Adapts one transfer-progress object to both the JSch SFTP and ftp4j FTP callback interfaces, so
 * a ServerClient transfer can report progress whichever protocol runs it. Both byte callbacks add
 * to the same running total and, once enough bytes have passed since the last report, call the
 * subclass's updateProgress. The start callbacks (init for SFTP, started for FTP) call
 * initNewFile.
 */
package library.turboclient.utils.compat;

import com.jcraft.jsch.SftpProgressMonitor;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

public abstract class ProgressMonitor implements SftpProgressMonitor, FTPDataTransferListener {

    static final long toLoad = 52428;
    /**
     * Shared by every instance. For example, with 32768-byte chunks the first chunk leaves it at
     * 32768, not over toLoad; the second brings it to 65536, so it resets to 0 and one update
     * fires.
     */
    static long loaded = 0;
    public final long max;
    public final String fileName;
    public ServerFile serverFile;
    public long transferredBytes;
    public File localFile;
    public boolean stopTransfer;

    public ProgressMonitor(ServerFile serverFile) {

        this(serverFile, 0);

    }

    public ProgressMonitor(ServerFile serverFile, long restartAt) {

        this.serverFile = serverFile;

        this.fileName = serverFile.getName();

        this.max = serverFile.getSize();

        // Starting from the resume offset makes the reported progress include the bytes that were
        // already transferred.
        this.transferredBytes = restartAt;

    }

    public ProgressMonitor(File localFile) {

        this(localFile, 0);

    }

    public ProgressMonitor(File localFile, long restartAt) {

        this.localFile = localFile;

        this.fileName = localFile.getName();

        this.max = localFile.length();

        this.transferredBytes = restartAt;

    }

    @Override
    public final void init(int op, String src, String dest, long max) {

        // JSch's max argument is ignored; the total comes from the file size captured by the
        // constructor.
        this.initNewFile();

    }

    protected abstract void initNewFile();

    @Override
    public final boolean count(long count) {

        transferredBytes += count;
        loaded += count;

        if (loaded > toLoad) {

            loaded = 0;

            this.updateProgress();
        }

        // JSch stops the transfer when this returns false. The ftp4j callbacks return nothing, so
        // stopTransfer only takes effect through this method.
        return !this.stopTransfer;
    }

    protected abstract void updateProgress();

    @Override
    public final void end() {
    }

    @Override
    public void started() {

        this.initNewFile();

    }

    @Override
    public void transferred(int count) {

        transferredBytes += count;
        loaded += count;

        if (loaded > toLoad) {

            loaded = 0;

            this.updateProgress();

        }

    }

    @Override
    public void completed() {
    }

    @Override
    public void aborted() {
    }

    @Override
    public void failed() {
    }

    public final void stopTransfer() {
        this.stopTransfer = true;
    }

}
