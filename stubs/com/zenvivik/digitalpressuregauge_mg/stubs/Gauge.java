/*
 * Stand-in for the Bluetooth digital pressure gauge (a device), for Robolectric runs. It plays the
 * gauge on the host's shared Bluetooth socket (see ShadowGaugeDevice): on its own thread, which
 * lives as long as the link, it collects the bytes the app writes into the protocol's frames and
 * answers them. Its pressure and battery are set by whoever runs it; stop() ends the thread, which
 * is how a lost link looks to the app.
 */
package com.zenvivik.digitalpressuregauge_mg.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Gauge implements Runnable {
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean running;
    private Thread thread;

    public volatile float pressure;
    public volatile int battery = 100;
    private volatile float zero;
    public volatile String tableNum = "00000000";
    public volatile int time;
    public volatile float k = Float.NaN;
    public volatile float b = Float.NaN;
    public volatile float[] table;

    /** Takes the socket that every device of the host hands out. */
    public Gauge(String address) throws IOException {
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        fromApp = shadow.getOutputStreamSink();
        toApp = shadow.getInputStreamFeeder();
    }

    public void start() {
        running = true;
        thread = new Thread(this, "gauge");
        thread.start();
    }

    /** Ends the gauge's thread: the link is lost. */
    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    /** The commands received so far, in order: EL, CP, RS, DA, KB, SN, TIME, NUM. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public int count(String command) {
        return Collections.frequency(commands(), command);
    }

    @Override
    public void run() {
        try {
            while (running) {
                // Polling available() keeps this thread from blocking on a write end that is gone.
                if (fromApp.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                frame.write(fromApp.read());
                handleFrame(frame.toByteArray());
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    private void handleFrame(byte[] f) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
        switch (f[0]) {
            case 'E':
            case 'C':
            case 'R':
            case 'D':
                if (f.length == 2) {
                    command(new String(f, StandardCharsets.US_ASCII));
                }
                return;
            case 0x01: // 01 02 0D K B 01 0D
                if (f.length == 13) {
                    k = in.getFloat(3);
                    b = in.getFloat(7);
                    done("KB");
                    answer("KBOK");
                }
                return;
            case 0x07: // 07 08 LL floats 07 31
                if (f.length >= 3 && f.length == (f[2] & 0xff)) {
                    float[] points = new float[(f.length - 5) / 4];
                    for (int i = 0; i < points.length; i++) {
                        points[i] = in.getFloat(3 + 4 * i);
                    }
                    table = points;
                    done("SN");
                    answer("SNOK");
                }
                return;
            case 0x03: // 03 04 09 time (high byte first) 03 09
                if (f.length == 9) {
                    time = in.order(ByteOrder.BIG_ENDIAN).getInt(3);
                    done("TIME");
                }
                return;
            case 0x05: // 05 06 0C table number (8 chars)
                if (f.length == 11) {
                    tableNum = new String(f, 3, 8, StandardCharsets.US_ASCII);
                    done("NUM");
                }
                return;
            default:
                frame.reset();
        }
    }

    private void command(String command) throws IOException {
        done(command);
        switch (command) {
            case "EL":
                answer("BBOK" + tableNum);
                break;
            case "CP":
                ByteBuffer reading = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
                reading.putFloat(pressure - zero).put((byte) battery);
                answer(reading.array());
                break;
            case "RS":
                zero = pressure;
                answer("RSOK");
                break;
            case "DA":
                table = null;
                answer("DAOK");
                break;
        }
    }

    private void done(String command) {
        commands.add(command);
        frame.reset();
    }

    private void answer(String text) throws IOException {
        answer(text.getBytes(StandardCharsets.US_ASCII));
    }

    private void answer(byte[] bytes) throws IOException {
        toApp.write(bytes);
        // flush wakes the app's reader at once, as the real link delivers the bytes as they come.
        toApp.flush();
    }
}
