/*
 * Tests UdpModule against a peer socket on 127.0.0.1. Each test opens the peer on a free port with
 * a 5 s receive timeout and closes it afterwards. conf builds the settings that point the module
 * at the peer, and received reads one datagram as JSON and keeps its packet in last, so its source
 * port can be checked.
 */
package com.ralsario.pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/** The UDP link, against a peer on 127.0.0.1 that the conf points at. */
@RunWith(RobolectricTestRunner.class)
public class UdpModuleTest {
    private final Host host = new Host();
    private final UdpModule module = host.create(new UdpModule());
    /**
     * A new peer for each test, on a port the system picks.
     */
    private DatagramSocket peer;
    /**
     * The last datagram that received took, kept for its source port.
     */
    private DatagramPacket last;

    @Before
    public void openPeer() throws IOException {
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Without this timeout a missing datagram would block receive forever; with it, receive
        // throws after 5 s.
        peer.setSoTimeout(5000);
    }

    @After
    public void closePeer() {
        peer.close();
    }

    /**
     * Binds to port 0 and closes at once, giving a port that was just free to use as local_port.
     */
    private static int freePort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private JSONObject conf(int localPort) {
        JSONObject conf = new JSONObject();
        conf.put("host_ip", "127.0.0.1");
        conf.put("host_port", peer.getLocalPort());
        conf.put("local_port", localPort);
        conf.put("local_id", "pda-1");
        conf.put("header", JSON.parseObject("{\"token\":\"t1\"}"));
        return conf;
    }

    /** The next datagram that the peer receives, as JSON. */
    private JSONObject received() throws IOException {
        // A fresh 2048-byte buffer each time; the part of a longer datagram past the buffer is
        // lost.
        last = new DatagramPacket(new byte[2048], 2048);
        peer.receive(last);
        return JSON.parseObject(new String(last.getData(), 0, last.getLength()));
    }

    @Test
    public void startServerSendsTheInitPacketAndPassesEveryDatagramToJs() throws Exception {
        int localPort = freePort();
        module.startServer(host.callback, conf(localPort));
        // The init packet carries local_id as id, the conf's header, and a body with act init.
        assertEquals(JSON.parseObject("{\"id\":\"pda-1\",\"header\":{\"token\":\"t1\"},\"body\":{\"act\":\"init\"}}"), received());
        // The module sends from the local_port set in the conf.
        assertEquals(localPort, last.getPort());
        peer.send(new DatagramPacket("hello".getBytes(), 5, InetAddress.getLoopbackAddress(), localPort));
        // An incoming datagram's text reaches JS as the callback's "code".
        assertEquals("hello", host.next().get("code"));
        // Starting again with no conf does not restart the link; the callback answers "server is
        // started".
        module.startServer(host.callback, null);
        assertEquals("server is started", host.next().get("code"));
    }

    @Test
    public void sendMessageWrapsTheBodyWithIdAndHeader() throws Exception {
        module.startServer(host.callback, conf(freePort()));
        received();
        JSONObject body = JSON.parseObject("{\"act\":\"scan\",\"code\":\"6901234567892\"}");
        // sendMessage answers "ok" and sends the body inside id and header.
        assertEquals("ok", module.sendMessage(body, null).get("code"));
        JSONObject message = received();
        assertEquals("pda-1", message.get("id"));
        assertEquals("t1", message.getJSONObject("header").get("token"));
        assertEquals(body, message.getJSONObject("body"));
    }

    @Test
    public void sendPassesTheOptionsAsTheyAre() throws Exception {
        module.startServer(host.callback, conf(freePort()));
        received();
        JSONObject options = JSON.parseObject("{\"act\":\"beat\"}");
        // send sends the options unchanged, with no wrapping.
        assertEquals("ok", module.send(options).get("code"));
        assertEquals(options, received());
    }

    @Test
    public void startServerFailsWhileTheLocalPortIsTakenAndStartsOnceItIsFree() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(0)) {
            // While the local port is bound elsewhere, startServer throws SocketException; leaving
            // the try frees the port.
            assertThrows(SocketException.class, () -> module.startServer(host.callback, conf(taken.getLocalPort())));
        }
        // With a null conf, the conf from the failed start is used, so the init packet still has
        // id pda-1.
        module.startServer(host.callback, null);
        assertEquals("pda-1", received().get("id"));
    }

    @Test
    public void settingsAreKeptAndTheLinkStartsOnTheLocalPortSet() throws Exception {
        // Each setting method reads with an empty array and sets with one element; the local port
        // reads "8000" before any conf is set.
        module.startServer(null, null);
        assertEquals("8000", module.localPort(new String[0]));
        JSONObject conf = conf(8000);
        assertSame(conf, module.config(new JSONObject[] {conf}));
        assertSame(conf, module.config(new JSONObject[0]));
        assertEquals("127.0.0.1", module.hostIp(new String[] {"127.0.0.1"}));
        assertEquals(String.valueOf(peer.getLocalPort()), module.hostPort(new int[] {peer.getLocalPort()}));
        int localPort = freePort();
        assertEquals(String.valueOf(localPort), module.localPort(new String[] {String.valueOf(localPort)}));
        assertEquals("pda-2", module.localId(new String[] {"pda-2"}));
        // A restart uses the settings changed above: id pda-2 and the new local port.
        module.startServer(host.callback, null);
        assertEquals("pda-2", received().get("id"));
        assertEquals(localPort, last.getPort());
    }
}
