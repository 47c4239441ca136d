/*
 * Screen for editing a table of pressure values at points 0, 10, 20 and so on, and sending that
 * table to a device over Bluetooth. On create it reads the row count and table number from the
 * intent. It takes the shared connection from ConnectionHolder and points the connection's handler
 * at this screen. It then starts an async read of a saved table, and the result (27 or 28) builds
 * the rows and fills them. Confirm collects the inputs into points, sends them as one hex frame on
 * an executor thread and saves them to the SD card. Every result comes back as a message on
 * MessageHandler.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.bluetooth.BlueManager;
import com.zenvivik.digitalpressuregauge_mg.cache.ConnectionHolder;
import com.zenvivik.digitalpressuregauge_mg.model.PressureReading;
import com.zenvivik.digitalpressuregauge_mg.util.ByteUtils;
import com.zenvivik.digitalpressuregauge_mg.util.ExecutorUtil;
import com.zenvivik.digitalpressuregauge_mg.util.FileUtils;
import com.zenvivik.digitalpressuregauge_mg.util.StringUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class MeasureActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Splits a hex string into byte pairs separated by spaces, for logging. For example, "0708AB"
     * becomes "07 08 AB ". An odd trailing character is dropped.
     */
    private String formatHex(String hexStr) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (int i = 0; i < hexStr.length() / 2; i++) {
            sb.append("" + hexStr.charAt(index) + hexStr.charAt(index + 1));
            sb.append(" ");
            index += 2;
        }
        return sb.toString();
    }


    private TableLayout tableLayout;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * One pressure field per row; index i holds the value for point i*10.
     */
    private List<EditText> inputs;
    private int rowCount;
    private String tableCode;
    /**
     * Readings gathered by the last confirm, in point order; this is the list that is sent and
     * saved.
     */
    private List<PressureReading> points;
    private BlueManager bluetoothConnection;
    /**
     * True while no table send is pending. sendTable sets it false and message 23 or 24 sets it
     * back, so until then back and cancel refuse to close the screen.
     */
    private boolean sending = true;
    /**
     * The handler reaches the activity only through a SoftReference, and it ignores messages once
     * that reference has been cleared.
     */
    private MessageHandler handler = new MessageHandler(new SoftReference<>(this));

    /**
     * Shows a loaded table, with 200 displayed as an empty field. With null, only the first field
     * is set, to 0.0. Readings are read by input index, so a loaded list needs at least as many
     * entries as there are rows.
     */
    private void fillTable(List<PressureReading> readings) {
        if (readings != null) {
            //有数据，200 表示该点未填写
            for (int i = 0; i < inputs.size(); i++) {
                if (readings.get(i).getPressure() == 200.0f) {
                    inputs.get(i).setText("");
                } else
                    inputs.get(i).setText(readings.get(i).getPressure() + "");
            }
        } else {
            //没有读取到数据
            inputs.get(0).setText("0.0");
        }
    }


    private void initData() {
        // Each row covers 10 units, plus one extra row for point 0. For example, "60" gives 7 rows
        // and "100" gives 11. A missing or non-numeric extra throws here.
        rowCount = Integer.parseInt(getIntent().getStringExtra("keyline")) / 10 + 1;
        tableCode = getIntent().getStringExtra("KEY_TABLE_NUM");
        // Prefixes the hex of the table number with a fixed header.
        tableCode = "05060C" + ByteUtils.stringToHex(tableCode);
        points = new ArrayList<>();
        inputs = new ArrayList<>();
        // Rows are built only when this read reports back (27 or 28), so inputs stays empty until
        // then.
        loadTableFromSd();
        bluetoothConnection = ConnectionHolder.connection;
        // Sends the shared connection's messages, such as send results, to this screen's handler.
        bluetoothConnection.setHandler(handler);

    }

    private void loadTableFromSd() {
        //27 读取成功，28 读取失败
        FileUtils.readTableAsync(isSmallTable() ? "计量表60.tmp" : "计量表100.tmp", handler, 27, 28);
    }

    private void buildRows() {
        for (int i = 0; i < rowCount; i++) {
            TableRow row = new TableRow(this);
            EditText indexEdit = new EditText(this);
            EditText pressureEdit = new EditText(this);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            // Zero width with weight 1 splits each row evenly between the point column and the
            // pressure column.
            params.width = 0;
            params.weight = 1;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            indexEdit.setLayoutParams(params);
            pressureEdit.setLayoutParams(params);
            // The point column is read-only and shows i*10.
            indexEdit.setEnabled(false);
            indexEdit.setFocusable(false);
            indexEdit.setBackgroundResource(R.drawable.edit_text_bg);
            indexEdit.setText(String.valueOf(i * 10));
            indexEdit.setTextColor(getResources().getColor(R.color.primary_text));
            indexEdit.setGravity(Gravity.CENTER);
            pressureEdit.setBackgroundResource(R.drawable.edit_text_bg);
            pressureEdit.setTextColor(getResources().getColor(R.color.primary_text));
            pressureEdit.setGravity(Gravity.CENTER);
            pressureEdit.setTag(i);
            // Accepts decimal numbers but no sign.
            pressureEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            inputs.add(pressureEdit);
            row.addView(indexEdit);
            row.addView(pressureEdit);
            tableLayout.addView(row);
        }
    }

    private void useHexSendFormat() {
        // Puts the shared connection into send format 1. This is called before each hex send and
        // again in onDestroy.
        bluetoothConnection.setSendFormat((byte) 1);
    }


    /**
     * Clears the sending flag, then builds the frame on the executor thread from a copy of points,
     * so a later confirm cannot change it midway.
     */
    private void sendTable() {
        setSending(false);
        final List<PressureReading> sent = new ArrayList<>(points);

        ExecutorUtil.executor.execute(new Runnable() {
            @Override
            public void run() {

                StringBuilder values = new StringBuilder();
                // The length byte is 4 per reading plus 5. For example, 7 readings give 33 (0x21)
                // and 11 give 49 (0x31). The cast keeps only the low 8 bits.
                byte length = (byte) (sent.size() * 4 + 5);
                // The frame opens with a fixed two-byte header followed by the length byte.
                values.append("0708" + ByteUtils.bytesToHexString(new byte[]{length}));
                //开始填充
                for (int i = 0; i < sent.size(); i++) {

                    // Each pressure goes in as the 4 bytes from floatToBytes, in point order.
                    values.append(ByteUtils.bytesToHexString(ByteUtils.floatToBytes(sent.get(i).getPressure())));
                }
                // A fixed trailer closes the frame.
                values.append("0731");
                useHexSendFormat();
                bluetoothConnection.sendHex(values.toString());
                log("当前线程是：" + Thread.currentThread());
                log("新表的内容是：" + formatHex(values.toString()));
            }
        });


    }

    private boolean isSmallTable() {
        // 7 rows means a keyline from 60 to 69.
        return rowCount == 7;
    }


    /**
     * Finishes only when isSending() is true, which here means no send is pending; otherwise it
     * shows a wait message.
     */
    private void exitIfSent() {
        if (!isSending()) {
            showToast("请等待数据发送完毕");
        } else finish();
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean isSending() {
        return sending;
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same pending-send check as the cancel button.
        exitIfSent();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_confirm:

                // The list is rebuilt from scratch on each confirm.
                points.clear();

                // Point 0 is always sent with pressure 0, whatever its field shows.
                PressureReading e = new PressureReading(0, 0f);
                e.setIndex(0);
                points.add(e);
                // Empty inputs, and text that is not a number such as a lone ".", become 200.
                for (int i = 1; i < inputs.size(); i++) {
                    EditText input = inputs.get(i);
                    //未填写的点记为 200
                    float value;
                    try {
                        value = StringUtils.isNullOrEmpty(input.getText().toString()) ? 200.0f : Float.parseFloat(input.getText().toString());
                    } catch (NumberFormatException ex) {
                        value = 200.0f;
                    }
                    // The point for row i is i*10; for example, row 3 is point 30.
                    PressureReading entry = new PressureReading(i * 10, value);
                    entry.setIndex(i);
                    points.add(entry);
                }
                // The send works on its own copy, while the save below uses points directly.
                sendTable();
                if (FileUtils.isSdCardMounted()) {
                    //25 保存成功，26 保存失败
                    FileUtils.saveTable((ArrayList<PressureReading>) points, handler, 25, 26, isSmallTable() ? "计量表60.tmp" : "计量表100.tmp");
                } else {
                    showToast("您的手机没有sd卡");

                }

                break;
            case R.id.btn_cancel:
                exitIfSent();
                break;
            default:
                break;
        }

    }

    static class MessageHandler extends Handler {
        private SoftReference<MeasureActivity> activityRef;

        public MessageHandler(SoftReference<MeasureActivity> activity) {
            activityRef = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MeasureActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 26:
                        activity.showToast("文件保存失败");

                        break;
                    case 25:
                        activity.showToast("文件保存成功");
                        break;
                    case 27:
                        activity.showToast("从sd卡读取表成功");
                        // msg.obj carries the list that readTableAsync loaded.
                        List<PressureReading> entries = (List<PressureReading>) msg.obj;
                        // Rows are built here rather than in onCreate, so a failed read (28) also
                        // gets its rows, with 0.0 in the first.
                        activity.buildRows();
                        activity.fillTable(entries);
                        break;

                    case 28:
                        activity.showToast("从sd卡读取表失败");
                        activity.buildRows();
                        activity.fillTable(null);
                        break;
                    case 24:
                        // A failed send is no longer pending, so back and cancel close the screen.
                        activity.showToast("TAG_SEND_NEW_TABLE_FAILURE");
                        activity.setSending(true);
                        break;
                    case 23:
                        activity.showToast("发送新表成功");
                        activity.setSending(true);
                        break;
                    case 21:
                        activity.showToast("删除旧表成功");
                        activity.log("删除旧表成功");
                        // Sends the current points again, just as confirm does, and clears the
                        // sending flag.
                        activity.sendTable();
                        break;
                    case 22:
                        activity.showToast("删除旧表失败");
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be added before findViewById can reach its views.
        setContentLayout(R.layout.activity_measure);
        setTitleRes(R.string.measure_function);
        tableLayout = findViewById(R.id.tab_layout);
        confirmButton = findViewById(R.id.btn_confirm);
        cancelButton = findViewById(R.id.btn_cancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Runs after the views are found, because the read result builds rows into tableLayout.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves the shared connection in send format 1 after this screen closes.
        if (bluetoothConnection != null) useHexSendFormat();
    }
}
