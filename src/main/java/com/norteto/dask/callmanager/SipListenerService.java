/*
 * Keeps the phone registered with one SIP server over UDP port 5060 and reacts to the calls that
 * server signals. onStartCommand reads the domain and credentials, then starts the "sip-listener"
 * thread. That thread binds the socket, sends the first REGISTER, schedules re-REGISTERs and
 * passes every received datagram to processMessage, which answers INVITE and CANCEL, runs the
 * digest retry on 401/407 and tracks registration in the volatile flags. STOP goes through
 * unregisterAndStop, which sends a REGISTER with Expires 0 and then calls finishStop, the single
 * shutdown point that every exit path reaches. All REGISTERs of one run share callId and the cseq
 * counter.
 */
package com.norteto.dask.callmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ακούει για εισερχόμενα SIP INVITE πακέτα μέσω UDP socket,
 * στέλνει REGISTER για να είναι ορατό ως endpoint,
 * και κάνει de-REGISTER με REGISTER Expires:0 στο STOP.
 *
 * Το socket ανοίγει μέσα στο background thread "sip-listener".
 * Κάθε lifecycle event, SIP packet και auth απόφαση καταγράφεται
 * μέσω του SipDebugLogger.
 */
public class SipListenerService extends Service {

    private static final String TAG             = "SipListener";
    private static final int    SIP_PORT        = 5060;
    private static final String CHANNEL_ID      = "sip_listener_channel";
    private static final int    NOTIF_ID        = 4711;
    /**
     * Registration lifetime asked of the server; the 55-minute re-REGISTER (3300 s) renews it 300
     * s before it would lapse.
     */
    private static final int    REGISTER_EXPIRES = 3600; // δευτερόλεπτα

    public static final String ACTION_START = "com.norteto.dask.callmanager.SIP_START";
    public static final String ACTION_STOP = "com.norteto.dask.callmanager.SIP_STOP";

    private DatagramSocket socket;
    /**
     * Set just before the listener thread starts and cleared by finishStop; the receive loop polls
     * it, and the STOP path checks it to decide whether a de-REGISTER is needed.
     */
    private volatile boolean running      = false;
    /**
     * True once a 200 OK answers a normal REGISTER; unregisterAndStop sends the Expires 0 REGISTER
     * only when it is set.
     */
    private volatile boolean registered   = false;
    /**
     * Switches the handling of 200 OK and 401/407/403/404 from registration to shutdown.
     */
    private volatile boolean unregistering = false;
    /**
     * Allows one credentialed retry per REGISTER cycle; a second 401/407 while it is set is
     * treated as rejected credentials rather than answered again.
     */
    private volatile boolean authAttempted = false;
    /**
     * Expires value reused when a challenged REGISTER is resent, so a challenged de-REGISTER is
     * retried with 0 rather than 3600.
     */
    private volatile int currentExpires = REGISTER_EXPIRES;
    /**
     * Makes finishStop run its body once, whichever of the unregister timer, the 200 OK, the
     * listener's finally block or onDestroy reaches it first.
     */
    private volatile boolean stopped = false;

    private String serverIp;
    private String username;
    private String password;
    private String callId;
    /**
     * Written from the latest challenge and read by sendRegister when it builds the next
     * credentialed REGISTER.
     */
    private volatile String qop;

    private ScheduledExecutorService reRegisterScheduler;
    /**
     * Shared by every REGISTER of the run, including those from the scheduler and unregister
     * threads; getAndIncrement keeps the numbers unique across threads.
     */
    private final AtomicInteger cseq = new AtomicInteger(1);

