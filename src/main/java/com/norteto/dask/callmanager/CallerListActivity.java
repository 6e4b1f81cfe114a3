/*
 * Shows the stored calls in a ListView and refills the whole list from CallListManager when the
 * screen resumes or a button changes the list. onCreate first sends SipListenerService its start
 * or stop action, chosen by the saved SIP switch. It then starts CallServerService, but only on a
 * SERVER device, so a settings change takes effect the next time this screen is created.
 */
package com.norteto.dask.callmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Η αρχική οθόνη: η λίστα των κλήσεων. It also sets the app going: the SIP listener by the SIP
 * setting, and the call server on a SERVER device.
 */
public class CallerListActivity extends AppCompatActivity {

    private CallListManager callListManager;
    private ArrayAdapter<CallEntry> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caller_list);

        AppPreferences prefs = new AppPreferences(this);
        // One intent is sent on every create, and its action alone carries the setting.
        startService(new Intent(this, SipListenerService.class).setAction(prefs.isSipEnabled()
                ? SipListenerService.ACTION_START
                : SipListenerService.ACTION_STOP));
        if (prefs.getDeviceRole() == DeviceRole.SERVER) {
            startService(new Intent(this, CallServerService.class));
        }

        callListManager = new CallListManager(this);
        adapter = new ArrayAdapter<CallEntry>(this, R.layout.item_call_entry) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, and all three texts are set each time so no old values
                // remain.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_call_entry, parent, false);
                CallEntry entry = getItem(position);
                ((TextView) row.findViewById(R.id.txtNumber)).setText(entry.getNumber());
                ((TextView) row.findViewById(R.id.txtTimestamp)).setText(entry.getTimestamp());
                ((TextView) row.findViewById(R.id.txtCustomerInfo)).setText(entry.getCustomerInfo());
                return row;
            }
        };
        ((ListView) findViewById(R.id.listViewCalls)).setAdapter(adapter);

        findViewById(R.id.btnAddTestCall).setOnClickListener(v -> {
            // A fixed number, with the current time in the same yyyy-MM-dd HH:mm:ss form as the
            // other stored calls.
            callListManager.addCall(new CallEntry("2100000000",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            refresh();
        });
        findViewById(R.id.btnDeleteAll).setOnClickListener(v -> {
            callListManager.deleteAll();
            refresh();
        });
    }

    /** Calls stored while the screen was away show when it comes back. */
    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // Clear then addAll rebuilds the list from storage, so it keeps CallListManager's
        // newest-first order.
        adapter.clear();
        adapter.addAll(callListManager.getAllCalls());
    }
}
