/*
 * Two roles, saved by name in AppPreferences, with CLIENT as the default.
 */
package com.norteto.dask.callmanager;

/**
 * The part a device plays in sharing the call list: a SERVER keeps the list, a CLIENT forwards
 * its calls to the server.
 */
public enum DeviceRole {
    SERVER,
    CLIENT
}
