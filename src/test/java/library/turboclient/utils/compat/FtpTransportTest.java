/*
 * Drives ServerClient.connectFTP against FtpTestServer instances that share one served folder,
 * built once for the class: a "docs" folder and a five-byte a.txt with a fixed modification time.
 * The TLS modes need the client to trust the server's certificate. Setup therefore makes a PKCS12
 * keystore and installs it as the JVM-wide trust store through system properties, and teardown
 * clears those properties. One test lists the root in five protocol and mode combinations, using a
 * fresh server for each. The other checks that a wrong password surfaces the server's reply at
 * connect.
 */
package library.turboclient.utils.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import library.turboclient.support.FtpTestServer;

/**
 * ServerClient over the ftp4j replacement, against in-JVM servers: plain FTP (passive and
 * active), explicit TLS (FTPES) and implicit TLS (FTPS).
 */
@RunWith(RobolectricTestRunner.class)
public class FtpTransportTest {

    static final long DATE = 1614859200000L; // 2021-03-04 12:00 UTC
    static File root;
    static File keystore;

    @BeforeClass
    public static void tree() throws Exception {
        root = FtpTestServer.tempFolder("ftp");
        new File(root, "docs").mkdir();
        File file = new File(root, "a.txt");
        Files.write(file.toPath(), "hello".getBytes());
        // The listing must report this time back, within the tolerance checked below.
        file.setLastModified(DATE);
        keystore = FtpTestServer.makeKeystore(FtpTestServer.tempFolder("tls"));
        // the JVM's default trust, which ServerClient.getReadySSL takes, trusts the test server
        System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterClass
    public static void untrust() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Test
    public void connectsAndListsInEveryMode() throws Exception {
        // Each row holds the protocol, the server's TLS flag and the passive flag. The TLS flag is
        // null for a plain server, true for implicit and false for explicit. Implicit TLS is run
        // in passive mode only.
        Object[][] modes = {{"FTP", null, true}, {"FTP", null, false}, {"FTPES", false, true}, {"FTPES", false, false}, {"FTPS", true, true}};
        for (Object[] mode : modes) {
            // Each server is stopped in finally, so a failed assertion does not leave it running
            // while the next mode starts.
            FtpTestServer server = mode[1] == null ? new FtpTestServer(root)
                    : new FtpTestServer(root, keystore, (Boolean) mode[1], 0);
            try {
                ServerClient client = ServerClient.connectFTP((String) mode[0], "127.0.0.1", server.port, "user", "secret", (Boolean) mode[2]);
                LinkedList<ServerFile> files = client.list();
                String what = mode[0] + (((Boolean) mode[2]) ? " passive" : " active");
                assertEquals(what, 2, files.size());
                // The listing order is not assumed; whichever of the two entries is a folder is
                // taken as docs.
                ServerFile folder = files.get(files.get(0).isFolder() ? 0 : 1);
                ServerFile file = files.get(files.get(0).isFolder() ? 1 : 0);
                assertEquals(what, "docs", folder.getName());
                assertTrue(what, folder.isFolder() && !folder.isFile());
                assertEquals(what, "a.txt", file.getName());
                assertTrue(what, file.isFile());
                assertEquals(what, 5, file.getSize());
                // Up to 24 hours (86,400,000 ms) of difference is allowed, so a zone offset or a
                // coarse listing time does not fail the check.
                assertTrue(what + " " + file.getTime(), Math.abs(file.getTime() - DATE) <= 24 * 3600 * 1000L);
                client.disconnect();
            } finally {
                server.stop();
            }
        }
    }

    @Test
    public void aWrongPasswordFailsAtConnectWithTheServersReply() throws Exception {
        FtpTestServer server = new FtpTestServer(root);
        try {
            ServerClient.connectFTP("FTP", "127.0.0.1", server.port, "user", "wrong", true);
            fail();
        } catch (Exception e) {
            // 530 is the FTP "not logged in" reply, and the exception message begins with the
            // server's reply code.
            assertTrue(e.getMessage(), e.getMessage().startsWith("530"));
        } finally {
            server.stop();
        }
    }
}
