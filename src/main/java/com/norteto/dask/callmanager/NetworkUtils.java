/*
 * Finds the device's IPv4 address by walking each network interface and its addresses in the order
 * the system lists them; CallServerService puts the result in its discovery reply.
 */
package com.norteto.dask.callmanager;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {

    /**
     * Η πρώτη μη-loopback IPv4 διεύθυνση της συσκευής, ή null αν δεν υπάρχει.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        // The first match wins, so with two IPv4 interfaces up, the answer depends
                        // on that order; any failure is logged and gives null.
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("NetworkUtils", "getLocalIpAddress error: " + e.getMessage());
        }
        return null;
    }
}
