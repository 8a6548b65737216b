/*
 * Captures one remote directory entry from either an FTP or an SFTP listing in a single immutable
 * form, together with the folder it was listed from. ServerClient.list builds these objects.
 * ProgressMonitor reads the name and size from one to set the total for a transfer.
 */
package library.turboclient.utils.compat;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import it.sauronsoftware.ftp4j.FTPFile;

import library.turboclient.utils.FileHelper;
import library.turboclient.utils.StringHelper;

public class ServerFile {

    final boolean isFolder;
    final boolean isLink;
    final boolean isFile;
    final String name;
    final long size;
    final long time;
    final String path;

    public ServerFile(FTPFile ftpFile, String path) {

        this.isFolder = ftpFile.isDir();
        this.isLink = ftpFile.isLink();
        this.isFile = ftpFile.isFile();
        this.name = ftpFile.getName();
        this.size = ftpFile.getSize();
        // a listing may give no date for an entry
        this.time = ftpFile.getModifiedDate() == null ? 0 : ftpFile.getModifiedDate().getTime();
        this.path = path;

    }

    public ServerFile(ChannelSftp.LsEntry sftpFile, String path) {

        SftpATTRS attrs = sftpFile.getAttrs();

        this.isFolder = attrs.isDir();
        this.isLink = attrs.isLink();
        // SFTP attributes have no regular-file flag, so any entry that is neither a folder nor a
        // link counts as a file.
        this.isFile = !isFolder && !isLink;
        this.name = sftpFile.getFilename();
        this.size = attrs.getSize();
        // SFTP mtime is in seconds; multiplying by 1000 matches the milliseconds used for FTP
        // dates.
        this.time = attrs.getMTime() * 1000L;
        this.path = path;

    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return FileHelper.getExtension(this.name);
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public boolean isLink() {
        return isLink;
    }

    public boolean isFile() {
        return isFile;
    }

    /**
     * The listing folder and the entry name are joined by StringHelper to form the full remote
     * path.
     */
    public String getPathname() {
        return StringHelper.join(this.path, this.name);
    }

}
