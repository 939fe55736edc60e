package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The self-signed certificate of the stand-in server's https side, for 127.0.0.1 and localhost: made by the
 * JDK's keytool once per run in a temporary folder that is removed at once, never kept. The same context both
 * serves and trusts it.
 */
final class StubCertificate {
    private static final char[] PASS = "stubserver".toCharArray();
    private static KeyStore keys;

    private StubCertificate() {
    }

    /**
     * A new context on the certificate for each server, on the JDK's own TLS provider: the test host changes the
     * security providers between tests.
     */
    static synchronized SSLContext sslContext() throws IOException {
        try {
            initJdkTls();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore(), PASS);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(keyStore());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The JDK's TLS classes read the named EC groups once, from the first provider that knows EC parameters. The
     * test host puts Conscrypt (and BouncyCastle) first, which can't describe all of them, and the JDK's TLS would
     * then fail for the rest of the run; so they are read here with the JDK's own providers alone.
     */
    private static void initJdkTls() throws GeneralSecurityException {
        if (keys != null) {
            return;
        }
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (!provider.getClass().getName().startsWith("sun.") && !provider.getClass().getName().startsWith("com.sun.")) {
                Security.removeProvider(provider.getName());
            }
        }
        try {
            SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
            jdk.init(null, null, null);
            jdk.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (Security.getProvider(providers[i].getName()) == null) {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (keys == null) {
            File dir = Files.createTempDirectory("stubserver").toFile();
            File store = new File(dir, "stub.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", store.getPath(), "-storetype", "PKCS12",
                    "-storepass", "stubserver", "-keypass", "stubserver", "-noprompt")
                    .redirectErrorStream(true).start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore loaded = KeyStore.getInstance("PKCS12", "SUN");
                try (FileInputStream in = new FileInputStream(store)) {
                    loaded.load(in, PASS);
                }
                keys = loaded;
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                store.delete();
                dir.delete();
            }
        }
        return keys;
    }
}
