/*
 * Replacement for ftp4j's FTPDataTransferListener (ftp4j is served by no registry): what a
 * transfer of FTPClient reports as its data flows.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

    void started();

    /**
     * @param length the bytes moved since the last call
     */
    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