    /**
     * Toasts are requested from the listener, scheduler and unregister threads, so they are posted
     * to the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SipDebugLogger.init(getApplicationContext());
        // A restart of a sticky service can deliver a null intent; that and an intent without an
        // action both count as START.
        String action = intent != null && intent.getAction() != null
                ? intent.getAction()
                : ACTION_START;

        SipDebugLogger.log(TAG, "onStartCommand action=" + action);
        if (ACTION_STOP.equals(action)) {
            Log.i(TAG, "Received STOP");
            // Returns at once; the de-REGISTER and the shutdown happen on their own thread.
            unregisterAndStop();
            return START_NOT_STICKY;
        }

        // Posted before the duplicate and missing-credential checks, so every START path puts the
        // service in the foreground before it returns or stops.
        startForeground(NOTIF_ID, buildNotification("SIP ενεργό"));

        // A second START while the listener runs would try to bind port 5060 again, so it is
        // ignored.
        if (running) {
            Log.i(TAG, "Already running — αγνοώ διπλό START");
            SipDebugLogger.log(TAG, "Already running — αγνοώ διπλό START");
            return START_STICKY;
        }

        AppPreferences prefs = new AppPreferences(this);
        serverIp = prefs.getSipDomain();
        username = prefs.getSipUser();
        password = prefs.getSipPassword();
        SipDebugLogger.log(TAG, "Config: serverIp=" + serverIp
                + " username=" + username
                + " passwordSet=" + (password != null && !password.isEmpty()));

        // The password may be empty; only the domain and user are required to build the REGISTER
        // URIs.
        if (serverIp == null || serverIp.isEmpty() || username == null || username.isEmpty()) {
            Log.w(TAG, "Λείπουν SIP credentials — stop");
            SipDebugLogger.log(TAG, "Λείπουν SIP credentials — stop");
            finishStop();
            return START_NOT_STICKY;
        }

        // One Call-ID per run, so the server sees every REGISTER and re-REGISTER as the same
        // registration.
        callId = UUID.randomUUID().toString();
        running = true;

        // Το socket ανοίγει μέσα στο thread, όχι στο main thread
        new Thread(this::listenLoop, "sip-listener").start();

        return START_STICKY;
    }

    private void listenLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // Bound here rather than in onStartCommand so network work stays off the main thread;
            // sendRegister sends through this socket, so the first REGISTER must come after the
            // bind.
            socket = new DatagramSocket(SIP_PORT);
            socket.setSoTimeout(2000); // timeout κάθε 2s για να ελέγχει το running flag
            SipDebugLogger.log(TAG, "Socket bound on port " + SIP_PORT
                    + ", local IP=" + getLocalIp());

            // Each REGISTER cycle starts without auth headers and with a fresh retry allowance;
            // the server's 401 answer supplies the realm and nonce.
            authAttempted = false;
            currentExpires = REGISTER_EXPIRES;
            sendRegister(null, null, REGISTER_EXPIRES);

            // Περιοδικό re-REGISTER
            reRegisterScheduler = Executors.newSingleThreadScheduledExecutor();
            // Ticks run on the scheduler's own thread and share socket, cseq and the flags with
            // the listener; finishStop shuts the scheduler down.
            reRegisterScheduler.scheduleAtFixedRate(
                    () -> {
                        SipDebugLogger.log(TAG, "Scheduled re-REGISTER (55min tick)");
                        authAttempted = false;
                        currentExpires = REGISTER_EXPIRES;
                        sendRegister(null, null, REGISTER_EXPIRES);
                    },
                    55, 55, TimeUnit.MINUTES
            );

            // One buffer is reused for every datagram; processMessage gets a String copy of just
            // packet.getLength() bytes, so the next receive cannot change it. Datagrams longer
            // than 4096 bytes are cut short.
            byte[] buf = new byte[4096];
            // Counters for a debug summary; with no traffic the 2 s timeout fires at about 2, 4
            // and 6 s, so a quiet window logs packets=0 timeouts=3.
            long windowStart = System.currentTimeMillis();
            int windowPackets = 0;
            int windowTimeouts = 0;
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    windowPackets++;
                    processMessage(new String(packet.getData(), 0, packet.getLength()), packet);
                } catch (SocketTimeoutException ignored) {
                    windowTimeouts++;
                    // timeout OK — συνεχίζουμε να ελέγχουμε το running flag
                } catch (SocketException e) {
                    // finishStop closes the socket to unblock receive, but it clears running
                    // first, so that expected SocketException is not logged as an error.
                    if (running) {
                        Log.e(TAG, "Socket error: " + e.getMessage());
                        SipDebugLogger.log(TAG, "Socket error: " + e.getMessage());
                    }
                    break;
                }
                long now = System.currentTimeMillis();
                if (now - windowStart > 5000) {
                    String summary = "5s: packets=" + windowPackets + " timeouts=" + windowTimeouts;
                    Log.d(TAG, summary);
                    SipDebugLogger.log(TAG, summary);
                    windowPackets = 0;
                    windowTimeouts = 0;
                    windowStart = now;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Listener fatal: " + e.getMessage());
            SipDebugLogger.log(TAG, "FATAL στο listenLoop: " + e);
        } finally {
            // On the STOP path finishStop has already run, so the finishStop below returns at once
            // through the stopped flag.
            if (socket != null) socket.close();
            Log.i(TAG, "Listener loop ended");
            SipDebugLogger.log(TAG, "Listener loop ended");
            // Without a listener the service has nothing to do; a later START begins anew.
            finishStop();
        }
    }

    private void processMessage(String message, DatagramPacket packet) {
        // Every datagram is logged before the source check, including those that are then dropped.
        SipDebugLogger.log(TAG, "RECV από " + packet.getAddress().getHostAddress()
                + ":" + packet.getPort() + "\n" + message);
        // Only datagrams whose source matches one of the addresses serverIp resolves to are acted
        // on; a failed lookup drops the packet.
        if (!isFromServer(packet.getAddress())) {
            SipDebugLogger.log(TAG, "Αγνοείται πακέτο από "
                    + packet.getAddress().getHostAddress() + " (δεν είναι ο SIP server)");
            return;
        }
        // Requests are told apart by the method at the start of the first line, responses by the
        // status code after "SIP/2.0 ".
        if (message.startsWith("INVITE")) {
            String caller = extractCallerNumber(message);
            Log.d(TAG, "Incoming call from: " + caller);

            // extractCallerNumber returns null when the From line has no "sip:user@" part; such
            // calls are not recorded but are still answered.
            if (caller != null && !caller.isEmpty()) {
                saveCall(caller);
            }
            // Only provisional answers go out; no code here answers an INVITE with a final
            // response except the 487 that follows a CANCEL.
            sendSipResponse("100 Trying", message, packet);
            sendSipResponse("180 Ringing", message, packet);

        } else if (message.startsWith("CANCEL")) {
            sendSipResponse("200 OK", message, packet);
            // The 487 answers the INVITE: the CANCEL's headers with the INVITE's CSeq method.
            sendSipResponse("487 Request Terminated",
                    message.replaceFirst("(?i)(CSeq:\\s*\\d+\\s+)CANCEL", "$1INVITE"), packet);

        } else if (message.startsWith("SIP/2.0 401") || message.startsWith("SIP/2.0 407")) {
            // Challenges to any other request are ignored; only REGISTER is resent with
            // credentials.
            if (!extractHeader(message, "CSeq").contains("REGISTER")) return;
            if (authAttempted) {
                Log.e(TAG, "Auth rejected ξανά — λάθος στοιχεία");
                SipDebugLogger.log(TAG, "AUTH REJECTED ξανά μετά από retry με credentials.");
                showToast("SIP: Λάθος στοιχεία σύνδεσης");
                // When the de-REGISTER itself is rejected, no 200 OK will come, so shutdown
                // happens at once.
                if (unregistering) finishStop();
                return;
            }
            // A 401 carries WWW-Authenticate and a 407 carries Proxy-Authenticate; the first one
            // found is used.
            String challenge = extractHeader(message, "WWW-Authenticate");
            if (challenge.isEmpty()) challenge = extractHeader(message, "Proxy-Authenticate");

            if (!challenge.isEmpty()) {
                String realm = extractParam(challenge, "realm");
                String nonce = extractParam(challenge, "nonce");
                // qop is null when the challenge has none, which makes sendRegister use the plain
                // digest without nc and cnonce.
                qop = extractParam(challenge, "qop");
                SipDebugLogger.log(TAG, "CHALLENGE header=\"" + challenge + "\" -> "
                        + "realm=" + realm + " nonce=" + nonce
                        + " qop=" + qop);
                authAttempted = true;
                // Resends with currentExpires, so a challenged de-REGISTER stays a de-REGISTER.
                sendRegister(realm, nonce, currentExpires);
            } else {
                SipDebugLogger.log(TAG, "401/407 ΧΩΡΙΣ WWW-Authenticate/Proxy-Authenticate header.");
            }

        } else if (message.startsWith("SIP/2.0 200")) {
            String cseqHeader = extractHeader(message, "CSeq");
            // A 200 OK to anything other than REGISTER changes nothing.
            if (cseqHeader.contains("REGISTER")) {
                if (unregistering) {
                    Log.i(TAG, "De-registered (200 OK στο Expires:0)");
                    SipDebugLogger.log(TAG, "De-registered (200 OK στο Expires:0)");
                    // Ends shutdown without waiting out the unregister thread's 2 s sleep; that
                    // thread's later finishStop call then returns at once.
                    finishStop();
                } else {
                    registered = true;
                    Log.i(TAG, "SIP Registered successfully");
                    SipDebugLogger.log(TAG, "REGISTER OK — εγγραφή επιτυχής");
                    showToast("SIP: Εγγραφή επιτυχής!");
                }
            }
        } else if (message.startsWith("SIP/2.0 403") || message.startsWith("SIP/2.0 404")) {
            // 403 and 404 end the registration attempt without a retry; during shutdown they also
            // stop the service.
            SipDebugLogger.log(TAG, "403/404 από server — οριστική απόρριψη "
                    + "(όχι auth-related)");
            showToast("SIP: Αποτυχία - ελέγξτε τα στοιχεία σύνδεσης");
            if (unregistering) finishStop(); // ασφαλές κλείσιμο
        }
    }

    /**
     * Στέλνει REGISTER στον SIP server.
     */
    private void sendRegister(String realm, String nonce, int expires) {
        try {
            String localIp  = getLocalIp();
            String fromUri  = "sip:" + username + "@" + serverIp;
            String contact  = "sip:" + username + "@" + localIp + ":" + SIP_PORT;
            // "z9hG4bK" is the RFC 3261 prefix marking a branch as unique per transaction; a new
            // branch and From tag are made for every REGISTER, including the credentialed resend.
            String branch   = "z9hG4bK" + UUID.randomUUID().toString().substring(0, 8);
            String fromTag  = UUID.randomUUID().toString().substring(0, 8);

            StringBuilder req = new StringBuilder();
            req.append("REGISTER sip:").append(serverIp).append(" SIP/2.0\r\n");
            req.append("Via: SIP/2.0/UDP ").append(localIp).append(":").append(SIP_PORT)
                    .append(";branch=").append(branch).append("\r\n");
            req.append("From: <").append(fromUri).append(">;tag=").append(fromTag).append("\r\n");
            req.append("To: <").append(fromUri).append(">\r\n");
            // Call-ID stays fixed while CSeq grows: an unchallenged-then-challenged first REGISTER
            // carries 1, its resend 2, and the next tick's REGISTER 3.
            req.append("Call-ID: ").append(callId).append("\r\n");
            req.append("CSeq: ").append(cseq.getAndIncrement()).append(" REGISTER\r\n");
            req.append("Contact: <").append(contact).append(">\r\n");
            req.append("Expires: ").append(expires).append("\r\n");
            req.append("Max-Forwards: 70\r\n");
            req.append("User-Agent: CallManager/1.0\r\n");

            // Both come only from a challenge; the first REGISTER of each cycle goes without an
            // Authorization header.
            if (realm != null && nonce != null) {
                String uri      = "sip:" + serverIp;
                // With qop=auth the digest also covers nc and a cnonce of our own (RFC 2617).
                boolean qopAuth = qop != null && qop.contains("auth");
                String cnonce   = UUID.randomUUID().toString().substring(0, 8);
                // With qop=auth the nonce argument becomes nonce:00000001:cnonce:auth, so the hash
                // covers HA1:nonce:00000001:cnonce:auth:HA2; nc stays 00000001 because
                // authAttempted lets each cycle answer only one challenge.
                String response = calcDigestAuth(username, realm, password,
                        qopAuth ? nonce + ":00000001:" + cnonce + ":auth" : nonce, "REGISTER", uri);
                req.append("Authorization: Digest username=\"").append(username)
                        .append("\",realm=\"").append(realm)
                        .append("\",nonce=\"").append(nonce)
                        .append("\",uri=\"").append(uri);
                // The quote opened for uri is closed by the leading \" of whichever piece follows,
                // so qop and nc stay unquoted while cnonce gets its own quotes.
                if (qopAuth) req.append("\",qop=auth,nc=00000001,cnonce=\"").append(cnonce);
                req.append("\",response=\"").append(response).append("\"\r\n");
            }
            req.append("Content-Length: 0\r\n\r\n");

            String msg = req.toString();
            SipDebugLogger.log(TAG, "SEND REGISTER (expires=" + expires + ", hasAuth="
                    + (realm != null && nonce != null) + "):\n" + msg);
            byte[] data = msg.getBytes();
            // Always sent to port 5060 of the server, whatever port its responses come from.
            socket.send(new DatagramPacket(data, data.length,
                    InetAddress.getByName(serverIp), SIP_PORT));

        } catch (Exception e) {
            Log.e(TAG, "Failed to send REGISTER: " + e.getMessage());
            SipDebugLogger.log(TAG, "EXCEPTION στο sendRegister: " + e);
            // The failure is shown to the user as well as logged; no retry is made before the next
            // 55-minute tick.
            showToast("Αποτυχία αποστολής REGISTER: " + e.getMessage());
        }
    }

