/*
 * Replacement for ftp4j's FTPClient, which no registry serves: the members the app calls, doing
 * the work through commons-net (FTPClient, or FTPSClient when a security is set).
 * - SECURITY_FTPS is implicit TLS, SECURITY_FTPES explicit TLS (AUTH TLS); both protect the data
 *   channel (PBSZ 0, PROT P) and make every TLS socket through the factory given to
 *   setSSLSocketFactory, whose trust decides.
 * - Transfers are binary and close the stream they are given when they end. A download resumes
 *   at restartAt; an upload resumes the remote file at restartAt, reading the stream from there
 *   (streamOffset is how far the given stream has already been read into the file).
 * - abortCurrentDataTransfer, from another thread, closes the data connection: the transfer's
 *   call throws and its listener hears aborted().
 * - A failed command throws an IOException with the server's reply as its message.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class FTPClient {

    public static final int SECURITY_FTPS = 1;
    public static final int SECURITY_FTPES = 2;

    final FTPConnector connector = new FTPConnector(this);
    org.apache.commons.net.ftp.FTPClient client;
    int security;
    SSLSocketFactory sslSocketFactory;
    int connectTimeout;
    String host;
    int port;
    String username;
    Timer autoNoop;
    volatile Closeable dataConnection;
    volatile boolean aborted;

    public void setSecurity(int security) {
        this.security = security;
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public FTPConnector getConnector() {
        return connector;
    }

    void setConnectTimeout(int millis) {
        connectTimeout = millis;
        if (client != null) client.setConnectTimeout(millis);
    }

    /**
     * Port 21, or 990 for implicit TLS.
     */
    public String[] connect(String host) throws IOException {
        return connect(host, security == SECURITY_FTPS ? 990 : 21);
    }

    public synchronized String[] connect(String host, int port) throws IOException {
        client = security == 0 ? new org.apache.commons.net.ftp.FTPClient()
                : new FTPSClient(security == SECURITY_FTPS, new FactoryContext(sslSocketFactory));
        client.setConnectTimeout(connectTimeout);
        client.connect(host, port);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            IOException failure = failure();
            client.disconnect();
            throw failure;
        }
        this.host = host;
        this.port = port;
        return client.getReplyStrings();
    }

    public synchronized void login(String username, String password) throws IOException {
        check(client.login(username, password));
        this.username = username;
        check(client.setFileType(FTP.BINARY_FILE_TYPE));
        if (client instanceof FTPSClient) {
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
            client.setServerSocketFactory(new TlsClientServerSocketFactory());
        }
    }

    public void setPassive(boolean passive) {
        if (passive) client.enterLocalPassiveMode();
        else client.enterLocalActiveMode();
    }

    /**
     * Uses MODE Z when the server offers it. commons-net inflates it only on plain data
     * connections, so a TLS session stays in stream mode.
     */
    public synchronized void setCompressionEnabled(boolean enabled) throws IOException {
        boolean deflate = enabled && security == 0 && client.hasFeature("MODE", "Z");
        check(client.setFileTransferMode(deflate ? FTP.DEFLATE_TRANSFER_MODE : FTP.STREAM_TRANSFER_MODE));
    }

    /**
     * Sends a NOOP every timeout while the client is idle; 0 stops it.
     */
    public synchronized void setAutoNoopTimeout(long millis) {
        if (autoNoop != null) autoNoop.cancel();
        autoNoop = null;
        if (millis > 0) {
            autoNoop = new Timer("ftp-noop", true);
            autoNoop.schedule(new TimerTask() {
                @Override
                public void run() {
                    noop();
                }
            }, millis, millis);
        }
    }

    synchronized void noop() {
        try {
            if (client.isConnected()) client.sendNoOp();
        } catch (IOException e) {
            // the connection is gone: the next command reports it, and the keep-alive stops
            setAutoNoopTimeout(0);
        }
    }

    public synchronized String currentDirectory() throws IOException {
        String directory = client.printWorkingDirectory();
        if (directory == null) throw failure();
        return directory;
    }

    public synchronized Date getModifiedDate(String path) throws IOException {
        Instant time = client.mdtmInstant(path);
        if (time == null) throw failure();
        return Date.from(time);
    }

    public synchronized long fileSize(String path) throws IOException {
        String size = client.getSize(path);
        if (size == null) throw failure();
        return Long.parseLong(size.trim());
    }

    public String getUsername() {
        return username;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public synchronized void changeDirectory(String path) throws IOException {
        check(client.changeWorkingDirectory(path));
    }

    public synchronized void changeDirectoryUp() throws IOException {
        check(client.changeToParentDirectory());
    }

    public synchronized void rename(String from, String to) throws IOException {
        check(client.rename(from, to));
    }

    public synchronized void deleteFile(String path) throws IOException {
        check(client.deleteFile(path));
    }

    public synchronized void deleteDirectory(String path) throws IOException {
        check(client.removeDirectory(path));
    }

    public synchronized void createDirectory(String path) throws IOException {
        check(client.makeDirectory(path));
    }

    public synchronized void disconnect(boolean sendQuitCommand) throws IOException {
        setAutoNoopTimeout(0);
        try {
            if (sendQuitCommand) client.logout();
        } finally {
            client.disconnect();
        }
    }

    /**
     * The current folder's entries; listHiddenFiles asks for the hidden ones too (LIST -a).
     */
    public synchronized FTPFile[] list(boolean listHiddenFiles) throws IOException {
        client.setListHiddenFiles(listHiddenFiles);
        org.apache.commons.net.ftp.FTPFile[] entries = client.listFiles();
        // a failed LIST gives an empty array too: the reply tells them apart
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) throw failure();
        FTPFile[] files = new FTPFile[entries.length];
        for (int i = 0; i < entries.length; i++) files[i] = new FTPFile(entries[i]);
        return files;
    }

    public void download(String remote, File local, FTPDataTransferListener listener) throws IOException {
        download(remote, new FileOutputStream(local), 0, listener);
    }

    public synchronized void download(String remote, OutputStream out, long restartAt, FTPDataTransferListener listener) throws IOException {
        try {
            client.setRestartOffset(restartAt);
            InputStream in = client.retrieveFileStream(remote);
            if (in == null) throw failure();
            transfer(in, out, in, listener);
        } finally {
            out.close();
        }
    }

    public synchronized void upload(String remote, InputStream in, long restartAt, long streamOffset, FTPDataTransferListener listener) throws IOException {
        try {
            IOUtils.skipFully(in, restartAt - streamOffset);
            client.setRestartOffset(restartAt);
            OutputStream out = client.storeFileStream(remote);
            if (out == null) throw failure();
            transfer(in, out, out, listener);
        } finally {
            in.close();
        }
    }

    /**
     * Closes the running transfer's data connection; the transfer's call then throws.
     */
    public void abortCurrentDataTransfer(boolean sendAbortCommand) throws IOException {
        // sendAbortCommand is ignored: no ABOR is sent and only the data connection is closed,
        // whereas ftp4j sends ABOR when it is true.
        Closeable data = dataConnection;
        aborted = true;
        if (data != null) data.close();
    }

    /**
     * Copies in to out over the data connection, then reads the server's reply to the transfer.
     */
    void transfer(InputStream in, OutputStream out, Closeable data, FTPDataTransferListener listener) throws IOException {
        aborted = false;
        dataConnection = data;
        if (listener != null) listener.started();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                if (listener != null) listener.transferred(n);
            }
            data.close();
        } catch (IOException e) {
            IOUtils.closeQuietly(data);
            try {
                client.completePendingCommand();
            } catch (IOException ignored) {
                // the transfer's own error is the one to report
            }
            if (listener != null) {
                if (aborted) listener.aborted();
                else listener.failed();
            }
            // An aborted transfer throws an IOException, and other transfer errors are rethrown as
            // they are; ftp4j throws FTPAbortedException and FTPDataTransferException.
            throw aborted ? new IOException("Transfer aborted", e) : e;
        } finally {
            dataConnection = null;
        }
        if (!client.completePendingCommand()) {
            if (listener != null) listener.failed();
            throw failure();
        }
        if (listener != null) listener.completed();
    }

    void check(boolean done) throws IOException {
        if (!done) throw failure();
    }

    /**
     * Every failed command becomes a plain IOException holding the reply text; ftp4j throws
     * FTPException, which carries the reply code.
     */
    IOException failure() {
        return new IOException(client.getReplyString().trim());
    }

    /**
     * An SSLContext whose client sockets come from the given factory, for FTPSClient.
     */
    static final class FactoryContext extends SSLContext {
        FactoryContext(final SSLSocketFactory factory) {
            super(new SSLContextSpi() {
                @Override
                protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
                }

                @Override
                protected SSLSocketFactory engineGetSocketFactory() {
                    return factory;
                }

                @Override
                protected SSLServerSocketFactory engineGetServerSocketFactory() {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected SSLEngine engineCreateSSLEngine() {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected SSLEngine engineCreateSSLEngine(String host, int port) {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected SSLSessionContext engineGetServerSessionContext() {
                    return null;
                }

                @Override
                protected SSLSessionContext engineGetClientSessionContext() {
                    return null;
                }
            }, null, "TLS");
        }
    }

    /**
     * Active mode under TLS: the server connects, and the client speaks TLS as the client over
     * the accepted socket, through the given factory.
     */
    final class TlsClientServerSocketFactory extends ServerSocketFactory {
        @Override
        public ServerSocket createServerSocket() throws IOException {
            return new ServerSocket() {
                @Override
                public Socket accept() throws IOException {
                    Socket socket = super.accept();
                    return sslSocketFactory.createSocket(socket, host, socket.getPort(), true);
                }
            };
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return bind(createServerSocket(), port, 50, null);
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
            return bind(createServerSocket(), port, backlog, null);
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
            return bind(createServerSocket(), port, backlog, address);
        }

        ServerSocket bind(ServerSocket server, int port, int backlog, InetAddress address) throws IOException {
            server.bind(new java.net.InetSocketAddress(address, port), backlog);
            return server;
        }
    }
}
