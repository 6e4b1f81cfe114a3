/*
 * Stand-in for the platform SIP API (android.net.sip), which the SDK this project builds and runs
 * on no longer has. Only what the app calls; see SipManager.
 */
package android.net.sip;

import java.text.ParseException;

public class SipProfile {

    private final String userName;
    private final String domain;
    private final int port;
    private final String protocol;

    private SipProfile(Builder builder) {
        userName = builder.userName;
        domain = builder.domain;
        port = builder.port;
        protocol = builder.protocol;
    }

    public String getUserName() {
        return userName;
    }

    /** sip:user@domain:port;transport=udp */
    public String getUriString() {
        return "sip:" + userName + "@" + domain + ":" + port + ";transport=" + protocol.toLowerCase();
    }

    public static class Builder {
        private final String userName;
        private final String domain;
        private int port = 5060;
        private String protocol = "UDP";

        /** Throws when user and domain don't make a SIP address. */
        public Builder(String userName, String domain) throws ParseException {
            if (userName == null || domain == null
                    || !userName.matches("[^\\s@:;<>\"]+") || !domain.matches("[^\\s@:;<>\"]+")) {
                throw new ParseException("Invalid SIP address: " + userName + "@" + domain, 0);
            }
            this.userName = userName;
            this.domain = domain;
        }

        /** The stand-in registers nothing, so the password is not kept. */
        public Builder setPassword(String password) {
            // The platform builder keeps the password, and its profile returns it from
            // getPassword; this one drops it.
            return this;
        }

        public Builder setPort(int port) {
            if (port < 1 || port > 65535) throw new IllegalArgumentException("Invalid port: " + port);
            this.port = port;
            return this;
        }

        public Builder setProtocol(String protocol) {
            if (!"UDP".equalsIgnoreCase(protocol) && !"TCP".equalsIgnoreCase(protocol)) {
                throw new IllegalArgumentException("Invalid protocol: " + protocol);
            }
            this.protocol = protocol.toUpperCase();
            return this;
        }

        /** Shown by the platform on outgoing calls, which the stand-in doesn't make. */
        public Builder setDisplayName(String displayName) {
            return this;
        }

        public SipProfile build() {
            return new SipProfile(this);
        }
    }
}
