/*
 * Holds one call's number and ring time, which never change, plus an optional customer name and
 * address from a Hiopos lookup. toJson and fromJson are the single format for both
 * CallListManager's stored list and the body a CLIENT posts, so a field added to one must be added
 * to the other.
 */
package com.norteto.dask.callmanager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One incoming call: the caller's number, when it rang, and the Hiopos customer when one was
 * found. It travels as JSON, both in the stored list and from a CLIENT to the SERVER.
 */
public class CallEntry {

    private final String number;
    private final String timestamp;
    private String customerName;
    private String customerAddress;

    public CallEntry(String number, String timestamp) {
        this.number = number;
        this.timestamp = timestamp;
    }

    /** Null (nothing found) leaves the entry unchanged. */
    public void enrichWithCustomerInfo(HioposApiClient.CustomerInfo info) {
        if (info == null) return;
        customerName = info.name;
        customerAddress = info.address;
    }

    public String getNumber() {
        return number;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /** Τι δείχνει η λίστα για τον πελάτη. */
    public String getCustomerInfo() {
        // The name decides: a name without an address shows alone, and an address without a name
        // never shows. For example, "Γιώργος" with "Ερμού 10" gives "Γιώργος, Ερμού 10".
        if (customerName == null) return "Άγνωστος πελάτης";
        return customerAddress != null ? customerName + ", " + customerAddress : customerName;
    }

    public JSONObject toJson() throws JSONException {
        // org.json's put drops a key whose value is null, so an entry without a customer, or
        // without a number, is written without those keys.
        return new JSONObject()
                .put("number", number)
                .put("timestamp", timestamp)
                .put("customerName", customerName)
                .put("customerAddress", customerAddress);
    }

    public static CallEntry fromJson(JSONObject json) throws JSONException {
        // number and timestamp are required and throw JSONException when missing, while the
        // customer fields fall back to null.
        CallEntry entry = new CallEntry(json.getString("number"), json.getString("timestamp"));
        entry.customerName = json.optString("customerName", null);
        entry.customerAddress = json.optString("customerAddress", null);
        return entry;
    }
}
