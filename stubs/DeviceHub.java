/*
 * Stand-in for the 灵枢 device hub, the server that Hub speaks raw HTTP/1.1 over TLS to; it can't
 * be had here. TLS on 127.0.0.1:PORT with stubs/hub.p12, a certificate for localhost that chains
 * to stubs/anchor.pem (the anchor that Hub pins).
 *
 * From the project root: java stubs/DeviceHub.java PORT TOKEN
 * Every request must carry "Authorization: Device TOKEN", or gets 401.
 * POST PATH answers 200 with {"path": PATH, "body": BODY} (BODY as it came, JSON) and closes; with
 * ?wait=MS in the path it first holds the request that long, like a long poll.
 * CONNECT /v5/device/stream/ID answers 200 and then echoes every byte back through the tunnel.
 * Anything else gets 404.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeviceHub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/hub.p12")) { keys.load(in, "galrotec".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "galrotec".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("hub ready on " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (socket) { serve(socket, token); } catch (Exception ignored) { }
            }).start();
        }
    }

    static void serve(Socket socket, String token) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String[] head = head(in).split("\r\n");
        String[] line = head[0].split(" ");
        String authorization = "", length = "0";
        for (String header : head) {
            int colon = header.indexOf(':');
            if (colon < 0) continue;
            String name = header.substring(0, colon).trim(), value = header.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Authorization")) authorization = value;
            if (name.equalsIgnoreCase("Content-Length")) length = value;
        }
        if (!authorization.equals("Device " + token)) { reply(out, "401 Unauthorized", "{\"error\":\"bad token\"}"); return; }
        if (line[0].equals("CONNECT") && line[1].matches("/v5/device/stream/[^/]+")) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            in.transferTo(out);
            return;
        }
        if (!line[0].equals("POST")) { reply(out, "404 Not Found", "{\"error\":\"not found\"}"); return; }
        String body = new String(in.readNBytes(Integer.parseInt(length)), StandardCharsets.UTF_8);
        Matcher wait = Pattern.compile("[?&]wait=([0-9]+)").matcher(line[1]);
        if (wait.find()) Thread.sleep(Long.parseLong(wait.group(1)));
        reply(out, "200 OK", "{\"path\":\"" + line[1].replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"body\":" + body + "}");
    }

    /** The request line and headers, up to the blank line. */
    static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int value; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"); head.write(value))
            if ((value = in.read()) < 0) throw new IOException("closed early");
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    static void reply(OutputStream out, String status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
