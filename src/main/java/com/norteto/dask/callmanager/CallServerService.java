/*
 * Runs two listeners on the SERVER device. A NanoHTTPD server on port 8080 accepts only POST
 * /calls and stores the posted CallEntry, and a background thread on UDP port 8888 replies to the
 * discovery text with this device's IPv4 address. onDestroy stops the HTTP server and closes the
 * socket, and closing the socket is what ends the discovery thread.
 */
package com.norteto.dask.callmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Runs on the SERVER device: stores the calls that CLIENT devices post with CallApiClient, and
 * answers their UdpDiscoveryClient with this device's IP.
 */
public class CallServerService extends Service {

    private static final String TAG     = "CallServer";
    public static final int HTTP_PORT      = 8080;
    public static final int DISCOVERY_PORT = 8888;
    public static final String CALLS_PATH  = "/calls";

    private NanoHTTPD httpServer;
    private DatagramSocket discoverySocket;

    @Override
    public void onCreate() {
        super.onCreate();
        httpServer = new NanoHTTPD(HTTP_PORT) {
            @Override
            public Response serve(IHTTPSession session) {
                return receiveCall(session);
            }
        };
        // If either port can't be bound, the service stops itself, and onDestroy then stops the
        // HTTP server even when only the socket failed.
        try {
            httpServer.start();
            discoverySocket = new DatagramSocket(DISCOVERY_PORT);
            new Thread(this::answerDiscovery, "callsync-discovery").start();
        } catch (IOException e) {
            Log.e(TAG, "Server start failed: " + e);
            stopSelf();
        }
    }

    private NanoHTTPD.Response receiveCall(NanoHTTPD.IHTTPSession session) {
        // Any other method or path gets 404 before the body is read.
        if (session.getMethod() != NanoHTTPD.Method.POST || !CALLS_PATH.equals(session.getUri())) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND,
                    NanoHTTPD.MIME_PLAINTEXT, "Not found");
        }
        try {
            Map<String, String> body = new HashMap<>();
            // For a raw body, NanoHTTPD puts the text under "postData". A missing body makes the
            // JSONObject constructor fail, and the catch below turns that into 400.
            session.parseBody(body);
            // A manager per request still serialises with every other through CallListManager's
            // shared lock, and fromJson rejects bodies without a number or timestamp.
            new CallListManager(this).addCall(CallEntry.fromJson(new JSONObject(body.get("postData"))));
            return NanoHTTPD.newFixedLengthResponse("OK");
        } catch (Exception e) {
            Log.e(TAG, "Rejected call: " + e);
            // CallApiClient looks only at the status, so any 400 becomes its IOException.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                    NanoHTTPD.MIME_PLAINTEXT, e.toString());
        }
    }

    private void answerDiscovery() {
        // One buffer is reused for every packet, and getLength bounds each read, so bytes left
        // from a longer earlier packet never reach the comparison.
        byte[] buf = new byte[1500];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                discoverySocket.receive(packet);
                if ("CALLSYNC_DISCOVERY".equals(new String(packet.getData(), 0, packet.getLength()))) {
                    byte[] reply = ("CALLSYNC_SERVER:" + NetworkUtils.getLocalIpAddress()).getBytes();
                    // The reply goes to the sender's own address and port, so the asker can wait
                    // on the socket it sent from.
                    discoverySocket.send(new DatagramPacket(reply, reply.length,
                            packet.getAddress(), packet.getPort()));
                }
            } catch (IOException e) {
                Log.i(TAG, "Discovery ended: " + e.getMessage());
                // Closing the socket in onDestroy makes receive throw, which lands here and ends
                // the thread.
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        httpServer.stop();
        if (discoverySocket != null) discoverySocket.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
