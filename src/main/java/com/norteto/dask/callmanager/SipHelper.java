package com.norteto.dask.callmanager;

import android.content.Context;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;

public class SipHelper {

    private final Context context;
    private SipManager sipManager;
    private SipProfile sipProfile;
    private SipRegistrationListener registrationListener;

    /**
     * Holds the application context. sipManager stays null where the SIP API is unsupported.
     */
    public SipHelper(Context context) {
        this.context = context.getApplicationContext();
        if (SipManager.isApiSupported(context)) {
            sipManager = SipManager.newInstance(context);
        }
    }

    /**
     * Εγγραφή στο SIP με username, domain, password και listener για callbacks.
     *
     * @param username Το όνομα χρήστη SIP.
     * @param domain Το SIP domain.
     * @param password Ο κωδικός πρόσβασης SIP.
     * @param listener Listener για αποτελέσματα εγγραφής (REGISTERING, DONE, FAILED).
     */
    public void register(String username, String domain, String password, SipRegistrationListener listener) throws Exception {
        // The port is fixed at 5060 over UDP. An invalid username or domain makes the builder
        // throw.
        SipProfile.Builder builder = new SipProfile.Builder(username, domain);
        builder.setPassword(password);
        builder.setPort(5060);
        builder.setProtocol("UDP");
        builder.setDisplayName("SIP User");

        // A profile from an earlier register is closed first, while its reference is still held.
        close();
        sipProfile = builder.build();
        registrationListener = listener;

        // Without SIP support the profile is still built and stored, but nothing registers and the
        // listener is never called.
        if (sipManager != null) {
            sipManager.open(sipProfile);
            // The listener is keyed by the profile URI, so open must come first.
            sipManager.setRegistrationListener(sipProfile.getUriString(), listener);
        }
    }

    /**
     * Κλείσιμο εγγραφής και καθαρισμός.
     */
    public void close() {
        // Does nothing before register. Failures are only printed.
        try {
            if (sipManager != null && sipProfile != null)
                sipManager.close(sipProfile.getUriString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until register has built a profile.
     */
    public SipProfile getProfile() {
        return sipProfile;
    }

    public SipManager getSipManager() {
        return sipManager;
    }
}
