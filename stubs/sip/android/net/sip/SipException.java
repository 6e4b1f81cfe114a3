/*
 * Stand-in for the platform SIP API (android.net.sip), which the SDK this project builds and runs
 * on no longer has. Only what the app calls; see SipManager.
 */
package android.net.sip;

public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
