/*
 * Drives CallerListActivity through Robolectric. One test checks which services onCreate starts
 * with default settings and with SIP enabled on a SERVER. The other checks the list's order and
 * text across a pause and resume, and the add and delete buttons. Rows are read back through the
 * adapter, with number, time and customer text joined by " | ".
 */
package com.norteto.dask.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CallerListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);

    @Test
    public void startRunsTheSipListenerBySettingAndTheCallServerOnAServer() {
        ShadowApplication shadowApp = shadowOf(app);
        Robolectric.buildActivity(CallerListActivity.class).setup();
        // By default SIP is off and the role is CLIENT, so only the stop intent is sent.
        Intent sip = shadowApp.getNextStartedService();
        assertEquals(SipListenerService.class.getName(), sip.getComponent().getClassName());
        assertEquals(SipListenerService.ACTION_STOP, sip.getAction());
        // No second service is started, because a CLIENT never starts the call server.
        assertNull(shadowApp.getNextStartedService());

        prefs.saveSipSettings("100", "pw", "127.0.0.1", true);
        prefs.setDeviceRole(DeviceRole.SERVER);
        Robolectric.buildActivity(CallerListActivity.class).setup();
        // The SIP intent comes before the server intent, following onCreate's order.
        assertEquals(SipListenerService.ACTION_START, shadowApp.getNextStartedService().getAction());
        assertEquals(CallServerService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
    }

    private static String row(ListView list, int position) {
        // A null convertView makes getView inflate a fresh row.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txtNumber)).getText() + " | "
                + ((TextView) row.findViewById(R.id.txtTimestamp)).getText() + " | "
                + ((TextView) row.findViewById(R.id.txtCustomerInfo)).getText();
    }

    @Test
    public void listShowsStoredCallsNewestFirstAndItsButtonsAddAndClear() {
        CallListManager calls = new CallListManager(app);
        CallEntry known = new CallEntry("2101234567", "2026-12-16 10:00:00");
        // The call is enriched before it is stored, so its row shows the name and address joined
        // by a comma.
        known.enrichWithCustomerInfo(new HioposApiClient.CustomerInfo("Γιώργος", "Ερμού 10"));
        calls.addCall(known);
        ActivityController<CallerListActivity> controller =
                Robolectric.buildActivity(CallerListActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listViewCalls);
        assertEquals(1, list.getCount());
        assertEquals("2101234567 | 2026-12-16 10:00:00 | Γιώργος, Ερμού 10", row(list, 0));

        controller.pause().stop();
        calls.addCall(new CallEntry("2310000000", "2026-12-16 11:00:00"));
        // The call added while the screen was stopped appears only through onResume's refresh, and
        // on top as the newest.
        controller.restart().resume();
        assertEquals(2, list.getCount());
        assertEquals("2310000000 | 2026-12-16 11:00:00 | Άγνωστος πελάτης", row(list, 0));

        controller.get().findViewById(R.id.btnAddTestCall).performClick();
        assertEquals(3, list.getCount());
        // Only the start of the row is checked, because the timestamp is the current time.
        assertTrue(row(list, 0).startsWith("2100000000 | "));

        controller.get().findViewById(R.id.btnDeleteAll).performClick();
        assertEquals(0, list.getCount());
        // Storage is checked as well as the view, so the list is known to be cleared on disk and
        // not just on screen.
        assertTrue(calls.getAllCalls().isEmpty());
    }
}
