package library.turboclient.java;

/**
 * The protocols an account can use; NONE means that no account is open.
 */
public enum EnumProtocol {
    /**
     * Db has a table for each protocol except NONE.
     */
    FTP, SFTP, SMB, WEBDAV, NONE
}
