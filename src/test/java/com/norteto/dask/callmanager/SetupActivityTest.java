/*
 * Robolectric tests of SetupActivity: it fills its fields from AppPreferences, Save writes the
 * edited values back and closes the screen, the SIP checkbox and role radio show and hide their
 * fields, and the USB button asks for permission and reports the answer. Settings are written
 * through prefs before launch, and the assertions then read them either from the views or back
 * from prefs after Save.
 */
package com.norteto.dask.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);

    private SetupActivity launch() {
        // setup() takes the activity through create, start and resume, so views are inflated and
        // listeners attached before a test reads or clicks them.
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    private static String text(SetupActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storedSettingsFillTheFieldsAndSaveStoresTheEditedOnes() {
        // The last argument enables SIP, which is why the SIP user field is visible below.
        prefs.saveSipSettings("100", "pw", "10.0.0.5", true);
        prefs.setManualServerIp("10.0.0.9");
        prefs.setHioposCredentials("shop@example.com", "secret");
        prefs.setAccessibilityEnabled(true);
        SetupActivity activity = launch();

        assertEquals("100", text(activity, R.id.editSipUser));
        assertEquals("pw", text(activity, R.id.editSipPass));
        assertEquals("10.0.0.5", text(activity, R.id.editSipDomain));
        assertEquals("10.0.0.9", text(activity, R.id.editManualIp));
        assertEquals("shop@example.com", text(activity, R.id.hioposEmail));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editSipUser).getVisibility());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkboxEnableAccessibility)).isChecked());

        ((RadioGroup) activity.findViewById(R.id.radioGroupRole)).check(R.id.radioServer);
        ((EditText) activity.findViewById(R.id.editSipUser)).setText("200");
        ((EditText) activity.findViewById(R.id.editManualIp)).setText("  ");
        ((EditText) activity.findViewById(R.id.hioposEmail)).setText("");
        ((CheckBox) activity.findViewById(R.id.checkboxEnableSip)).setChecked(false);
        // Until this click only the views have changed; prefs are written by Save.
        activity.findViewById(R.id.buttonSave).performClick();

        assertEquals(DeviceRole.SERVER, prefs.getDeviceRole());
        assertEquals("200", prefs.getSipUser());
        // The domain field was not edited, so it keeps its stored value.
        assertEquals("10.0.0.5", prefs.getSipDomain());
        assertEquals(false, prefs.isSipEnabled());
        // A whitespace-only IP and an empty email are both stored as null, yet the Hiopos
        // password, whose field was not touched, stays.
        assertNull(prefs.getManualServerIp());
        assertNull(prefs.getHioposEmail());
        assertEquals("secret", prefs.getHioposPassword());
        assertEquals("Οι ρυθμίσεις αποθηκεύτηκαν", ShadowToast.getTextOfLatestToast());
        // Save also shows the confirmation toast and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sipCheckboxAndRoleRadioShowTheirFields() {
        SetupActivity activity = launch();
        View user = activity.findViewById(R.id.editSipUser);
        View manualIp = activity.findViewById(R.id.editManualIp);
        TextView serverIp = activity.findViewById(R.id.textServerIp);
        // With nothing stored, the SIP fields are hidden, and the manual IP field shows instead of
        // this device's IP.
        assertEquals(View.GONE, user.getVisibility());
        assertEquals(View.VISIBLE, manualIp.getVisibility());
        assertEquals(View.GONE, serverIp.getVisibility());

        ((CheckBox) activity.findViewById(R.id.checkboxEnableSip)).setChecked(true);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editSipDomain).getVisibility());

        ((RadioGroup) activity.findViewById(R.id.radioGroupRole)).check(R.id.radioServer);
        assertEquals(View.GONE, manualIp.getVisibility());
        assertEquals(View.VISIBLE, serverIp.getVisibility());
        // The expected text is built from the same lookup, so the test holds with or without a
        // network address; null gives the unknown fallback.
        String ip = NetworkUtils.getLocalIpAddress();
        assertEquals("IP αυτής της συσκευής: " + (ip != null ? ip : "Άγνωστη"), serverIp.getText().toString());
    }

    @Test
    public void usbButtonAsksPermissionAndTheReceiverReportsTheAnswerOnce() throws Exception {
        // UsbDevice has no public constructor, so the test calls a hidden one by reflection. This
        // exact parameter list must exist in the Android version Robolectric runs, or
        // getDeclaredConstructor throws NoSuchMethodException.
        Constructor<?> constructor = UsbDevice.class.getDeclaredConstructor(String.class, int.class,
                int.class, int.class, int.class, int.class, String.class, String.class, String.class,
                UsbConfiguration[].class, IUsbSerialReader.class, boolean.class, boolean.class,
                boolean.class, boolean.class, boolean.class);
        constructor.setAccessible(true);
        UsbDevice device = (UsbDevice) constructor.newInstance("/dev/bus/usb/001/002", 1, 2, 0, 0, 0,
                "maker", "product", "1.0", new UsbConfiguration[0],
                new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                }, false, false, false, false, false);
        // The device is added without permission, so the button has to ask for it.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
        SetupActivity activity = launch();
        activity.findViewById(R.id.btnPermitions).performClick();

        // The system answers through the PendingIntent that the request handed it.
        PendingIntent answer = PendingIntent.getBroadcast(activity, 0,
                new Intent("com.norteto.dask.callmanager.USB_PERMISSION").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // answer is non-null only when the click created a PendingIntent with the same action,
        // package and request code 0, because FLAG_NO_CREATE makes no new one. The extras of this
        // intent are filled into it on send.
        Intent denied = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        answer.send(app, 0, denied);
        shadowOf(Looper.getMainLooper()).idle();
        // The denial is reported with the device's path.
        assertEquals("Δεν δόθηκε άδεια USB για /dev/bus/usb/001/002", ShadowToast.getTextOfLatestToast());

        // putExtra changes the same denied intent and returns it, so this second answer grants
        // permission.
        answer.send(app, 0, denied.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at one, so the granted answer adds no toast to the first.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
