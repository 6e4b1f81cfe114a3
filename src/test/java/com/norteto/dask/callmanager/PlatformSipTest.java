/*
 * Robolectric tests of the path an incoming call takes through the platform SIP API. ring
 * broadcasts the incoming-call intent to the app's own receiver, and the receiver stores a
 * CallEntry that a separate CallListManager then reads. On the server role with Hiopos
 * credentials, the entry carries the customer found by the Hiopos process that HioposApiClientTest
 * starts. The last test checks the profile URI SipHelper opens and that close releases it. ring
 * and awaitCalls are static so that other tests can reuse them.
 */
package com.norteto.dask.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipRegistrationListener;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformSipTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    private final CallListManager calls = new CallListManager(app);

    /** What the platform broadcasts for a ringing call, to the receiver the manifest names. */
    static void ring(Application app, String caller) {
        app.sendBroadcast(new Intent("com.norteto.dask.callmanager.INCOMING_CALL")
                .setPackage(app.getPackageName()).putExtra(SipManager.EXTRA_CALLER_URI, caller));
        // Idling the main looper runs the receiver before ring returns; the broadcast alone only
        // queues it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<CallEntry> awaitCalls(CallListManager calls, int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, because the entry may be stored
        // after the receiver returns. The exact count is asserted afterwards, so extra entries
        // fail too.
        for (int i = 0; i < 100 && calls.getAllCalls().size() < count; i++) Thread.sleep(50);
        assertEquals(count, calls.getAllCalls().size());
        return calls.getAllCalls();
    }

    @Test
    public void serverStoresTheRingingCallerWithTheCustomerFromHiopos() throws Exception {
        prefs.setDeviceRole(DeviceRole.SERVER);
        prefs.setHioposCredentials("shop@example.com", "secret");
        // The try/finally stops the process even when an assertion fails, so it does not outlive
        // the test.
        Process hiopos = HioposApiClientTest.startHiopos();
        try {
            ring(app, "sip:2101234567@pbx.example.com");
            CallEntry call = awaitCalls(calls, 1).get(0);
            assertEquals("2101234567", call.getNumber());
            assertEquals("Γιώργος Παπαδόπουλος, Ερμού 10, Αθήνα", call.getCustomerInfo());
        } finally {
            HioposApiClientTest.stop(hiopos);
        }
    }

    @Test
    public void receiverSkipsTheLookupWithoutCredentialsAndIgnoresOtherIntents() throws Exception {
        prefs.setDeviceRole(DeviceRole.SERVER);
        // Neither this address nor the next intent, which has no caller extra, makes a call:
        // awaitCalls expects exactly one, from the third ring.
        ring(app, "not a sip address");
        app.sendBroadcast(new Intent("com.norteto.dask.callmanager.INCOMING_CALL").setPackage(app.getPackageName()));
        ring(app, "sip:2109999999@pbx.example.com");
        CallEntry call = awaitCalls(calls, 1).get(0);
        assertEquals("2109999999", call.getNumber());
        // No credentials were set, so no lookup runs and the unknown-customer text is stored.
        assertEquals("Άγνωστος πελάτης", call.getCustomerInfo());
    }

    @Test
    public void sipHelperOpensTheProfileOnUdp5060AndClosesIt() throws Exception {
        SipHelper helper = new SipHelper(app);
        SipRegistrationListener listener = new SipRegistrationListener() { };
        helper.register("100", "pbx.example.com", "pw", listener);
        String uri = helper.getProfile().getUriString();
        assertEquals("sip:100@pbx.example.com:5060;transport=udp", uri);
        helper.close();
        // The SIP service takes a listener for opened profiles only.
        assertThrows(SipException.class, () -> helper.getSipManager().setRegistrationListener(uri, listener));
        // The space fails the SipProfile.Builder check, so register passes on its ParseException.
        assertThrows(ParseException.class, () -> helper.register("1 00", "pbx", "pw", null));
    }
}
