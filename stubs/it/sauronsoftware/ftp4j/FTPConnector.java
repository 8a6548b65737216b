/*
 * Replacement for ftp4j's FTPConnector (ftp4j is served by no registry): the connection timeout
 * of an FTPClient's control and data connections.
 */
package it.sauronsoftware.ftp4j;

public class FTPConnector {

    final FTPClient owner;

    FTPConnector(FTPClient owner) {
        this.owner = owner;
    }

    public void setConnectionTimeout(int seconds) {
        owner.setConnectTimeout(seconds * 1000);
    }
}
