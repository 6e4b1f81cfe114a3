/*
 * Robolectric tests that drive SipListenerService over real UDP on the loopback. The service is
 * started and stopped through its ACTION_START and ACTION_STOP intents, the test sends SIP
 * responses and requests to port 5060, and it reads the service's replies on its own socket. Steps
 * that send the test nothing, such as REGISTER messages and dropped packets, are observed in the
 * SipDebugLogger file; outcomes are observed in toasts and in CallListManager. Every wait goes
 * through await, which also idles the main looper so that work the service posts there runs.
 */
package com.norteto.dask.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The test plays the SIP server 127.0.0.1 from another port than 5060, which the service binds. */
@RunWith(RobolectricTestRunner.class)
public class SipListenerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DatagramSocket server;
    private ServiceController<SipListenerService> service;

    @Before
    public void setUp() throws Exception {
        SipDebugLogger.init(app);
        // The log is deleted before each test so lines from an earlier test cannot satisfy an
        // await.
        Files.deleteIfExists(SipDebugLogger.getLogFile().toPath());
        // Port 0 lets the system choose a free port; the 5000 ms timeout makes receive fail rather
        // than hang when no reply comes.
        server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        server.setSoTimeout(5000);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start() {
        service = Robolectric.buildService(SipListenerService.class,
                new Intent(SipListenerService.ACTION_START)).create().startCommand(0, 1);
        // Waiting for the first REGISTER, sent with expires 3600 and no Authorization, means the
        // service is running before a test sends anything.
        await(() -> log().contains("SEND REGISTER (expires=3600, hasAuth=false)"));
    }

    private void stop() {
        service.withIntent(new Intent(SipListenerService.ACTION_STOP)).startCommand(0, 2);
        // The test waits until the service has stopped itself rather than assuming the command did
        // it at once.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private static String log() {
        try {
            return Files.readString(SipDebugLogger.getLogFile().toPath());
        } catch (Exception e) {
            // A log file not yet written reads as empty, so awaits keep polling instead of
            // failing.
            return "";
        }
    }

    private static void await(BooleanSupplier condition) {
        // The deadline is six seconds; each round idles the main looper so toasts and callbacks
        // posted there run, then sleeps 50 ms.
        for (long end = System.currentTimeMillis() + 6000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void send(DatagramSocket from, String message) throws Exception {
        // SIP needs CRLF line ends; messages are written with \n and converted here.
        byte[] data = message.replace("\n", "\r\n").getBytes();
        from.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 5060));
    }

    private String receive() throws Exception {
        // Datagrams longer than 4096 bytes would be cut. receive blocks up to the 5 s timeout,
        // then throws SocketTimeoutException.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        server.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }

    private static String request(String method, String caller) {
        // A minimal request with the caller as the From user. Via carries the branch the replies
        // must echo, and the final blank line ends the headers.
        return method + " sip:100@127.0.0.1 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1\n"
                + "From: <sip:" + caller + "@127.0.0.1>;tag=1\nTo: <sip:100@127.0.0.1>\n"
                + "Call-ID: call-1\nCSeq: 1 " + method + "\nContent-Length: 0\n\n";
    }

    @Test
    public void registersThroughTheDigestChallengeAndRecordsAnIncomingCall() throws Exception {
        new AppPreferences(app).saveSipSettings("100", "pw", "127.0.0.1", true);
        start();

        send(server, "SIP/2.0 401 Unauthorized\nCSeq: 1 REGISTER\n"
                + "WWW-Authenticate: Digest realm=\"asterisk\", nonce=\"nonce42\"\n\n");
        // The Authorization header must quote the challenge's realm and nonce and use sip:domain
        // as the digest uri. Without qop, it has no cnonce or nc.
        await(() -> log().contains("Authorization: Digest username=\"100\",realm=\"asterisk\","
                + "nonce=\"nonce42\",uri=\"sip:127.0.0.1\",response=\"6ac5e1174be4b3c28c938f3dd3e27690\""));
        // This 200 OK carries CSeq 2, the REGISTER sent again with Authorization.
        send(server, "SIP/2.0 200 OK\nCSeq: 2 REGISTER\n\n");
        await(() -> "SIP: Εγγραφή επιτυχής!".equals(ShadowToast.getTextOfLatestToast()));

        send(server, request("INVITE", "2101234567"));
        // Each reply to the INVITE goes to the sender's socket: first 100 Trying with the
        // request's Via, then 180 Ringing.
        assertTrue(receive().startsWith("SIP/2.0 100 Trying\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1"));
        assertTrue(receive().contains("SIP/2.0 180 Ringing\r\n"));
        CallListManager calls = new CallListManager(app);
        await(() -> calls.getAllCalls().size() == 1);
        assertEquals("2101234567", calls.getAllCalls().get(0).getNumber());
        // The call is stored with a timestamp of the form yyyy-MM-dd HH:mm:ss.
        assertTrue(calls.getAllCalls().get(0).getTimestamp().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Registered, STOP sends REGISTER Expires: 0 and ends when the server confirms it.
        service.withIntent(new Intent(SipListenerService.ACTION_STOP)).startCommand(0, 2);
        await(() -> log().contains("SEND REGISTER (expires=0, hasAuth=false)"));
        send(server, "SIP/2.0 200 OK\nCSeq: 3 REGISTER\n\n");
        // The service stops only after the 200 OK for the de-registration.
        await(() -> log().contains("De-registered") && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void answersCancelIgnoresOtherHostsAndRefusedCredentials() throws Exception {
        // The password bad is used so that the second challenge below counts as refused.
        new AppPreferences(app).saveSipSettings("100", "bad", "127.0.0.1", true);
        start();

        send(server, request("CANCEL", "2101234567"));
        // CANCEL is answered twice: 200 OK for the CANCEL itself, then 487 for the request it
        // ends.
        assertTrue(receive().startsWith("SIP/2.0 200 OK\r\n"));
        assertTrue(receive().startsWith("SIP/2.0 487 Request Terminated\r\n"));

        try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            send(other, request("INVITE", "2109999999"));
            await(() -> log().contains("Αγνοείται πακέτο από 127.0.0.2"));
        }

        // A challenge with qop=auth is answered with cnonce and nc in the digest (RFC 2617).
        String challenge = "SIP/2.0 401 Unauthorized\nCSeq: 1 REGISTER\n"
                + "WWW-Authenticate: Digest realm=\"asterisk\",nonce=\"n\",qop=\"auth\"\n\n";
        send(server, challenge);
        await(() -> log().contains("hasAuth=true"));
        // nc is 00000001 for the first use of this nonce; the cnonce is captured to recompute the
        // response.
        Matcher auth = Pattern.compile("qop=auth,nc=00000001,cnonce=\"(\\w+)\",response=\"(\\w+)\"").matcher(log());
        assertTrue(auth.find());
        // With qop the response is md5(HA1:nonce:nc:cnonce:qop:HA2), where HA1 is
        // md5(user:realm:password) and HA2 is md5(method:uri).
        assertEquals(md5(md5("100:asterisk:bad") + ":n:00000001:" + auth.group(1) + ":auth:"
                + md5("REGISTER:sip:127.0.0.1")), auth.group(2));
        // A second challenge after an authorized REGISTER means the credentials were refused, and
        // the service reports that in a toast.
        send(server, challenge);
        await(() -> "SIP: Λάθος στοιχεία σύνδεσης".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new CallListManager(app).getAllCalls().isEmpty());
        stop();
    }

    private static String md5(String text) throws Exception {
        // Signum 1 reads the digest as unsigned, and %032x keeps leading zeros, so a digest
        // starting with byte 0x0a prints as 0a rather than a.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    @Test
    public void startWithoutSipAccountOrFreePortStopsAtOnce() throws Exception {
        // With an empty user, password and domain, the service stops inside startCommand, before
        // binding any socket.
        new AppPreferences(app).saveSipSettings("", "", "", true);
        service = Robolectric.buildService(SipListenerService.class,
                new Intent(SipListenerService.ACTION_START)).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(log().contains("Socket bound"));

        new AppPreferences(app).saveSipSettings("100", "pw", "127.0.0.1", true);
        // Holding 5060 makes the service's bind fail, so it stops itself; try-with-resources frees
        // the port for later tests.
        try (DatagramSocket taken = new DatagramSocket(5060)) {
            service = Robolectric.buildService(SipListenerService.class,
                    new Intent(SipListenerService.ACTION_START)).create().startCommand(0, 1);
            await(() -> shadowOf(service.get()).isStoppedBySelf());
        }
    }
}
