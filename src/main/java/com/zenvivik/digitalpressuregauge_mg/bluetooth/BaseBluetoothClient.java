/*
 * Keeps one RFCOMM socket to a device address and turns its input stream into a shared byte buffer
 * that subclasses drain. connect() opens the socket and both streams. While connected, the first
 * readAll() call only starts a background ReadTask. That task copies each chunk from the stream
 * into the 50K buffer, and later readAll() calls hand back whatever has gathered and empty the
 * buffer. The buffer and its length are guarded by a one-permit Semaphore, which both threads
 * acquire by polling. write() and the read loop both fall back to close() on I/O errors, and
 * close() clears the connected flag that the loop checks.
 */
package com.zenvivik.digitalpressuregauge_mg.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.zenvivik.digitalpressuregauge_mg.util.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 基础蓝牙客户端
 */
public abstract class BaseBluetoothClient {

    /**
     * Shared by every instance; on API level 11 and above each long-running ReadTask gets a thread
     * from this cached pool instead of the AsyncTask default executor.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    // 预定义缓存大小
    private static final int BUFFER_SIZE = 50 * 1024;      //50K

    // 系统SDK版本
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Only the first bufferLength entries are valid; the reader thread appends here and readAll()
     * empties it, both while holding lock.
     */
    private final byte[] buffer = new byte[BUFFER_SIZE];
    private int bufferLength = 0;
    // 是否已经连接
    private boolean connected = false;
    private String address;
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private long totalBytesRead = 0;
    private long totalBytesWritten = 0;
    private long connectTime = 0;
    private long disconnectTime = 0;
    /**
     * True from ReadTask.onPreExecute until onReadDone; readAll() uses it to choose between
     * starting a task and draining the buffer.
     */
    private boolean reading = false;
    /**
     * A single permit makes it act as a mutex between the read thread and available() or
     * readAll().
     */
    private final Semaphore lock = new Semaphore(1);

    private boolean shuttingDown = false;

    public BaseBluetoothClient(String btAddr) {
        this.address = btAddr;
    }

    /**
     * Polls tryAcquire every 2 ms until a permit is won, with no timeout, so each acquire must be
     * matched by a release or later callers wait forever.
     */
    private void acquire(Semaphore sem) {
        boolean acquired = false;
        do {
            if (sem.tryAcquire()) {
                acquired = true;
            } else {
                SystemClock.sleep(2);
            }
        } while (!acquired);
    }

    private void release(Semaphore sem) {
        sem.release();
    }

    // 写
    protected int write(byte[] buffer) {
        // Returns -2 when not connected, -3 when the stream write throws, otherwise the number of
        // bytes written.
        int result = -2;

        if (connected) {
            try {
                // 写入
                outputStream.write(buffer);
                totalBytesWritten += buffer.length;
                result = buffer.length;
            } catch (final IOException e) {
                // A write failure tears down the whole connection, so the caller must connect
                // again before further writes succeed.
                result = -3;
                // 关闭
                close();
            }
        }

        return result;
    }

