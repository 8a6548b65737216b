/*
 * Runs an Apache FtpServer inside the test's JVM, bound to a free port on the loopback address.
 * Two users, "user" and "anonymous", share the given root with write permission and one
 * transfer-rate limit. The constructor starts the server at once and reads back the port it was
 * given, so callers should call stop() when done. makeKeystore builds the PKCS12 keystore that the
 * TLS variant needs, and tempFolder gives each server a fresh root.
 */
package library.turboclient.support;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;

/**
 * An in-JVM FTP server on 127.0.0.1: user "user" / "secret" and "anonymous", both at root.
 * With a keystore it speaks TLS, implicit or explicit.
 */
public final class FtpTestServer {

    public final File root;
    /**
     * The real port, known only once the server has started.
     */
    public final int port;
    final FtpServer server;

    public FtpTestServer(File root, File keystore, boolean implicitTls, int bytesPerSecond) throws Exception {
        this.root = root;
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not clash.
        listener.setPort(0);
        if (keystore != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword("secret");
            ssl.setKeystoreType("PKCS12");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // true means TLS from the first byte; false keeps plain FTP until the client asks to
            // switch.
            listener.setImplicitSsl(implicitTls);
        }
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Passwords are kept and compared as given, with no hashing.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        for (String name : new String[]{"user", "anonymous"}) {
            BaseUser user = new BaseUser();
            user.setName(name);
            // "anonymous" gets an empty password.
            user.setPassword(name.equals("user") ? "secret" : "");
            user.setHomeDirectory(root.getAbsolutePath());
            // The same rate is used for both directions, and in Apache FtpServer 0 means no limit.
            user.setAuthorities(Arrays.asList(new WritePermission(), new TransferRatePermission(bytesPerSecond, bytesPerSecond)));
            userManager.save(user);
        }
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();
        // The cast to DefaultFtpServer gives access to the listener, to read the port chosen when
        // it bound.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /**
     * A plain, unthrottled server with no TLS.
     */
    public FtpTestServer(File root) throws Exception {
        this(root, null, false, 0);
    }

    public void stop() {
        server.stop();
    }

    /**
     * A PKCS12 keystore with a self-signed key for localhost, password "secret".
     */
    public static File makeKeystore(File folder) throws Exception {
        File keystore = new File(folder, "server.p12");
        // Runs the keytool of the JDK that runs the tests, so no tool on the PATH is needed. The
        // certificate is valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getAbsolutePath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // Standard error is merged into the output and read to its end before waiting, so a full
        // pipe cannot stall keytool.
        String output = new String(keytool.getInputStream().readAllBytes());
        // A non-zero exit raises an error carrying keytool's output.
        if (keytool.waitFor() != 0) throw new IllegalStateException(output);
        return keystore;
    }

    /**
     * Each call makes a new, empty temporary folder with the given prefix.
     */
    public static File tempFolder(String prefix) throws Exception {
        return Files.createTempDirectory(prefix).toFile();
    }
}
