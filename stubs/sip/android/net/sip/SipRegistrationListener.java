/*
 * Stand-in for the platform SIP API (android.net.sip), which the SDK this project builds and runs
 * on no longer has. The stand-in registers nothing, so it calls none of this listener's methods
 * and the app implements none.
 */
package android.net.sip;

/**
 * The platform interface declares onRegistering, onRegistrationDone and onRegistrationFailed; this
 * one declares no methods.
 */
public interface SipRegistrationListener {
}
