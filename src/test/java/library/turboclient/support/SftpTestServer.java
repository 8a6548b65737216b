/*
 * Starts an Apache MINA SSHD server on loopback that serves the given folder over SFTP, accepting
 * either a fixed username and password or a single public key. The constructor configures and
 * starts the server, so the instance is live as soon as it returns. makeKey generates an RSA pair
 * with JSch, writes the encrypted private half for a client to use, and stores the public half in
 * authorizedKey. The public-key authenticator reads that field on each login attempt, and stop
 * shuts the server down.
 */
package library.turboclient.support;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Collections;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An in-JVM SFTP server on 127.0.0.1 whose "/" is root: user "user" by password "secret", or by
 * the key that makeKey writes.
 */
public final class SftpTestServer {

    public final File root;
    public final int port;
    final SshServer server;
    /**
     * Null until makeKey runs, so until then every public-key login is refused; a later makeKey
     * call replaces it, and only the newest key is accepted.
     */
    PublicKey authorizedKey;

    public SftpTestServer(File root) throws Exception {
        // Port 0 lets the operating system choose a free port, which is then read back into port.
        this(root, 0);
    }

    /**
     * On the given port; each server has a host key of its own.
     */
    public SftpTestServer(File root, int port) throws Exception {
        this.root = root;
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("host", ".ser")));
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        // The field is read on each attempt, so a key made after start is honored without a
        // restart.
        server.setPublickeyAuthenticator((user, key, session) -> authorizedKey != null && KeyUtils.compareKeys(authorizedKey, key));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The client's "/" resolves to root, so client paths are relative to the served folder.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
        // This is read after start, because with port 0 only the started server knows the real
        // bound port.
        this.port = server.getPort();
    }

    /**
     * Writes a new RSA private key, encrypted with the passphrase, and authorizes its public half.
     */
    public File makeKey(File folder, String passphrase) throws Exception {
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        File key = new File(folder, "id_rsa");
        pair.writePrivateKey(key.getAbsolutePath(), passphrase.getBytes());
        java.io.ByteArrayOutputStream publicKey = new java.io.ByteArrayOutputStream();
        pair.writePublicKey(publicKey, "test");
        // The public key is written as an authorized_keys line ending in a newline; trim drops the
        // newline so the entry parses.
        authorizedKey = AuthorizedKeyEntry.parseAuthorizedKeyEntry(publicKey.toString().trim())
                .resolvePublicKey(null, PublicKeyEntryResolver.IGNORING);
        return key;
    }

    public void stop() throws Exception {
        // The true argument closes the server immediately instead of waiting for open sessions.
        server.stop(true);
    }
}
