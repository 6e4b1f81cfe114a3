/*
 * Stand-in for the platform SIP API (android.net.sip), which the SDK this project builds and runs
 * on no longer has. Only what the app calls; see SipManager.
 */
package android.net.sip;

public class SipAudioCall {

    /** The stand-in opens no audio or network session, so there is nothing to close. */
    public void close() {
    }

    public static class Listener {
        /** Called while an incoming call rings, with the caller's profile. */
        public void onRinging(SipAudioCall call, SipProfile caller) {
        }
    }
}
