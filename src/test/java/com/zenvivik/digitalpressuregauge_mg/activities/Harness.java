package com.zenvivik.digitalpressuregauge_mg.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.cache.ConnectionHolder;
import com.zenvivik.digitalpressuregauge_mg.constants.UserMode;
import com.zenvivik.digitalpressuregauge_mg.stubs.Gauge;
import com.zenvivik.digitalpressuregauge_mg.util.UserModeManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Runs the app from the device list on, with the gauge stand-in on the other end of the link. */
class Harness {
    static final String ADDRESS = "00:11:22:33:44:55";
    Gauge gauge;
    ActivityController<MainActivity> controller;
    MainActivity main;
    BlueListActivity list;

    /** Lets the main looper and the app's threads work until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks a button of the latest platform alert dialog and runs what the click posts. */
    static void answerLatestAlert(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitForToast(String toast) {
        idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A paired device, the device list, a tap on it: the main screen as it opens. */
    Intent tapPairedGauge(UserMode mode) throws Exception {
        UserModeManager.setUserMode(mode);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Gauge");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        list = Robolectric.setupActivity(BlueListActivity.class);
        shadowOf((ListView) list.findViewById(R.id.list_device)).performItemClick(0);
        return shadowOf(list).getNextStartedActivity();
    }

    /** Opens the main screen and waits for the gauge's serial number. */
    MainActivity openMain(UserMode mode) throws Exception {
        gauge = new Gauge(ADDRESS);
        gauge.start();
        controller = Robolectric.buildActivity(MainActivity.class, tapPairedGauge(mode)).setup();
        main = controller.get();
        idleUntil(() -> text(main, R.id.text_table_num).startsWith("SN"));
        return main;
    }

    /** Ends the link; MainActivity is never destroyed, since its onDestroy exits the process. */
    void close() throws InterruptedException {
        ConnectionHolder.connection.stopReceiving();
        ConnectionHolder.connection.disconnect();
        if (gauge != null) {
            gauge.stop();
        }
    }
}
