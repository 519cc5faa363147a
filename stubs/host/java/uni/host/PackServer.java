/*
 * Model-pack server stand-in: an HTTPS server on 127.0.0.1 (a fresh self-signed certificate made
 * with the JDK's keytool) that serves pack zips, redirects, and a download that stalls halfway
 * until released. The client side of this JVM is set to trust it.
 */
package uni.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class PackServer implements AutoCloseable {
    private static final char[] PASSWORD = "pack-server".toCharArray();
    private final HttpsServer server;
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();

    public PackServer(File workDir) throws Exception {
        File keystore = new File(workDir, "pack-server.p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "pack", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            HttpHandler route = routes.get(exchange.getRequestURI().getPath());
            if (route != null) route.handle(exchange);
            else send(exchange, 404, new byte[0], Integer.MAX_VALUE, null);
        });
        server.start();

        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
    }

    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves body at path; returns its URL. */
    public String serve(String path, byte[] body) {
        routes.put(path, exchange -> send(exchange, 200, body, Integer.MAX_VALUE, null));
        return url(path);
    }

    /** Sends the first half of body, then waits for gate before the rest. */
    public String serveStalled(String path, byte[] body, CountDownLatch gate) {
        routes.put(path, exchange -> send(exchange, 200, body, body.length / 2, gate));
        return url(path);
    }

    /** Answers with a redirect (301, 302...) to target. */
    public String redirect(String path, int code, String target) {
        routes.put(path, exchange -> {
            exchange.getResponseHeaders().add("Location", target);
            send(exchange, code, new byte[0], Integer.MAX_VALUE, null);
        });
        return url(path);
    }

    private static void send(HttpExchange exchange, int code, byte[] body, int stallAt, CountDownLatch gate)
            throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int first = Math.min(stallAt, body.length);
            out.write(body, 0, first);
            out.flush();
            if (gate != null) gate.await();
            out.write(body, first, body.length - first);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException clientGone) {
            // The client stopped reading (a cancelled download).
        }
    }

    /** A zip of the given entries, in order; a null value is left out. */
    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                if (entry.getValue() == null) continue;
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
