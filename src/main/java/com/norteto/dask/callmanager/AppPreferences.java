/*
 * Keeps the app's settings in one private SharedPreferences file: the device role, the SIP account
 * and its switch, the accessibility switch, the typed and the discovered server IPs, and the
 * Hiopos login. Every getter reads straight from the file and every setter writes with apply(), so
 * an instance sees values that another instance saved, and nothing is cached in the object.
 * Booleans default to false and the role defaults to CLIENT.
 */
package com.norteto.dask.callmanager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Τα settings της εφαρμογής. Unset values are returned as null; storing null removes a value.
 */
public class AppPreferences {

    /**
     * All these keys live in this one file, while CallListManager and HioposApiClient each keep
     * their data in a file of their own.
     */
    private static final String PREFS_NAME          = "callmanager_prefs";
    private static final String KEY_DEVICE_ROLE     = "device_role";
    private static final String KEY_SIP_USER        = "sip_user";
    private static final String KEY_SIP_PASSWORD    = "sip_password";
    private static final String KEY_SIP_DOMAIN      = "sip_domain";
    private static final String KEY_SIP_ENABLED     = "sip_enabled";
    private static final String KEY_ACCESSIBILITY   = "accessibility_enabled";
    private static final String KEY_MANUAL_IP       = "manual_server_ip";
    private static final String KEY_SAVED_IP        = "saved_server_ip";
    private static final String KEY_HIOPOS_EMAIL    = "hiopos_email";
    private static final String KEY_HIOPOS_PASSWORD = "hiopos_password";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** CLIENT until a role is saved. */
    public DeviceRole getDeviceRole() {
        // valueOf needs the exact enum name, and only setDeviceRole writes this private key,
        // always with role.name(), so a saved value parses back.
        return DeviceRole.valueOf(prefs.getString(KEY_DEVICE_ROLE, DeviceRole.CLIENT.name()));
    }

    public void setDeviceRole(DeviceRole role) {
        // apply() writes to disk in the background, but later reads see the new value at once.
        prefs.edit().putString(KEY_DEVICE_ROLE, role.name()).apply();
    }

    public boolean isSipEnabled() {
        return prefs.getBoolean(KEY_SIP_ENABLED, false);
    }

    public String getSipUser() {
        return prefs.getString(KEY_SIP_USER, null);
    }

    public String getSipPassword() {
        return prefs.getString(KEY_SIP_PASSWORD, null);
    }

    public String getSipDomain() {
        return prefs.getString(KEY_SIP_DOMAIN, null);
    }

    /**
     * One editor and one apply, so a reader never sees the account half changed; enabled is stored
     * as given, with no check of the other fields.
     */
    public void saveSipSettings(String user, String password, String domain, boolean enabled) {
        prefs.edit()
                .putString(KEY_SIP_USER, user)
                .putString(KEY_SIP_PASSWORD, password)
                .putString(KEY_SIP_DOMAIN, domain)
                .putBoolean(KEY_SIP_ENABLED, enabled)
                .apply();
    }

    public boolean isAccessibilityEnabled() {
        return prefs.getBoolean(KEY_ACCESSIBILITY, false);
    }

    public void setAccessibilityEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ACCESSIBILITY, enabled).apply();
    }

    /** The server IP typed in the settings, or null when discovery should find it. */
    public String getManualServerIp() {
        return prefs.getString(KEY_MANUAL_IP, null);
    }

    public void setManualServerIp(String ip) {
        // This is kept apart from the discovered IP, so clearing it leaves the last discovered one
        // in place.
        prefs.edit().putString(KEY_MANUAL_IP, ip).apply();
    }

    /** Keeps the server IP that discovery found, for when discovery gets no answer. */
    public void saveServerIp(String ip) {
        // This has its own key, so a later discovery overwrites only this value and never the
        // typed IP.
        prefs.edit().putString(KEY_SAVED_IP, ip).apply();
    }

    public String getSavedServerIp() {
        return prefs.getString(KEY_SAVED_IP, null);
    }

    public String getHioposEmail() {
        return prefs.getString(KEY_HIOPOS_EMAIL, null);
    }

    public String getHioposPassword() {
        return prefs.getString(KEY_HIOPOS_PASSWORD, null);
    }

    public void setHioposCredentials(String email, String password) {
        // Both values change in one apply, so the stored pair never mixes an old email with a new
        // password.
        prefs.edit()
                .putString(KEY_HIOPOS_EMAIL, email)
                .putString(KEY_HIOPOS_PASSWORD, password)
                .apply();
    }
}
