// Stand-in for the web servers vendor.example and update-server.example: an HTTPS server on
// 127.0.0.1:443 serving the files of one folder for both names, 404 for a file it doesn't have.
// Its key store is the PKCS12 file given as -Djavax.net.ssl.trustStore (password
// -Djavax.net.ssl.trustStorePassword), which holds the certificate for both names and its key.
package standin.web;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn {
    private final HttpsServer server;

    private WebStandIn(HttpsServer server) {
        this.server = server;
    }

    public static WebStandIn start(final File folder) throws Exception {
        final char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        // The JDK's TLS classes set themselves up on their first engine; made now, before Robolectric
        // puts Conscrypt first among the providers, whose EC parameters they cannot set up from.
        sslContext.createSSLEngine();

        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            final File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                final byte[] body = Files.readAllBytes(file.toPath());
                // -1 sends an empty body with Content-Length 0; 0 would mean chunked.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return new WebStandIn(server);
    }

    public void stop() {
        server.stop(0);
    }
}
