/*
 * Runs a CLIENT and the SERVER in one Robolectric app, so they share preferences and the call
 * list. The tests drive a call from a SIP ring through the Hiopos lookup into the server's list.
 * They also check that discovery finds a running server and saves its IP, and they cover the
 * fallback and error paths. tearDown destroys any started server so its ports are free for the
 * next test.
 */
package com.norteto.dask.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** CLIENT and SERVER share this machine; discovery is asked at 127.0.0.1 (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class CallSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    private ServiceController<CallServerService> server;

    private void startServer() {
        server = Robolectric.buildService(CallServerService.class).create();
    }

    @After
    public void tearDown() {
        if (server != null) server.destroy();
    }

    private String discover() throws InterruptedException {
        BlockingQueue<String> found = new LinkedBlockingQueue<>();
        // The callback runs on another thread, so its result passes through a queue, with
        // onTimeout reported as the text "timeout".
        UdpDiscoveryClient.discoverOrUseCachedServer(app, new UdpDiscoveryClient.DiscoveryCallback() {
            @Override
            public void onServerFound(String ip) {
                found.add(ip);
            }

            @Override
            public void onTimeout() {
                found.add("timeout");
            }
        });
        // Returns null when neither callback arrives within six seconds.
        return found.poll(6, TimeUnit.SECONDS);
    }

    @Test
    public void clientPostsTheRingingCallerWithItsCustomerToTheServerList() throws Exception {
        prefs.setManualServerIp("127.0.0.1");
        prefs.setHioposCredentials("shop@example.com", "secret");
        startServer();
        Process hiopos = HioposApiClientTest.startHiopos();
        try {
            PlatformSipTest.ring(app, "sip:2101234567@pbx.example.com");
            CallEntry call = PlatformSipTest.awaitCalls(new CallListManager(app), 1).get(0);
            assertEquals("2101234567", call.getNumber());
            assertEquals("Γιώργος Παπαδόπουλος, Ερμού 10, Αθήνα", call.getCustomerInfo());
        } finally {
            HioposApiClientTest.stop(hiopos);
        }
    }

    @Test
    public void discoveryFindsTheServerAndSavesItsIp() throws Exception {
        startServer();
        String ip = discover();
        // String.valueOf mirrors the server's string concatenation, so a machine without an IPv4
        // address compares "null" on both sides.
        assertEquals(String.valueOf(NetworkUtils.getLocalIpAddress()), ip);
        assertEquals(ip, prefs.getSavedServerIp());
    }

    @Test
    public void failedPostsThrowAndDiscoveryFallsBackToTheSavedIp() throws Exception {
        // No server is running yet, so the connection to port 8080 is refused and postCall throws.
        assertThrows(IOException.class, () -> new CallApiClient("127.0.0.1").postCall(new CallEntry("1", "now")));
        // With no server and no saved IP, discovery must time out.
        assertEquals("timeout", discover());
        prefs.saveServerIp("127.0.0.1");
        assertEquals("127.0.0.1", discover());
        // Another device answers discovery with something else: the saved IP is still used.
        try (DatagramSocket other = new DatagramSocket(CallServerService.DISCOVERY_PORT)) {
            new Thread(() -> {
                try {
                    DatagramPacket asked = new DatagramPacket(new byte[64], 64);
                    other.receive(asked);
                    // The discovery port is free because no server is running, and this one-byte
                    // reply lacks the server's prefix.
                    other.send(new DatagramPacket(new byte[] {'?'}, 1, asked.getSocketAddress()));
                } catch (IOException ignored) {
                }
            }).start();
            assertEquals("127.0.0.1", discover());
        }

        // The server starts only after the other socket is closed, because it binds the same UDP
        // port.
        startServer();
        // A null number is dropped from the JSON, so the server's fromJson fails, the server
        // answers 400 and postCall throws.
        assertThrows(IOException.class, () -> new CallApiClient("127.0.0.1").postCall(new CallEntry(null, "now")));
    }
}
