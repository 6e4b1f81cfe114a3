/*
 * Finds the call server's address on the local network. discoverServer sends one
 * "CALLSYNC_DISCOVERY" datagram to the discovery port and waits up to 3 s for a single answer of
 * the form "CALLSYNC_SERVER:<ip>", reporting through the callback from its own background thread.
 * discoverOrUseCachedServer prefers a manually entered address, then discovery, whose result it
 * saves, and falls back to the last saved address when discovery gives nothing.
 */
package com.norteto.dask.callmanager;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpDiscoveryClient {

    /** Where discovery is sent: the broadcast address, unless a setting points it elsewhere. */
    private static final String DISCOVERY_ADDRESS =
            System.getProperty("callsync.discovery.address", "255.255.255.255");

    public interface DiscoveryCallback {
        void onServerFound(String ip);
        void onTimeout();
    }

    public static void discoverServer(DiscoveryCallback callback) {
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Required before a datagram may be sent to the broadcast address.
                socket.setBroadcast(true);

                byte[] buf = "CALLSYNC_DISCOVERY".getBytes();

                DatagramPacket packet = new DatagramPacket(buf, buf.length,
                        InetAddress.getByName(DISCOVERY_ADDRESS), CallServerService.DISCOVERY_PORT);
                socket.send(packet);

                // The timeout applies from here, after the send; a missing reply raises
                // SocketTimeoutException and ends in onTimeout.
                socket.setSoTimeout(3000);

                // Only the first reply is read; other servers answering the same broadcast are
                // ignored.
                byte[] respBuf = new byte[1500];
                DatagramPacket respPacket = new DatagramPacket(respBuf, respBuf.length);
                socket.receive(respPacket);

                String response = new String(respPacket.getData(), 0, respPacket.getLength());
                Log.d("UdpDiscoveryClient", "Received: " + response);

                if (response.startsWith("CALLSYNC_SERVER:")) {
                    String serverIp = response.split(":")[1];
                    callback.onServerFound(serverIp);
                } else {
                    // Some other answer: the caller falls back as when no server answers.
                    callback.onTimeout();
                }
            } catch (Exception e) {
                // Any failure, the timeout included, is reported as onTimeout.
                Log.e("UdpDiscoveryClient", "Discovery failed", e);
                callback.onTimeout();
            }
        }).start();
    }

    public static void discoverOrUseCachedServer(Context context, DiscoveryCallback callback) {
        AppPreferences prefs = new AppPreferences(context);

        String manualIp = prefs.getManualServerIp();
        if (manualIp != null && !manualIp.isEmpty()) {
            Log.i("UdpDiscoveryClient", "Using manual IP: " + manualIp);
            // Called synchronously on the caller's thread, whereas the discovery results below
            // arrive on the discovery thread.
            callback.onServerFound(manualIp);
            return;
        }

        discoverServer(new DiscoveryCallback() {
            @Override
            public void onServerFound(String ip) {
                // Saved so that a later failed discovery can still fall back to this address.
                prefs.saveServerIp(ip);
                callback.onServerFound(ip);
            }

            @Override
            public void onTimeout() {
                String cachedIp = prefs.getSavedServerIp();
                // Only a null saved address counts as having none.
                if (cachedIp != null) {
                    Log.w("UdpDiscoveryClient", "Using cached IP: " + cachedIp);
                    callback.onServerFound(cachedIp);
                } else {
                    callback.onTimeout();
                }
            }
        });
    }
}