    private void sendSipResponse(String status, String req, DatagramPacket packet) {
        try {
            // Every Via goes back, in order, so that proxies can route the response.
            StringBuilder via = new StringBuilder();
            // Header lines are split on CRLF; a message using bare LF would come back as one line
            // and yield no Via lines.
            for (String line : req.split("\r\n")) {
                if (line.regionMatches(true, 0, "Via:", 0, 4) || line.regionMatches(true, 0, "v:", 0, 2)) {
                    via.append(line).append("\r\n");
                }
            }
            // From, To, Call-ID and CSeq are copied as received, so a CANCEL's 200 OK carries
            // "CANCEL" in its CSeq and the caller's tags unchanged.
            String res = "SIP/2.0 " + status + "\r\n"
                    + via
                    + "From: " + extractHeader(req, "From") + "\r\n"
                    + "To: " + extractHeader(req, "To") + "\r\n"
                    + "Call-ID: " + extractHeader(req, "Call-ID") + "\r\n"
                    + "CSeq: " + extractHeader(req, "CSeq") + "\r\n"
                    + "Content-Length: 0\r\n\r\n";
            byte[] data = res.getBytes();
            // Goes back to the datagram's source address and port, not to the address in the Via.
            socket.send(new DatagramPacket(data, data.length,
                    packet.getAddress(), packet.getPort()));
        } catch (Exception e) {
            Log.e(TAG, "Failed to send " + status + ": " + e.getMessage());
            SipDebugLogger.log(TAG, "EXCEPTION στο sendSipResponse(" + status
                    + "): " + e);
        }
    }

