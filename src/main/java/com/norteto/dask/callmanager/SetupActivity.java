/*
 * Shows and edits the settings kept in AppPreferences: device role (server or client), a manual
 * server IP, SIP credentials with an enable flag, an accessibility flag and Hiopos login details.
 * onCreate binds the views, fills them from the stored values and wires listeners that only toggle
 * which fields are visible. Nothing is written until the save button, which stores every field and
 * closes the activity. A separate button asks the USB manager for permission on the first attached
 * device through requestPermission, which registers a receiver for the reply before sending the
 * request.
 */
package com.norteto.dask.callmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

public class SetupActivity extends AppCompatActivity {

    /**
     * The PendingIntent and the IntentFilter in requestPermission both use this action; they must
     * match for the permission reply to reach the receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.norteto.dask.callmanager.USB_PERMISSION";
    private RadioGroup radioGroupRole;
    private CheckBox checkboxEnableSip;
    private EditText editSipUser, editSipPass, editSipDomain;
    private TextView textServerIp;
    private Button buttonSave;
    private AppPreferences prefs;

    private EditText editManualIp;

    private EditText emailField;
    private EditText passwordField;

    private Button btnPermissionRequest;
    private UsbManager usbManager;
    /**
     * Holds this activity; requestPermission needs it for the package name, the PendingIntent and
     * receiver registration, so it is set at the start of onCreate.
     */
    private Context context;
    private CheckBox checkboxEnableAccessibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_setup);

        prefs = new AppPreferences(this);


        radioGroupRole = findViewById(R.id.radioGroupRole);
        checkboxEnableSip = findViewById(R.id.checkboxEnableSip);
        checkboxEnableAccessibility = findViewById(R.id.checkboxEnableAccessibility);
        editSipUser    = findViewById(R.id.editSipUser);
        editSipPass    = findViewById(R.id.editSipPass);
        editSipDomain  = findViewById(R.id.editSipDomain);
        editManualIp = findViewById(R.id.editManualIp);
        textServerIp   = findViewById(R.id.textServerIp);
        buttonSave     = findViewById(R.id.buttonSave);
        emailField    = findViewById(R.id.hioposEmail);
        passwordField = findViewById(R.id.hioposPassword);

        // A stored null shows as empty text, and on save empty text is written back as null, so
        // "no IP" survives a save unchanged.
        editManualIp.setText(prefs.getManualServerIp() != null ? prefs.getManualServerIp() : "");
        checkboxEnableSip.setChecked(prefs.isSipEnabled());
        checkboxEnableAccessibility.setChecked(prefs.isAccessibilityEnabled());

        // Αρχικό visibility
        int vis = checkboxEnableSip.isChecked() ? View.VISIBLE : View.GONE;
        editSipUser.setVisibility(vis);
        editSipPass.setVisibility(vis);
        editSipDomain.setVisibility(vis);

        // Φόρτωσε τα
        editSipUser.setText(prefs.getSipUser() != null
                ? prefs.getSipUser()
                : "");
        editSipPass.setText(prefs.getSipPassword() != null
                ? prefs.getSipPassword()
                : "");

        editSipDomain.setText(prefs.getSipDomain() != null
                ? prefs.getSipDomain()
                : "");

        // Αλλαγή visibility όταν αλλάζει το checkbox
        checkboxEnableSip.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int visibility = isChecked ? View.VISIBLE : View.GONE;
            editSipUser.setVisibility(visibility);
            editSipPass.setVisibility(visibility);
            editSipDomain.setVisibility(visibility);

        });


        // These two are set straight from prefs, without the null-to-empty mapping used for the
        // SIP fields.
        emailField.setText(prefs.getHioposEmail());
        passwordField.setText(prefs.getHioposPassword());

        // Αρχικοποίηση ορατότητας View για ρόλο
        if (prefs.getDeviceRole() == DeviceRole.SERVER) {
            // check() runs before the role listener is attached, so that listener does not fire
            // here; this branch sets visibility itself, and the manual IP field keeps its layout
            // visibility.
            radioGroupRole.check(R.id.radioServer);
            textServerIp.setVisibility(View.VISIBLE);

            // The local address is looked up only when it is shown; a null result displays
            // "Άγνωστη".
            String ip = NetworkUtils.getLocalIpAddress();
            textServerIp.setText("IP αυτής της συσκευής: " + (ip != null ? ip : "Άγνωστη"));
        } else {
            radioGroupRole.check(R.id.radioClient);
            editManualIp.setVisibility(View.VISIBLE);
        }

        // Each role change flips the two views in opposite ways, and picking server looks up the
        // local IP again.
        radioGroupRole.setOnCheckedChangeListener((group, checkedId) -> {
            boolean isServer = (checkedId == R.id.radioServer);
            editManualIp.setVisibility(isServer ? View.GONE : View.VISIBLE);
            textServerIp.setVisibility(isServer ? View.VISIBLE : View.GONE);

            if (isServer) {
                String ip = NetworkUtils.getLocalIpAddress();
                textServerIp.setText("IP αυτής της συσκευής: " + (ip != null ? ip : "Άγνωστη"));
            }
        });

        buttonSave.setOnClickListener(v -> {
            // Any id other than radioServer, including -1 when nothing is checked, is saved as
            // CLIENT.
            DeviceRole role = (radioGroupRole.getCheckedRadioButtonId() == R.id.radioServer)
                    ? DeviceRole.SERVER
                    : DeviceRole.CLIENT;

            prefs.setDeviceRole(role);

            // SIP text is saved even when the checkbox is off and the fields are hidden; the
            // enable flag is stored with it.
            prefs.saveSipSettings(editSipUser.getText().toString(),editSipPass.getText().toString(),editSipDomain.getText().toString(),checkboxEnableSip.isChecked());
            prefs.setAccessibilityEnabled(checkboxEnableAccessibility.isChecked());

            String manualIp = editManualIp.getText().toString().trim();
            prefs.setManualServerIp(!manualIp.isEmpty() ? manualIp : null);

            String email = emailField.getText().toString().trim();
            // The password is trimmed like the email, so leading and trailing spaces are dropped
            // before storing.
            String pass  = passwordField.getText().toString().trim();
            prefs.setHioposCredentials(
                    email.isEmpty() ? null : email,
                    pass.isEmpty()  ? null : pass
            );

            Toast.makeText(this, "Οι ρυθμίσεις αποθηκεύτηκαν", Toast.LENGTH_SHORT).show();
            finish();
        });



        // Ζήτα άδεια για την πρώτη συνδεδεμένη USB συσκευή
        btnPermissionRequest = findViewById(R.id.btnPermitions);

        // Only the first device in the map's iteration order is used; nothing happens when no
        // device is attached or permission is already held.
        btnPermissionRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
                if (!deviceMap.isEmpty()) {
                    UsbDevice device = deviceMap.values().iterator().next();
                    if (!usbManager.hasPermission(device)) {
                        requestPermission(device);
                    }
                }
            }
        });
    }

    private void requestPermission(UsbDevice device) {
        // setPackage makes the broadcast explicit to this app, which Android 14 requires for a
        // mutable PendingIntent.
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add the device and the granted result as extras when it
        // sends the reply.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        UsbPermissionReceiver usbPermissionReceiver = new UsbPermissionReceiver(device, context);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver is registered before the request so the reply is not missed. Each click
        // registers a new receiver on this activity. From Android 14 an app broadcast needs the
        // export flag; the PendingIntent is this app's own, so a not-exported receiver gets it.
        context.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // The request is asynchronous; the answer arrives later as a broadcast to the receiver
        // registered above.
        usbManager.requestPermission(device, pendingIntent);
    }

}
