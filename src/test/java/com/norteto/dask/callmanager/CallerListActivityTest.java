package com.norteto.dask.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CallerListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);

    @Test
    public void startRunsTheSipListenerBySettingAndTheCallServerOnAServer() {
        ShadowApplication shadowApp = shadowOf(app);
        Robolectric.buildActivity(CallerListActivity.class).setup();
        Intent sip = shadowApp.getNextStartedService();
        assertEquals(SipListenerService.class.getName(), sip.getComponent().getClassName());
        assertEquals(SipListenerService.ACTION_STOP, sip.getAction());
        assertNull(shadowApp.getNextStartedService());

        prefs.saveSipSettings("100", "pw", "127.0.0.1", true);
        prefs.setDeviceRole(DeviceRole.SERVER);
        Robolectric.buildActivity(CallerListActivity.class).setup();
        assertEquals(SipListenerService.ACTION_START, shadowApp.getNextStartedService().getAction());
        assertEquals(CallServerService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
    }
}