    private void unregisterAndStop() {
        SipDebugLogger.log(TAG, "unregisterAndStop() called");
        // Without a running listener there is no socket and nothing to de-register, so shutdown
        // happens at once.
        if (!running) {
            finishStop();
            return;
        }
        new Thread(() -> {
            // Set before the send so that any answer to this REGISTER, even a 401, is handled as
            // part of shutdown.
            unregistering = true;
            authAttempted = false;
            currentExpires = 0;
            if (registered) {
                // De-REGISTER: το Expires: 0 ζητά από τον server να διαγράψει την εγγραφή.
                sendRegister(null, null, 0);
            }
            try {
                // Περιμένει τυχόν "200 OK στο de-REGISTER" πριν κλείσει το socket
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {}
            // Reached after 2 s whether or not the server answered; if the 200 OK already stopped
            // the service, this call does nothing.
            finishStop();
        }, "sip-unregister").start();
    }

    /**
     * Ασφαλές κλείσιμο (idempotent) — καλείται είτε από «200 OK στο
     * de-REGISTER» είτε από το timeout της unregisterAndStop().
     */
    private synchronized void finishStop() {
        // synchronized together with this flag keeps two threads, such as the 200 OK handler and
        // the unregister timer, from both running shutdown.
        if (stopped) return;
        stopped = true;
        // Cleared before the socket is closed so the listener treats the resulting SocketException
        // as a normal end.
        running = false;
        if (reRegisterScheduler != null) reRegisterScheduler.shutdownNow();
        // Closing unblocks the listener's receive, whose loop then exits and reaches its finally
        // block.
        if (socket != null) socket.close();
        stopForeground(true);
        stopSelf();
        Log.i(TAG, "Service stopped");
        SipDebugLogger.log(TAG, "Service stopped");
    }

    // ===== Digest Auth (MD5; qop=auth περνά μέσα στο nonce ως nonce:nc:cnonce:qop) =====

    private String calcDigestAuth(String user, String realm,
                                  String pass, String nonce,
                                  String method, String uri) {
        try {
            String ha1 = md5(user + ":" + realm + ":" + pass);
            String ha2 = md5(method + ":" + uri);
            return md5(ha1 + ":" + nonce + ":" + ha2);
        } catch (Exception e) {
            // A failure yields an empty response string, and the REGISTER is still sent with it.
            return "";
        }
    }

    private String md5(String input) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters; %02x
        // on a negative byte still prints two digits, e.g. -1 gives "ff".
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ===== SIP Helpers =====

    private boolean isFromServer(InetAddress source) {
        try {
            // The name is resolved again for every packet, and a server with several addresses is
            // matched on any of them.
            for (InetAddress addr : InetAddress.getAllByName(serverIp)) {
                if (addr.equals(source)) return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isFromServer error: " + e.getMessage());
        }
        return false;
    }

    private String extractCallerNumber(String message) {
        for (String line : message.split("\r\n")) {
            if (line.regionMatches(true, 0, "From:", 0, 5) || line.regionMatches(true, 0, "f:", 0, 2)) {
                // indexOf gives -1 when "sip:" is absent, which makes start 3, and the start > 3
                // test catches that. For "From: <sip:1001@host>;tag=a" the result is "1001".
                int start = line.indexOf("sip:") + 4;
                if (start > 3) {
                    int end = line.indexOf("@", start);
                    if (end > start) return line.substring(start, end);
                }
            }
        }
        return null;
    }

    private String extractHeader(String message, String header) {
        // Names match in any case, and in the compact form of those that have one (RFC 3261 7.3.3).
        String compact = header.equals("Call-ID") ? "i"
                : header.matches("Via|From|To") ? header.substring(0, 1) : header;
        for (String line : message.split("\r\n")) {
            for (String name : new String[] {header, compact}) {
                // The name must be followed directly by a colon; the first matching line wins and
                // its value is trimmed, e.g. "CSeq: 2 REGISTER" gives "2 REGISTER". An absent
                // header gives "".
                if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                    return line.substring(name.length() + 1).trim();
                }
            }
        }
        return "";
    }

    /**
     * Εξάγει param από SIP header.
     * Support για quoted ("value") και unquoted (value) τιμές.
     */
    private String extractParam(String header, String param) {
        String search = param + "=";
        int idx = header.indexOf(search);
        if (idx < 0) return null;
        // start points at the '=' sign, so the value begins at start + 1. In
        // 'realm="sip",qop=auth', realm gives "sip" and qop gives "auth", running to the end
        // because no comma follows.
        int start = idx + param.length();
        // Quoted value: param="value"
        if (start + 1 < header.length() && header.charAt(start + 1) == '"') {
            int qStart = start + 2;
            int qEnd = header.indexOf('"', qStart);
            // An empty or unclosed quoted value gives null.
            return qEnd > qStart ? header.substring(qStart, qEnd) : null;
        }
        // Unquoted value: param=value (τερματίζει στο κόμμα ή τέλος)
        int end = header.indexOf(',', start + 1);
        return end > start + 1 ? header.substring(start + 1, end) : header.substring(start + 1);
    }

    /**
     * Επιστρέφει την πρώτη μη-loopback IPv4 διεύθυνση από όλα
     * τα network interfaces, αλλιώς 127.0.0.1.
     */
    private String getLocalIp() {
        String ip = NetworkUtils.getLocalIpAddress();
        // The fallback keeps Via and Contact well formed, though they then name the loopback
        // address.
        return ip != null ? ip : "127.0.0.1";
    }

    private void saveCall(String caller) {
        new Thread(() -> {
            // Stored on its own thread so the listener loop is not held up; the timestamp is taken
            // when the INVITE is handled, in the device's default time zone.
            new CallListManager(this).addCall(new CallEntry(caller,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        }).start();
    }

    // ===== Notifications =====

    private Notification buildNotification(String text) {
        // Channels exist only from API 26, and this one is created only when it is not there yet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "SIP Listener",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Call Manager")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void showToast(String message) {
        mainHandler.post(() ->
                Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onDestroy() {
        // When shutdown has already run, the stopped flag makes this call do nothing.
        finishStop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
