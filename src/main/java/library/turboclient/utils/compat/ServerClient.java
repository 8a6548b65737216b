/*
 * Wraps either an ftp4j FTPClient or a JSch ChannelSftp behind one set of file operations, and
 * each method picks its branch from the protocol fixed at construction. The static connectFTP and
 * connectSFTP methods build, log in and configure the underlying client, then return a wrapper
 * marked connected. Callers then navigate, list, transfer and delete through that wrapper. A
 * ProgressMonitor set with setMonitor is handed to every upload and download until removeMonitor
 * clears it. For SFTP, knownHosts must be set before connectSFTP is called, because the host-key
 * file is created at and read from that path.
 */
package library.turboclient.utils.compat;

import android.text.TextUtils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import library.turboclient.java.EnumProtocol;

public class ServerClient {

    /**
     * Each constructor sets this together with only the matching client field, ftp or sftp, and
     * every switch below chooses its branch from it.
     */
    final EnumProtocol protocol;
    FTPClient ftp;
    ChannelSftp sftp;
    boolean isConnected;
    ProgressMonitor monitor;
    /**
     * The file where the SFTP host keys seen are kept; MyApp sets it at start.
     */
    public static String knownHosts;

    public ServerClient(FTPClient ftp) {
        this.ftp = ftp;

        protocol = EnumProtocol.FTP;

    }

    public ServerClient(ChannelSftp sftp) {
        this.sftp = sftp;

        protocol = EnumProtocol.SFTP;
    }

    public static ServerClient connectFTP(String protocolType, String host, int port, String username, String password, boolean passiveMode)
            throws Exception {

        FTPClient ftpClient = new FTPClient();

        // Security is chosen by the length of protocolType: length 4 selects implicit FTPS, length
        // 5 selects explicit FTPES, and any other length leaves a plain FTP connection.
        switch (protocolType.length()) {

            case 4:
                getReadySSL(ftpClient);

                ftpClient.setSecurity(FTPClient.SECURITY_FTPS);
                break;

            case 5:

                getReadySSL(ftpClient);

                ftpClient.setSecurity(FTPClient.SECURITY_FTPES);
                break;
        }

        // A port of zero or less falls back to the library's default port.
        if (port > 0) {

            ftpClient.connect(host, port);

        } else {

            ftpClient.connect(host);

        }

        // If login fails, the connection is closed without sending QUIT and the error is rethrown,
        // so no half-open client is returned.
        try {
            ftpClient.login(username, password);
        } catch (Exception e) {
            ftpClient.disconnect(false);
            throw e;
        }

        ftpClient.setPassive(passiveMode);

        ftpClient.setCompressionEnabled(true);

        // ftp4j sends NOOP after this many idle milliseconds, which keeps the control connection
        // alive between commands.
        ftpClient.setAutoNoopTimeout(2000);

        ServerClient returnClient = new ServerClient(ftpClient);
        returnClient.isConnected = true;

        return returnClient;
    }

    @Deprecated
    final static void getReadySSL(FTPClient client) throws NoSuchAlgorithmException, KeyManagementException {

        SSLContext sslContext = SSLContext.getInstance("SSL");

        sslContext.init(null, null, new SecureRandom());

        client.setSSLSocketFactory(sslContext.getSocketFactory());
    }

    public static ServerClient connectSFTP(String host, int port, String username, String password, String privateKey, String passphrase)
            throws Exception {

        JSch jsch = new JSch();
        // createNewFile makes an empty host-key file when none exists and does nothing otherwise,
        // so setKnownHosts has a file to read.
        new File(knownHosts).createNewFile();
        jsch.setKnownHosts(knownHosts);

        // An empty or null privateKey means password-only login. A key given with an empty
        // passphrase is added without one.
        boolean keyAuthentication = (!TextUtils.isEmpty(privateKey));

        if (keyAuthentication) {

            if (TextUtils.isEmpty(passphrase)) {

                jsch.addIdentity(privateKey);

            } else {

                jsch.addIdentity(privateKey, passphrase);

            }

        }

        Session session = jsch.getSession(username, host);

        // A port of zero or less keeps JSch's default SSH port. The password is set only when it
        // is non-empty, so key authentication can work on its own.
        if (port > 0) {

            session.setPort(port);

        }

        if (!TextUtils.isEmpty(password)) {

            session.setPassword(password);

        }

        // A host seen before must show the key it showed then; a new host's key is remembered.
        String knownHost = session.getPort() == 22 ? host : "[" + host + "]:" + session.getPort();
        // Known-host entries for a non-standard port are stored as [host]:port, so port 2222 looks
        // up "[host]:2222" while port 22 looks up the bare host.
        boolean isKnown = jsch.getHostKeyRepository().getHostKey(knownHost, null).length > 0;
        session.setConfig("StrictHostKeyChecking", isKnown ? "yes" : "no");

        // Connecting the session performs authentication and the host-key check before the sftp
        // channel is opened.
        session.connect();

        Channel channel = session.openChannel("sftp");

        channel.connect();

        ChannelSftp sftpClient = (ChannelSftp) channel;

        ServerClient returnClient = new ServerClient(sftpClient);

        returnClient.isConnected = true;

        return returnClient;
    }