    // 关闭连接
    public void close() {
        // Does nothing unless connected, so a repeated call returns at once.
        if (connected) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
                connected = false;
            } catch (final IOException e) {
                // If any close throws, the references are dropped and the client is still marked
                // disconnected.
                inputStream = null;
                outputStream = null;
                socket = null;
                connected = false;
            } finally {
                disconnectTime = System.currentTimeMillis();
            }
        }

    }

    // 连接
    public final boolean connect() {
        // Returns true only after the socket connects and both streams are obtained; with
        // Bluetooth off it returns false and leaves any current connection alone.
        boolean result = false;
        // 如果蓝牙是开启的才连接
        if (adapter.isEnabled()) {
            // 如果已经连接了就先关闭
            if (connected) {
                // An existing link is closed first so the instance holds only one socket at a
                // time.
                close();
            }
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // 固定的UUID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            try {
                // Insecure RFCOMM sockets exist from API level 10, so older systems get the
                // authenticated variant.
                if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                } else {
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                }

                // Blocks until the remote device accepts or an IOException is thrown, which is why
                // callers such as BlueManager run connect() off the UI thread.
                socket.connect();
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                connected = true;

                connectTime = System.currentTimeMillis();
                result = true;
            } catch (IOException e) {
                close();
            } finally {
                // Runs on both success and failure, clearing any disconnect time set by a close()
                // above.
                disconnectTime = 0;
            }
        }
        return result;
    }

    // 是否已经连接
    public boolean isConnected() {
        return connected;
    }

    // 获得长度
    public int available() {
        // Reads the count under the lock so it reflects a finished chunk copy, not one half
        // applied.
        int result;
        acquire(lock);
        result = bufferLength;
        release(lock);
        return result;
    }

    // 未在读取时启动读取任务，否则取出缓存中的所有数据
    protected final synchronized byte[] readAll() {
        byte[] result = null;
        if (connected) {
            // When this call starts the reader it returns null; data is only returned from later
            // calls.
            if (!reading) {
                // 启动异步线程读
                if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                    new ReadTask().executeOnExecutor(executor, new String[0]);
                } else {
                    new ReadTask().execute(new String[]{""});
                }
            } else {
                // 读数据
                acquire(lock);
                // Copies the valid prefix and resets the length in one locked step, so each
                // received byte is returned once; for example, chunks of 5 and 3 bytes read before
                // this call come back as one 8-byte array.
                if (bufferLength > 0) {
                    // 取出来
                    result = new byte[bufferLength];
                    for (int i = 0; i < bufferLength; i++) {
                        result[i] = buffer[i];
                    }
                    bufferLength = 0;
                    AppLogger.debug("BTSerialComm", "btBufs.length = " + result.length +
                            "....缓冲区读出的结果：" + new String(result));
                }
                release(lock);
            }
        }
        return result;
    }

    // 内部的一个AsyncTask来异步读
    private class ReadTask extends AsyncTask {

        // 读取循环
        protected Integer readLoop(String... strData) {
            // 返回码：读取出错为1，连接已关闭为2
            int discRes;
            // 预定义缓存大小
            final int PRE_DEFINED_BUFFER_SIZE = 5 * 1024;
            // 他的缓存
            final byte[] btReadBuf = new byte[PRE_DEFINED_BUFFER_SIZE];

            while (true) {
                if (!connected) {
                    discRes = 2;
                    break;
                }
                // The loop returns 2 when it finds connected false before a read; discRes is set
                // to 1 before each read so an IOException break reports 1.
                discRes = 1;
                try {
                    // 从输入流读取
                    int iReadCnt = inputStream.read(btReadBuf);
                    AppLogger.error("BTSerialComm", "iReadCnt = " + iReadCnt + "...读取的内容："
                            + new String(btReadBuf, 0, iReadCnt));

                    // 放入到我们的缓存
                    acquire(lock);
                    totalBytesRead += iReadCnt;
                    //如果读取的内容大于设置的缓存的大小，则清空缓存
                    if (bufferLength + iReadCnt > BUFFER_SIZE) {
                        // When the new chunk would not fit, earlier unread bytes are discarded and
                        // the chunk starts at index 0; for example, with 51000 bytes held and a
                        // 400-byte chunk, 51400 > 51200, so only those 400 bytes remain.
                        bufferLength = 0;
                    }

                    for (int i = 0; i < iReadCnt; i++) {
                        buffer[bufferLength + i] = btReadBuf[i];
                    }

                    bufferLength += iReadCnt;
                    release(lock);
                } catch (IOException e) {
                    // 不能读
                    break;
                }
            }
            return discRes;
        }

        // 完成时
        public void onReadDone(Integer iReason) {
            // Reason 1 (read error) closes the whole connection, while reason 2 (already
            // disconnected) only closes the input stream.
            reading = false;
            if (1 == iReason) {
                close();
            } else {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                    inputStream = null;
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return readLoop((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onReadDone((Integer) result);
        }

        @Override
        public void onPreExecute() {
            // onPreExecute runs on the thread that calls execute, before readAll() returns, so the
            // next readAll() already sees reading true; the buffer starts empty for each read
            // session.
            reading = true;
            bufferLength = 0;
        }
    }
}
