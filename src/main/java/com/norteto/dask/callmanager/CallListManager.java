/*
 * Stores every call as one JSON array string under a single preferences key. Each change reads the
 * whole array, builds a new one and commits it back. The static LOCK therefore keeps two
 * concurrent adds, even from different instances, from losing one another.
 */
package com.norteto.dask.callmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored call list, newest first. Every caller makes its own instance, from several threads,
 * so all of them share one lock, and each change is written to disk before it returns.
 */
public class CallListManager {

    private static final String TAG        = "CallListManager";
    private static final String PREFS_NAME = "call_list";
    private static final String KEY_CALLS  = "calls";
    private static final Object LOCK       = new Object();

    private final SharedPreferences prefs;

    public CallListManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void addCall(CallEntry entry) {
        synchronized (LOCK) {
            try {
                JSONArray stored = load();
                // The new entry goes first and the stored ones are copied after it: stored [B, A]
                // plus C gives [C, B, A].
                JSONArray calls = new JSONArray().put(entry.toJson());
                for (int i = 0; i < stored.length(); i++) calls.put(stored.get(i));
                prefs.edit().putString(KEY_CALLS, calls.toString()).commit();
            } catch (JSONException e) {
                // Unreadable stored text, or an entry that can't be serialised, loses only this
                // call; the stored list stays as it was.
                Log.e(TAG, "addCall failed", e);
            }
        }
    }

    public List<CallEntry> getAllCalls() {
        List<CallEntry> calls = new ArrayList<>();
        synchronized (LOCK) {
            try {
                JSONArray stored = load();
                for (int i = 0; i < stored.length(); i++) {
                    calls.add(CallEntry.fromJson(stored.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // Parsing stops at the first bad element, so the calls read before it are still
                // returned.
                Log.e(TAG, "getAllCalls failed", e);
            }
        }
        return calls;
    }

    public void deleteAll() {
        synchronized (LOCK) {
            prefs.edit().remove(KEY_CALLS).commit();
        }
    }

    private JSONArray load() throws JSONException {
        // A missing key reads as an empty array, which is also the state deleteAll leaves.
        return new JSONArray(prefs.getString(KEY_CALLS, "[]"));
    }
}