    public String pwd() throws Exception {

        String s;

        switch (protocol) {

            case FTP:
                s = ftp.currentDirectory();
                break;

            case SFTP:
                s = sftp.pwd();
                break;

            default:
                throw new Exception("No Valid Protocol");
        }

        return s;
    }

    public long time(String path) throws Exception {

        long longValue;

        switch (protocol) {

            case FTP:
                longValue = ftp.getModifiedDate(path).getTime();
                break;

            case SFTP:
                // Returns milliseconds. SFTP reports whole seconds, so an mtime of 1500 becomes
                // 1500000.
                longValue = sftp.lstat(path).getMTime() * 1000L;
                break;

            default:
                throw new Exception("No Valid Protocol");
        }

        return longValue;
    }

    /**
     * Any failure, including a missing file, is swallowed and reported as size 0, so a result of 0
     * cannot tell an empty file from an error.
     */
    public long size(String path) {

        long l = 0;

        try {
            switch (protocol) {

                case FTP:
                    l = ftp.fileSize(path);
                    break;

                case SFTP:
                    l = sftp.lstat(path).getSize();
                    break;

                default:
                    throw new Exception("No Valid Protocol");
            }
        } catch (Exception e) {
        }

        return l;
    }

    public long currentFolderTime() throws Exception {

        long l;

        switch (protocol) {

            case FTP:
                l = 0;
                break;

            case SFTP:
                l = sftp.lstat(pwd()).getMTime();
                break;

            default:
                throw new Exception("No Valid Protocol");
        }

        return l;
    }

