package cn.galrotec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Hub's post, stream, abort and route, against stubs/DeviceHub.java. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HubTest.DirectNetwork.class)
public class HubTest {
    /**
     * Network.getByName as on a phone, which Robolectric lacks: resolves through InetAddress, and
     * fails for the networks listed in down.
     */
    @Implements(Network.class)
    public static class DirectNetwork extends ShadowNetwork {
        static final Set<Integer> down = new HashSet<>();
        @Implementation protected InetAddress getByName(String host) throws UnknownHostException {
            if (down.contains(getNetId())) throw new UnknownHostException(host);
            return InetAddress.getByName(host);
        }
    }

    static Process hub;
    static String server;
    static final String anchor = read("stubs/anchor.pem");

    static String read(String path) {
        try { return Files.readString(Path.of(path)); } catch (IOException e) { throw new AssertionError(e); }
    }

    @BeforeClass public static void start() throws Exception {
        hub = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/DeviceHub.java", "0", "tok-1")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(hub.getInputStream())).readLine();
        server = "https://localhost:" + line.substring("hub ready on ".length());
    }

    @AfterClass public static void stop() { hub.destroy(); }

    static Hub hub(String address, String pem, String token) throws Exception {
        return new Hub(RuntimeEnvironment.getApplication(), address, pem, token);
    }

    @Test public void postReturnsTheStatusAndBodyOnTheDefaultRoute() throws Exception {
        Hub hub = hub(server, anchor, "tok-1");
        String[] reply = hub.post("/v5/device/hello", "{\"n\":\"灵枢\"}", 5000);
        assertEquals("200", reply[0]);
        assertEquals("{\"path\":\"/v5/device/hello\",\"body\":{\"n\":\"灵枢\"}}", reply[1]);
        assertEquals("default", hub.route);
        assertEquals("401", hub(server, anchor, "wrong").post("/v5/device/hello", "{}", 5000)[0]);
    }

    @Test public void aCertificateForAnotherNameOrFromAnotherAnchorFails() throws Exception {
        IOException wrongName = assertThrows(IOException.class,
                () -> hub(server.replace("localhost", "127.0.0.1"), anchor, "tok-1").post("/x", "{}", 5000));
        assertEquals("灵枢证书与地址不符", wrongName.getMessage());
        KeyStore cloud = KeyStore.getInstance("PKCS12");
        cloud.load(Files.newInputStream(Path.of("stubs/cloud.p12")), "galrotec".toCharArray());
        String other = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(cloud.getCertificate("cloud").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        IOException wrongAnchor = assertThrows(IOException.class, () -> hub(server, other, "tok-1").post("/x", "{}", 5000));
        assertNotEquals("灵枢证书与地址不符", wrongAnchor.getMessage());
    }

    @Test public void streamCarriesBytesBothWaysAndARefusalThrows() throws Exception {
        try (SSLSocket tunnel = hub(server, anchor, "tok-1").stream("dev-7")) {
            tunnel.getOutputStream().write("ping".getBytes());
            tunnel.getOutputStream().flush();
            assertArrayEquals("ping".getBytes(), tunnel.getInputStream().readNBytes(4));
        }
        IOException refused = assertThrows(IOException.class, () -> hub(server, anchor, "wrong").stream("dev-7"));
        assertEquals("灵枢拒绝回拨：401", refused.getMessage());
    }

    @Test public void abortEndsAPostThatWaits() throws Exception {
        Hub hub = hub(server, anchor, "tok-1");
        Thread aborter = new Thread(() -> {
            try { while (true) { Thread.sleep(300); hub.abort(); } } catch (InterruptedException done) { }
        });
        aborter.start();
        long start = System.currentTimeMillis();
        try { assertThrows(IOException.class, () -> hub.post("/v5/device/poll?wait=20000", "{}", 30_000)); }
        finally { aborter.interrupt(); }
        assertTrue(System.currentTimeMillis() - start < 10_000);
    }

    static Network network(ConnectivityManager cm, int id, int type, int transport) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(network, info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (transport != NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        if (transport == NetworkCapabilities.TRANSPORT_VPN) shadowOf(cm).setActiveNetworkInfo(info);
        return network;
    }

    @Test public void underAVpnWifiIsPreferredAndAFailingNetworkFallsBackToTheDefaultRoute() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        network(cm, ConnectivityManager.TYPE_VPN, ConnectivityManager.TYPE_VPN, NetworkCapabilities.TRANSPORT_VPN);
        Network cellular = network(cm, 100, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        Network wifi = network(cm, 101, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        Hub hub = hub(server, anchor, "tok-1");
        assertEquals("200", hub.post("/v5/device/hello", "{}", 5000)[0]);
        assertEquals("direct", hub.route);
        assertEquals(1, shadowOf(wifi).boundSocketCount());
        assertEquals(0, shadowOf(cellular).boundSocketCount());

        DirectNetwork.down.add(101);
        assertEquals("200", hub.post("/v5/device/hello", "{}", 5000)[0]);
        assertEquals("vpn", hub.route);
    }
}
