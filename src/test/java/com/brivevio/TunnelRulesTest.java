/*
 * Checks the tunnel helpers through public calls: payload filling and split sending, the proxy
 * reply that decides whether HttpCustom opens, route cutting in NetworkSpace, UDP port rotation
 * and a Compressor round trip. The proxy checks run a one-shot local server on a free port, and
 * the UDP check sets Config's static port counter first because every Config shares it.
 */
package com.brivevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.config.models.Config;
import com.config.utilities.Compressor;
import com.service.manager.tunnel.TunnelUtils;
import com.service.manager.tunnel.proxy.HttpCustom;
import com.service.manager.tunnel.vpn.CIDRIP;
import com.service.manager.tunnel.vpn.NetworkSpace;
import com.trilead.ssh2.HTTPProxyException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {

    @Test
    public void payloadPlaceholdersAreFilledAndSplitPartsGoOutOneByOne() throws Exception {
        // [raw] becomes a CONNECT line for the host and port with HTTP/1.0, [crlf] and [lf] become
        // line ends, [HOST] and [port] are replaced whatever their case, and [split] is kept for
        // injectSplitPayload.
        assertEquals("CONNECT vpn.test:443 HTTP/1.0\r\nHost: vpn.test\r\n[split]X-Port: 443\n",
                TunnelUtils.formatCustomPayload("vpn.test", 443, "[raw][crlf]Host: [HOST][crlf][split]X-Port: [port][lf]"));

        List<String> flushed = new ArrayList<>();
        // flush records what was written since the last flush and empties the buffer, so each
        // entry in flushed is one piece sent on its own.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void flush() {
                flushed.add(toString(StandardCharsets.ISO_8859_1));
                reset();
            }
        };
        // With a [split] marker each piece is written and flushed separately and false comes back;
        // without one the call returns true and flushes nothing.
        assertFalse(TunnelUtils.injectSplitPayload("GET / HTTP/1.1\r\n\r\n[split]CONNECT a:1 HTTP/1.1\r\n\r\n", out));
        assertEquals(List.of("GET / HTTP/1.1\r\n\r\n", "CONNECT a:1 HTTP/1.1\r\n\r\n"), flushed);
        flushed.clear();
        assertTrue(TunnelUtils.injectSplitPayload("CONNECT a:1 HTTP/1.1\r\n\r\n", out));
        assertTrue(flushed.isEmpty());
    }

    /**
     * Sends one CONNECT through HttpCustom to a local server that reads up to the blank line,
     * writes the answer and waits 200 ms so it is read before closing; anything openConnection
     * throws reaches the caller after close and join.
     */
    private static void proxyAnswering(String answer) throws Exception {
        try (ServerSocket proxy = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (Socket client = proxy.accept()) {
                    InputStream in = client.getInputStream();
                    String request = "";
                    while (!request.endsWith("\r\n\r\n"))
                        request += (char) in.read();
                    client.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
                    client.getOutputStream().flush();
                    Thread.sleep(200);
                } catch (Exception ignored) {
                }
            });
            server.start();
            HttpCustom custom = new HttpCustom("127.0.0.1", proxy.getLocalPort(), "CONNECT ssh.test:22 HTTP/1.1\r\n\r\n");
            try {
                custom.openConnection("ssh.test", 22, 2000, 2000);
            } finally {
                custom.close();
                server.join();
            }
        }
    }

    @Test
    public void theProxysStatusLineDecides() throws Exception {
        proxyAnswering("HTTP/1.1 200 Connection established\r\n\r\n");
        // A 403 throws HTTPProxyException carrying that code; an answer that is no HTTP status
        // line throws an IOException.
        HTTPProxyException refused = assertThrows(HTTPProxyException.class, () -> proxyAnswering("HTTP/1.1 403 Forbidden\r\n\r\n"));
        assertEquals(403, refused.httpErrorCode);
        assertThrows(IOException.class, () -> proxyAnswering("SSH-2.0-nothing-like-http\r\n\r\n"));
    }

    @Test
    public void routesAreCutAroundExcludedNetworksAndTheMoreSpecificWins() {
        NetworkSpace routes = new NetworkSpace();
        routes.addIP(new CIDRIP("0.0.0.0", 0), true);
        routes.addIP(new CIDRIP("10.0.0.0", 8), false);
        routes.addIP(new CIDRIP("10.1.2.3", 32), true);
        routes.addIP(new CIDRIP("203.0.113.9", 32), false);
        List<String> positive = new ArrayList<>();
        for (NetworkSpace.IpAddress route : routes.getPositiveIPList())
            positive.add(route.toString());

        assertTrue(positive.containsAll(List.of("0.0.0.0/5", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6", "16.0.0.0/4", "10.1.2.3/32", "203.0.113.8/32")));
        assertFalse(positive.contains("10.0.0.0/8"));
        assertFalse(positive.contains("203.0.113.9/32"));
        NetworkSpace.IpAddress multicast = new NetworkSpace.IpAddress(new CIDRIP("224.0.0.0", 3), true);
        assertTrue(multicast.containsNet(new NetworkSpace.IpAddress(new CIDRIP("239.255.255.250", 32), true)));
        assertFalse(multicast.containsNet(new NetworkSpace.IpAddress(new CIDRIP("192.168.0.0", 16), true)));
    }

    @Test
    public void udpPortsRotateWithOneSharedCounterAndASinglePortLeavesIt() {
        Config config = new Config();
        config.setUdp_port("53, 80,443");
        Config.setLastIndexPort(0);
        // Each call steps the counter before reading and resets it to 0 once it passes the last
        // index: 0 gives 80, then 443, then 3 is past the end so 53, then 80.
        assertEquals(List.of(80, 443, 53, 80), List.of(config.getUdp_port(), config.getUdp_port(), config.getUdp_port(), config.getUdp_port()));
        Config single = new Config();
        single.setUdp_port("7300");
        assertEquals(7300, single.getUdp_port());
        // A one-port list returns its port without touching the counter, which stays at 1.
        assertEquals(1, Config.getLastIndexPort());

        // A counter left past the end of a shorter list starts it again.
        Config.setLastIndexPort(2);
        Config two = new Config();
        two.setUdp_port("53,80");
        // Counter 2 steps to 3, past the last index 1, so it resets and gives 53 rather than 3 mod
        // 2 = 1.
        assertEquals(53, two.getUdp_port());
    }

    @Test
    public void dataThatDeflatesPastOneBufferComesBackWhole() {
        Compressor compressor = new Compressor();
        byte[] noise = new byte[40000];
        // Random bytes barely deflate, so the compressed form is about as large as the input; the
        // fixed seed keeps the input the same on every run.
        new Random(7).nextBytes(noise);
        assertArrayEquals(noise, compressor.decompress(compressor.compress(noise)));
    }
}