    public ProgressMonitor getMonitor() {
        return monitor;
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    public String getUsername() throws Exception {

        String username;

        switch (protocol) {

            case FTP:
                username = ftp.getUsername();
                break;

            case SFTP:
                username = sftp.getSession().getUserName();
                break;

            default:
                throw new Exception("No Valid Protocol");
        }

        return username;
    }

    public String getHost() throws Exception {

        String host;

        switch (protocol) {

            case FTP:
                host = ftp.getHost();
                break;

            case SFTP:
                host = sftp.getSession().getHost();
                break;

            default:
                throw new Exception("No Valid Protocol");
        }

        return host;
    }

    public int getPort() throws Exception {

        int port;

        switch (protocol) {

            case FTP:
                port = ftp.getPort();
                break;

            case SFTP:
                port = sftp.getSession().getPort();
                break;

            default:
                throw new Exception("No Valid Protocol");
        }

        return port;
    }

    public void cd(String path) throws Exception {

        switch (protocol) {

            case FTP:
                ftp.changeDirectory(path);
                break;

            case SFTP:
                sftp.cd(path);
                break;

            default:
                break;
        }
    }

    public void cdup() throws Exception {

        switch (protocol) {

            case FTP:
                ftp.changeDirectoryUp();
                break;

            case SFTP:
                // The relative path .. moves the SFTP working directory to its parent.
                sftp.cd("..");
                break;

            default:
                break;
        }
    }

    public void rename(String from, String to) throws Exception {

        switch (protocol) {

            case FTP:
                ftp.rename(from, to);
                break;

            case SFTP:
                sftp.rename(from, to);
                break;

            default:
                break;
        }
    }

    public void setConnectionTimeout(int millis) throws Exception {

        switch (protocol) {

            case FTP:
                // The ftp4j connector takes whole seconds, so milliseconds are divided with
                // truncation: 2500 becomes 2.
                ftp.getConnector().setConnectionTimeout(millis / 1000);
                break;

            case SFTP:
                sftp.getSession().setTimeout(millis);
                break;

            default:
                break;
        }
    }

    public void setMonitor(ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public void removeMonitor() {
        this.monitor = null;
    }

    public void disconnect() throws Exception {

        switch (protocol) {

            case FTP:
                // true asks ftp4j to send QUIT before closing, unlike the quiet close used after a
                // failed login.
                ftp.disconnect(true);
                break;

            case SFTP:
                sftp.disconnect();
                break;

            default:
                break;
        }
    }

    /**
     * Only FTP transfers are aborted here. SFTP transfers stop through
     * ProgressMonitor.stopTransfer, which makes count return false.
     */
    public void abort() throws Exception {

        switch (protocol) {

            case FTP:
                ftp.abortCurrentDataTransfer(true);
                break;

            default:
                break;
        }
    }

    public void deleteFile(String pathName) throws Exception {

        switch (protocol) {

            case FTP:
                ftp.deleteFile(pathName);
                break;

            case SFTP:
                sftp.rm(pathName);
                break;

            default:
                break;
        }
    }

    public void deleteFolder(String pathName) throws Exception {

        switch (protocol) {

            case FTP:
                ftp.deleteDirectory(pathName);
                break;

            case SFTP:
                sftp.rmdir(pathName);
                break;

            default:
                break;
        }
    }

    public void downloadFile(String remote, String local) throws Exception {

        switch (protocol) {

            case FTP:
                // Both branches report progress to whatever monitor is currently set, which is
                // null after removeMonitor.
                ftp.download(remote, new File(local), monitor);
                break;

            case SFTP:
                sftp.get(remote, local, monitor);
                break;

            default:
                break;
        }
    }

    public void downloadFile(String remote, String local, long restartAt) throws Exception {

        switch (protocol) {

            case FTP:
                // The local file is opened in append mode, so the bytes fetched from restartAt
                // onward follow those already on disk. Try-with-resources closes the stream even
                // if the transfer fails.
                try (FileOutputStream out = new FileOutputStream(local, true)) {
                    ftp.download(remote, out, restartAt, monitor);
                }
                break;

            case SFTP:
                // RESUME makes JSch continue from the local file's current length, so restartAt is
                // not used on this branch.
                sftp.get(remote, local, monitor, ChannelSftp.RESUME);
                break;

            default:
                break;
        }
    }

    public LinkedList<ServerFile> list() throws Exception {

        LinkedList<ServerFile> fileLinkedList = new LinkedList<>();

        // The current directory is read before listing so that each ServerFile records the folder
        // it came from.
        String currentFolder = pwd();

        switch (protocol) {

            case FTP:
                FTPFile[] fileArray = ftp.list(true);

                for (FTPFile file : fileArray) {
                    fileLinkedList.add(new ServerFile(file, currentFolder));
                }
                break;

            case SFTP:
                // ls of "." lists the SFTP working directory.
                Vector<ChannelSftp.LsEntry> fileList = sftp.ls(".");

                for (ChannelSftp.LsEntry file : fileList) {
                    fileLinkedList.add(new ServerFile(file, currentFolder));
                }
                break;

            default:
                break;
        }

        // Self and parent entries are removed for both protocols, so callers see only real
        // children. An empty folder gives an empty list.
        Iterator<ServerFile> i = fileLinkedList.iterator();
        while (i.hasNext()) {

            ServerFile file = i.next();
            if (".".equals(file.getName()) || "..".equals(file.getName())) {
                i.remove();
            }
        }

        return fileLinkedList;
    }

    public void mkdir(String pathName) throws Exception {

        switch (protocol) {

            case FTP:
                ftp.createDirectory(pathName);
                break;

            case SFTP:
                sftp.mkdir(pathName);
                break;

            default:
                break;
        }
    }

    public void uploadFile(String remote, String local) throws Exception {

        switch (protocol) {

            case FTP:
                try (FileInputStream in = new FileInputStream(local)) {
                    // A restart point of 0 and a stream offset of 0 upload the whole file from its
                    // beginning.
                    ftp.upload(remote, in, 0, 0, monitor);
                }
                break;

            case SFTP:
                sftp.put(local, remote, monitor);
                break;

            default:
                break;
        }
    }

    public void uploadFile(String remote, String local, long restartAt) throws Exception {

        switch (protocol) {

            case FTP:
                try (FileInputStream in = new FileInputStream(local)) {
                    ftp.upload(remote, in, restartAt, 0, monitor);
                }
                break;

            case SFTP:
                // RESUME lets JSch check the remote file's size and send only the rest, so
                // restartAt is not used on this branch.
                sftp.put(local, remote, monitor, ChannelSftp.RESUME);
                break;

            default:
                break;
        }
    }

}
