/*
 * Stand-in for the platform SIP API (android.net.sip): SipManager, SipProfile, SipAudioCall,
 * SipRegistrationListener and SipException. The SDK this project builds and runs on no longer
 * has that API, so these are compiled with the app. They hold only what the app calls. The
 * stand-in registers nothing with any SIP server: open() keeps the profile as opened, close()
 * drops it, and takeAudioCall() turns an incoming-call intent, one that carries the caller's SIP
 * address in EXTRA_CALLER_URI, into a ringing call.
 */
package android.net.sip;

import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipManager {

    /** Extra of an incoming-call intent: the caller's address, such as sip:2101234567@pbx. */
    public static final String EXTRA_CALLER_URI = "android.net.sip.extra.CALLER_URI";

    /** Opened profiles by URI; shared by all instances, like the platform's SIP service. */
    private static final Map<String, SipProfile> OPENED = new ConcurrentHashMap<>();

    /**
     * Always true in this stub, unlike the platform, where the answer depends on whether the
     * device has the SIP feature.
     */
    public static boolean isApiSupported(Context context) {
        return true;
    }

    /**
     * Always gives a manager here; the platform gives null where the SIP API is not supported.
     */
    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    public void open(SipProfile profile) {
        OPENED.put(profile.getUriString(), profile);
    }

    /** Nothing registers here, so the listener is never called. */
    public void setRegistrationListener(String uri, SipRegistrationListener listener)
            throws SipException {
        if (!OPENED.containsKey(uri)) throw new SipException("Profile not opened: " + uri);
    }

    public void close(String uri) {
        OPENED.remove(uri);
    }

    /** Throws when the intent is not an incoming call. */
    public SipAudioCall takeAudioCall(Intent intent, SipAudioCall.Listener listener)
            throws SipException {
        String caller = intent != null ? intent.getStringExtra(EXTRA_CALLER_URI) : null;
        int at = caller != null ? caller.indexOf('@') : -1;
        if (caller == null || !caller.startsWith("sip:") || at < 0) {
            throw new SipException("Not an incoming call: " + intent);
        }
        SipProfile profile;
        try {
            profile = new SipProfile.Builder(caller.substring(4, at), caller.substring(at + 1)).build();
        } catch (ParseException e) {
            throw new SipException(e.getMessage());
        }
        SipAudioCall call = new SipAudioCall();
        listener.onRinging(call, profile);
        return call;
    }
}
