/*
 * Fills a list with the adapter's bonded devices, one two-line row of name and address per device.
 * Tapping a row starts MainActivity with that device as a parcelable extra under "blueDevice". The
 * device list and the row strings are filled in the same loop, so a row's position is also its
 * device's index.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.adapter.TextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's paired Bluetooth devices; tapping one opens MainActivity with that device.
 */
public class BlueListActivity extends BaseActivity {
    /**
     * Runs parallel to the adapter's strings: entry i is the device shown in row i. It is filled
     * only in onCreate.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.blue_list);
        setContentLayout(R.layout.activity_blue_list);
        ListView deviceListView = findViewById(R.id.list_device);
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(device);
            names.add(device.getName() + "\n" + device.getAddress());
        }
        deviceListView.setAdapter(new TextAdapter(this, names));
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BlueListActivity.this, MainActivity.class);
                // BluetoothDevice is Parcelable, so the whole device travels in the intent under
                // this key.
                intent.putExtra("blueDevice", devices.get(position));
                startActivity(intent);
            }
        });
    }
}
