/*
 * Shows a Toast saying whether USB permission was granted for the given device, then unregisters
 * itself, so each instance handles only one answer.
 */
package com.norteto.dask.callmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

/**
 * Receives the answer to one USB permission request, tells the user, and unregisters itself from
 * the context it was registered on.
 */
public class UsbPermissionReceiver extends BroadcastReceiver {

    private final UsbDevice device;
    private final Context context;

    public UsbPermissionReceiver(UsbDevice device, Context context) {
        this.device = device;
        this.context = context;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing extra reads as denied.
        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        Toast.makeText(context, (granted ? "Δόθηκε άδεια USB για " : "Δεν δόθηκε άδεια USB για ")
                + device.getDeviceName(), Toast.LENGTH_SHORT).show();
        // The receiver must be registered on this same stored context, since unregisterReceiver on
        // a context it isn't registered with throws IllegalArgumentException.
        context.unregisterReceiver(this);
    }
}
