package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The self-signed certificate of the stand-in server's https side, for 127.0.0.1 and localhost: made by the
 * JDK's keytool once per run in a temporary folder that is removed at once, never kept. The same context both
 * serves and trusts it.
 */
final class StubCertificate {
    private static SSLContext sslContext;

    private StubCertificate() {
    }

    static synchronized SSLContext sslContext() throws IOException {
        if (sslContext == null) {
            File dir = Files.createTempDirectory("stubserver").toFile();
            File store = new File(dir, "stub.p12");
            char[] pass = "stubserver".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", store.getPath(), "-storetype", "PKCS12",
                    "-storepass", "stubserver", "-keypass", "stubserver", "-noprompt")
                    .redirectErrorStream(true).start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(store)) {
                    keys.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, pass);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keys);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                sslContext = context;
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            } finally {
                store.delete();
                dir.delete();
            }
        }
        return sslContext;
    }
}
