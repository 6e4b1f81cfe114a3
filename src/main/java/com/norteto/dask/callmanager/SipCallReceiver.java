/*
 * Handles an incoming SIP call broadcast: it takes the call from the intent and, when it rings,
 * builds a CallEntry from the caller's user name and a local timestamp, then closes the call. A
 * background thread looks up the customer through HioposApiClient when credentials are stored,
 * logging in first if the token is not valid. The entry is then stored locally when this device is
 * the server, or posted to a server found over UDP discovery. Exceptions from taking the call are
 * only printed.
 */
package com.norteto.dask.callmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SipCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        try {
            // All work happens in onRinging, so a call that never rings produces no entry.
            SipManager.newInstance(ctx).takeAudioCall(intent, new SipAudioCall.Listener() {
                @Override
                public void onRinging(SipAudioCall call, SipProfile callerProfile) {
                    String callerId      = callerProfile.getUserName();
                    CallEntry entry = new CallEntry(callerId,
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                    // Credentials are read before the thread starts and captured by the lambda.
                    AppPreferences prefs = new AppPreferences(ctx);
                    String email = prefs.getHioposEmail();
                    String pass  = prefs.getHioposPassword();

                    // Login, lookup and delivery run off the receiver's thread, so onReceive
                    // returns without waiting for them.
                    new Thread(() -> {
                        if (email != null && pass != null) {
                            HioposApiClient api = new HioposApiClient(ctx);
                            // The login result is only logged; the lookup runs even when login
                            // failed.
                            if (!api.isTokenValid()) {
                                Log.i("HIOPOS", "SIP login " + (api.login(email, pass) ? "OK" : "FAILED"));
                            }
                            entry.enrichWithCustomerInfo(api.getCustomerByPhone(callerId));
                        } else {
                            Log.i("HIOPOS", "No credentials set, skipping lookup (SIP).");
                        }

                        if (prefs.getDeviceRole() == DeviceRole.SERVER) {
                            new CallListManager(ctx).addCall(entry);
                        } else {
                            UdpDiscoveryClient.discoverOrUseCachedServer(ctx,
                                    new UdpDiscoveryClient.DiscoveryCallback() {
                                        @Override
                                        public void onServerFound(String ip) {
                                            // The post gets its own thread, so network I/O never
                                            // runs on the thread that delivers the discovery
                                            // callback.
                                            new Thread(() -> {
                                                try {
                                                    new CallApiClient(ip).postCall(entry);
                                                } catch (Exception e) { e.printStackTrace(); }
                                            }).start();
                                        }
                                        @Override
                                        public void onTimeout() {
                                            Log.e("SIP", "No server IP found to post SIP call");
                                        }
                                    });
                        }
                    }).start();

                    // The call is closed without being answered, right after the worker starts;
                    // the worker needs only the captured entry, not the call.
                    call.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
