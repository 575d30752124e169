/*
 * Stand-in for the trading back end (not the real service): TLS on the stand-in's port, which the
 * app's web socket needs (ws.WebSocketConnection connects to wss://, at the host and port of the
 * session's rest_api link). A connection that starts with a TLS hello is relayed to a loopback TLS
 * port of the stand-in's own, whose connections carry HTTP (Http). Its certificate, for 127.0.0.1,
 * is drawn once a process by the JDK's keytool into a PKCS12 store (keyStore(), password
 * PASSWORD); a client that is to trust the stand-in names that store as its trust store.
 */
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Tls {

    public static final String PASSWORD = "standin";
    private static File store;

    final StandInServer server;
    private ServerSocket socket;

    Tls(StandInServer server) {
        this.server = server;
    }

    /** The PKCS12 store of the stand-in's key and certificate, drawn by keytool at the first call. */
    public static synchronized String keyStore() {
        if (store == null) {
            try {
                File f = File.createTempFile("standin-tls", ".p12");
                f.delete();
                f.deleteOnExit();
                Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                        "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", f.getPath(),
                        "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes());
                if (p.waitFor() != 0) {
                    throw new IllegalStateException("keytool: " + out);
                }
                store = f;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("no certificate for the stand-in: " + e, e);
            }
        }
        return store.getPath();
    }

    /** Relays the connection (in: what it sent, the hello first) to the TLS port, both ways, until either side ends. */
    void relay(Socket s, InputStream in) throws IOException {
        try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), port())) {
            Thread up = new Thread(() -> copy(in, inner), "standin-tls-relay");
            up.setDaemon(true);
            up.start();
            copy(inner.getInputStream(), s);
        }
    }

    private static void copy(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = from.read(b)) > 0; ) {
                out.write(b, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side ended
        }
    }

    /** The loopback TLS port, opened at the first call: each connection is served as HTTP. */
    private synchronized int port() throws IOException {
        if (socket == null) {
            try (InputStream in = new FileInputStream(keyStore())) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, PASSWORD.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PASSWORD.toCharArray());
                SSLContext c = SSLContext.getInstance("TLS");
                c.init(kmf.getKeyManagers(), null, null);
                socket = c.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (GeneralSecurityException e) {
                throw new IOException("TLS of the stand-in: " + e, e);
            }
            ServerSocket listening = socket;
            Thread accept = new Thread(() -> {
                while (!listening.isClosed()) {
                    try {
                        Socket s = listening.accept();
                        Thread t = new Thread(() -> {
                            try (s) {
                                new Http(server).serve(s, s.getInputStream());
                            } catch (IOException e) {
                                StandInServer.log("TLS connection ended: " + e);
                            }
                        }, "standin-tls-" + s.getPort());
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }, "standin-tls-accept");
            accept.setDaemon(true);
            accept.start();
        }
        return socket.getLocalPort();
    }

    synchronized void stop() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
