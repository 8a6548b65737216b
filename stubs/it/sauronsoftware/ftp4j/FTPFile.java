/*
 * Replacement for ftp4j's FTPFile (ftp4j is served by no registry): one entry of a listing, read
 * from commons-net's parse of it.
 */
package it.sauronsoftware.ftp4j;

import java.util.Date;

public class FTPFile {

    final org.apache.commons.net.ftp.FTPFile entry;

    FTPFile(org.apache.commons.net.ftp.FTPFile entry) {
        this.entry = entry;
    }

    public boolean isDir() {
        return entry.isDirectory();
    }

    public boolean isLink() {
        return entry.isSymbolicLink();
    }

    public boolean isFile() {
        return entry.isFile();
    }

    public String getName() {
        return entry.getName();
    }

    public long getSize() {
        return entry.getSize();
    }

    /**
     * The listing's date; the epoch when the server gave none that could be read.
     */
    public Date getModifiedDate() {
        return entry.getTimestamp() == null ? new Date(0) : entry.getTimestamp().getTime();
    }
}
