/*
 * Opens TLS connections to one server whose certificate must chain to a single PEM anchor, and
 * speaks raw HTTP/1.1 over them. Every connection goes through open(int), which prefers a
 * validated non-VPN network whenever the active network is a VPN, falls back to the default route,
 * and records which path won in route. post sends one request, reads the headers and then the body
 * until the server closes. stream sends a CONNECT and hands the still-open socket to the caller as
 * a tunnel. pending holds the socket of the post in flight, so abort on another thread can close
 * it.
 */
package cn.galrotec.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

final class Hub {
    final String host;
    final int port;
    final String token;
    /**
     * Written after each successful open: "direct" when bound to a non-VPN network, "vpn" when
     * such a network existed but failed and the default route was used, "default" when no VPN was
     * active.
     */
    volatile String route = "default";
    private final SSLContext tls;
    private final ConnectivityManager cm;
    private volatile Socket pending;

    /**
     * server must be a URI with a host. URI.getPort returns -1 when no port is given, so that case
     * becomes 443. anchor is PEM text, and the trust store holds only that one certificate.
     */
    Hub(Context context, String server, String anchor, String tokenValue) throws Exception {
        cm = context.getSystemService(ConnectivityManager.class);
        URI uri = URI.create(server);
        host = uri.getHost();
        port = uri.getPort() > 0 ? uri.getPort() : 443;
        token = tokenValue;
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(anchor.getBytes(StandardCharsets.US_ASCII)));
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before entries can be set; passing null creates it empty.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("galrotec", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
    }

    /**
     * A failure on the direct network is swallowed and the default route is tried, so the caller
     * only sees an exception from that second attempt.
     */
    SSLSocket open(int readMs) throws IOException {
        Network direct = direct();
        if (direct != null) {
            try { SSLSocket socket = open(direct, readMs); route = "direct"; return socket; }
            catch (IOException ignored) { }
        }
        SSLSocket socket = open(null, readMs);
        route = direct == null ? "default" : "vpn";
        return socket;
    }

    /** 当前走 VPN 时，找一条可用的非 VPN 网络，优先 Wi-Fi。 */
    private Network direct() {
        // Returns null unless the active network carries a VPN, so without a VPN open(int) always
        // uses the default route.
        NetworkCapabilities active = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (active == null || !active.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null;
        Network chosen = null;
        boolean wifi = false;
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue;
            boolean onWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            // The first eligible network is kept unless a later one is Wi-Fi and the kept one is
            // not: cellular then Wi-Fi picks Wi-Fi, Wi-Fi then cellular keeps Wi-Fi.
            if (chosen == null || (onWifi && !wifi)) { chosen = network; wifi = onWifi; }
        }
        return chosen;
    }

    private SSLSocket open(Network network, int readMs) throws IOException {
        Socket socket = new Socket();
        try {
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            if (network != null) {
                // The socket is bound before connecting, and the host is resolved through that
                // network's own DNS rather than the VPN's.
                network.bindSocket(socket);
                socket.connect(new InetSocketAddress(network.getByName(host), port), 15_000);
            } else socket.connect(new InetSocketAddress(host, port), 15_000);
            // This 15 s timeout covers the handshake only; readMs replaces it once the socket is
            // verified.
            socket.setSoTimeout(15_000);
            SSLSocket tls = (SSLSocket) this.tls.getSocketFactory()
                    .createSocket(socket, host, port, true);
            tls.startHandshake();
            // A layered SSLSocket does not check the host name itself; without this call any
            // certificate signed by the anchor would be accepted for any host.
            if (!HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(host, tls.getSession())) {
                tls.close();
                throw new IOException("灵枢证书与地址不符");
            }
            tls.setSoTimeout(readMs);
            return tls;
        } catch (IOException exception) {
            // Also covers sockets that failed before TLS was layered on, so no file descriptor is
            // leaked.
            try { socket.close(); } catch (IOException ignored) { }
            throw exception;
        }
    }

    /**
     * Returns {status code, body}. The request sends Connection: close, so the body is read until
     * EOF and Content-Length is not parsed.
     */
    String[] post(String path, String json, int readMs) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        try (SSLSocket tls = open(readMs)) {
            // Published so abort() can close the socket while this thread is blocked in a read;
            // the finally clause clears it again.
            pending = tls;
            OutputStream out = tls.getOutputStream();
            out.write(("POST " + path + " HTTP/1.1\r\nHost: " + host
                    + "\r\nAuthorization: Device " + token
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            InputStream in = tls.getInputStream();
            String status = headers(in);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                content.write(buffer, 0, read);
                // The check runs after each append, so up to 1 MiB plus one buffer may be held
                // before the exception.
                if (content.size() > (1 << 20)) throw new IOException("response too large");
            }
            return new String[] { status, content.toString("UTF-8") };
        } finally { pending = null; }
    }

    /**
     * Closing the socket from another thread makes a blocked read in post throw. When no post is
     * running, this does nothing.
     */
    void abort() {
        Socket socket = pending;
        if (socket != null) try { socket.close(); } catch (IOException ignored) { }
    }

    /**
     * The caller owns the returned socket and must close it. Any status other than 200 closes the
     * socket and throws.
     */
    SSLSocket stream(String id) throws IOException {
        SSLSocket tls = open(30_000);
        try {
            OutputStream out = tls.getOutputStream();
            out.write(("CONNECT /v5/device/stream/" + id + " HTTP/1.1\r\nHost: " + host
                    + "\r\nAuthorization: Device " + token + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            String status = headers(tls.getInputStream());
            if (!"200".equals(status)) throw new IOException("灵枢拒绝回拨：" + status);
            // A timeout of 0 lets the tunnel sit idle indefinitely; the 30 s timeout applied only
            // while waiting for the reply headers.
            tls.setSoTimeout(0);
            return tls;
        } catch (IOException exception) {
            try { tls.close(); } catch (IOException ignored) { }
            throw exception;
        }
    }

    /** 读到响应头结尾的空行为止，返回状态码（取不到时为 "0"）。 */
    private static String headers(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        while (state < 4) {
            int value = in.read();
            if (value < 0) throw new IOException("灵枢连接提前关闭");
            head.write(value);
            if (head.size() > 16_384) throw new IOException("响应头过长");
            // state counts how much of CR LF CR LF has matched: even states expect CR and odd
            // states expect LF. A mismatch resets to 1 if the byte was CR, otherwise to 0. For
            // example, CR LF CR CR LF CR LF goes 1,2,3,1,2,3,4.
            state = value == (state % 2 == 0 ? '\r' : '\n') ? state + 1 : (value == '\r' ? 1 : 0);
        }
        String text = head.toString("ISO-8859-1");
        // Takes the status line, for example "HTTP/1.1 200 OK", whose second field is "200".
        // Math.max guards the case where no CR is found.
        String line = text.substring(0, Math.max(0, text.indexOf('\r')));
        String[] parts = line.split(" ");
        return parts.length > 1 ? parts[1] : "0";
    }
}
