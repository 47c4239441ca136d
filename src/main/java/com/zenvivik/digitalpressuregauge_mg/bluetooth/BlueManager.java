/*
 * Wraps a BluetoothSppClient set to hex receive mode and reports connection results and device
 * replies to a Handler as message codes. connect() runs the blocking socket connect on a shared
 * executor and posts successWhat or failedWhat, so setHandler must come first. startReceiving()
 * launches one ReceiveTask that polls the client for buffered data and publishes each chunk to the
 * UI thread. There, handleReceived() maps known replies to message codes. stopReceiving() sets the
 * flag the loop checks, and sendHex() feeds a hex string to the client one byte per call.
 */
package com.zenvivik.digitalpressuregauge_mg.bluetooth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.zenvivik.digitalpressuregauge_mg.util.AppLogger;
import com.zenvivik.digitalpressuregauge_mg.util.ByteUtils;
import com.zenvivik.digitalpressuregauge_mg.util.ExecutorUtil;
import com.zenvivik.digitalpressuregauge_mg.util.HexUtils;
import com.zenvivik.digitalpressuregauge_mg.util.MyApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlueManager {

    private Context context = MyApplication.getAppContext();
    private Handler handler;
    /**
     * Set only by the connect() worker; disconnect() does not reset it, so isConnected() reports
     * the outcome of the last connect attempt.
     */
    private boolean connected = false;
    private BluetoothSppClient sppClient = null;
    /**
     * Created once in the constructor, and an AsyncTask can execute only once, so startReceiving()
     * works a single time per instance.
     */
    private ReceiveTask receiveTask;      // 接受asyncTask
    private boolean stopped;                //循环的标记
    private static ExecutorService executor = Executors.newCachedThreadPool();

    //初始化的时候，参数为MAC地址，
    public BlueManager(String device) {
        this.sppClient = new BluetoothSppClient(device);
        // Format 1 makes receive() return hex text, which handleReceived() expects.
        this.sppClient.setReceiveFormat((byte) 1);
        //初始化 接受线程
        this.receiveTask = new ReceiveTask();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void disconnect() {
        this.sppClient.close();
    }

    public synchronized void setSendFormat(byte b) {
        this.sppClient.setSendFormat(b);
    }

    // 连接
    public void connect(final int successWhat, final int failedWhat) {

        //封装为一个线程任务，执行
        ExecutorUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = sppClient.connect();//连接耗时较长
                AppLogger.debug("MyBlueManager", "result = " + result);
                if (result) {//发送成功的handler
                    connected = true;
                    // handler is used here on the worker thread, so setHandler() must be called
                    // before connect().
                    handler.sendEmptyMessage(successWhat);
                } else {
                    connected = false;
                    handler.sendEmptyMessage(failedWhat);
                }
            }
        });
    }

    public synchronized void send(String s) {
        //这里我们的返回结果不用处理，接受数据线程直接就处理
        sppClient.send(s);
        AppLogger.debug("MyBlueManager", "发送的内容是：" + s);
    }

    public void startReceiving() {

        receiveTask.executeOnExecutor(executor, new String[0]);
    }

    // 循环读取接收到的数据，并交给 handleReceived() 处理
    private class ReceiveTask extends AsyncTask {
        // 具体执行方法，在单独的线程中执行
        @Override
        protected Object doInBackground(Object[] objects) {
            return receiveLoop((String[]) objects);
        }

        // 在 doInBackground 后执行，在UI线程中执行
        @Override
        public void onPostExecute(Object o) {
            onReceiveFinished((Integer) o);
        }


        @Override
        // 在 doInBackground() 之前执行，在UI线程中执行
        public void onPreExecute() {
            // stopped is cleared when receiving starts, so a stopReceiving() call made earlier has
            // no lasting effect.
            stopped = false;
        }

        /**
         * 将断开连接信息发送handler  或者  打印"停止了" log
         *
         * @param iReason 跳出循环的标记值【断开连接：1】【停止了：2】
         */
        public void onReceiveFinished(Integer iReason) {
            // Only reason 1 is reported to the handler, as code 5; reason 2 is just logged.
            if (1 == iReason) {
                AppLogger.error("MyBlueManager", ".....................连接丢失了.................");
                handler.sendEmptyMessage(5);
            } else {
                AppLogger.error("MyBlueManager", "..................停止了........................");
            }
        }

        /**
         * 1.从缓存中读取出信息
         * 2.有数据时等待50ms后读取，然后向主线程发送数据
         * 3.当断开连接的时候，停止该线程
         * @param params 外部参数
         * @return 跳出循环的标记值【断开连接：1】【停止：2】
         */
        protected Integer receiveLoop(String... params) {
            // 首次调用会启动底层的读取任务
            String tmpInfo = sppClient.receive();
            // tmpInfo from the starting call is never used. With no buffered data the loop spins
            // without pausing until data arrives, the link drops or stopped is set.
            while (!stopped) {
                if (!sppClient.isConnected()) {
                    // 连接已断开
                    return 1;
                } else {
                    int length = sppClient.available();
                    if (length > 0) {
                        // Waits 50 ms after data first appears so later parts of a reply arriving
                        // in that window are drained together.
                        SystemClock.sleep(50);
                        tmpInfo = sppClient.receive();
                        // receive() can yield null, and handleReceived() skips null entries.
                        publishProgress(new String[]{tmpInfo});
                    }
                }
            }
            return 2;
        }

        // 解析收到的数据并通知handler
        public void handleReceived(String... progress) {
            if (progress[0] != null) {
                AppLogger.debug("MyBlueManager", "收到的数据是;" + progress[0].getBytes().length + "...progress[0] = " + progress[0]);
                String message = progress[0];
                // temp drops the trailing space added in hex receive mode, along with any other
                // spaces, for the length check below.
                String temp=message.replaceAll(" ","");
                //把16进制转换成字符串
                String str = HexUtils.hexStringToString(message);
                // Exact decoded replies map to fixed codes: KBOK to 6, RSOK to 8, DAOK to 21, SNOK
                // to 23.
                if ("KBOK".equals(str)) {
                    AppLogger.debug("MyBlueManager", "str = " + str);
                    handler.sendEmptyMessage(6);
                } else if ("RSOK".equals(str)) {
                    handler.sendEmptyMessage(8);
                } else if ("DAOK".equals(str)) {
                    handler.sendEmptyMessage(21);
                } else if ("SNOK".equals(str)) {
                    handler.sendEmptyMessage(23);
                }else if(str.startsWith("BBOK")){
                    Message msg = handler.obtainMessage(10);
                    //只要后面的数据
                    String subStr = str.substring(4);
                    msg.obj = subStr;
                    AppLogger.debug("MyBlueManager", "normalString = " + str);
                    handler.sendMessage(msg);
                }else {
                    try {
                        // Only a reply of exactly 10 hex digits, five bytes, is taken as a
                        // reading; anything else is dropped without a message.
                        if (temp.length() != 10) {
                            return;
                        }
                        byte[] bytes = ByteUtils.hexStringToBytes(temp);//转成数组
                        // res is only logged; message 3 carries the raw 10-digit hex text, not the
                        // converted float.
                        String res = "" + ByteUtils.bytesToFloat(bytes, 0);
                        AppLogger.debug("MyBlueManager", "res = " + res);
                        Message msg = handler.obtainMessage(3);
                        msg.obj = temp;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        AppLogger.debug("MyBlueManager", e.toString());
                    }

                }

            }
        }

        @Override
        public void onProgressUpdate(final Object[] progress) {
            handleReceived((String[]) progress);
        }
    }

    /**
     * Sends the string two characters at a time, each as its own send() call, pausing 50 ms
     * between them; an odd trailing character is ignored, so "A1B" sends only "A1". The lock on
     * this object is held throughout, so other send() calls wait until it finishes.
     */
    public synchronized void sendHex(String s) {
        AppLogger.debug("MyBlueManager", "sendByByte....s = " + s);
        int position = 0;
        String ss="";
        int length = s.length() / 2;
        for (int i = 0; i < length; i++) {
            ss = "" + s.charAt(position) + s.charAt(position + 1);
            send(ss);
            position+=2;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    public void stopReceiving() {
        // The flag is checked at the top of each loop pass; after cancel(true) AsyncTask calls
        // onCancelled instead of onPostExecute, so onReceiveFinished does not run.
        stopped = true;
        receiveTask.cancel(true);
    }
    public boolean isConnected() {
        return connected;
    }
}
