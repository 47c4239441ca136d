/*
 * Lets the user edit the calibration coefficients k and b, a time value, an 8-character table
 * number and a test point number, each preloaded from SharedPreferences. Save first validates the
 * time, table and test-point fields and queues two hex commands to the shared Bluetooth
 * connection. It then checks k and b, stores every value, returns RESULT_OK and finishes. Measure
 * runs the same field validation, stores the time and table number, and opens MeasureActivity with
 * keyline and the table number as extras. initViews must run before initData, because initData
 * writes into the views it looks up.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.adapter.TextAdapter;
import com.zenvivik.digitalpressuregauge_mg.bluetooth.BlueManager;
import com.zenvivik.digitalpressuregauge_mg.cache.ConnectionHolder;
import com.zenvivik.digitalpressuregauge_mg.util.ByteUtils;
import com.zenvivik.digitalpressuregauge_mg.util.ExecutorUtil;
import com.zenvivik.digitalpressuregauge_mg.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CoeSettingActivity extends BaseActivity implements
        View.OnClickListener {
    private EditText knEdit;
    private EditText constantEdit;
    private EditText testPointNumEdit;
    private Button saveButton;
    private Button measureButton;
    /**
     * Taken from ConnectionHolder.connection in initData and used from the executor thread by
     * sendCommands.
     */
    private BlueManager bluetoothClient;
    /**
     * Passed to MeasureActivity as the "keyline" extra; every spinner selection handled below sets
     * "100".
     */
    private String keyline = "100";
    private Spinner distanceSpinner;
    private EditText timeEdit;
    private EditText tableNumEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_coe_setting);
        setTitleRes(R.string.coefficient_set);
        initViews();
        initData();

    }

    /**
     * Stores both values as strings through concatenation, so 0.5 becomes "0.5"; initData reads
     * them back as strings straight into the edit fields, and commit writes synchronously.
     */
    private void saveCoefficients(double kN, double constant) {
        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREFERENCE_K_B", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("k", kN + "");
        editor.putString("b", constant + "");
        editor.commit();
    }

    private void initData() {
        bluetoothClient = ConnectionHolder.connection;
        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREFERENCE_K_B", MODE_PRIVATE);
        // Without saved values the fields show 1.0 and 0.0.
        String kN = sharedPreferences.getString("k", "1.0");
        String constant = sharedPreferences.getString("b", "0.0");
        knEdit.setText(kN);
        constantEdit.setText(constant);

        SharedPreferences sharedPreferences2 = getSharedPreferences("SHARE_PREFERENCE_TIME_TABLE_NUM", MODE_PRIVATE);
        String tableNum = sharedPreferences2.getString("KEY_TABLE_NUM", "00000000");
        // Time is kept as an int and defaults to 30000, the largest value validateInput accepts.
        int time = sharedPreferences2.getInt("KEY_TIME", 30000);
        timeEdit.setText(time + "");
        tableNumEdit.setText(tableNum);


        testPointNumEdit.setText(getTestPointNum());

        // The spinner has a single entry, so only position 0 can be selected.
        List<String> list = new ArrayList<>();
        list.add("100");
        TextAdapter adapter = new TextAdapter(this, list);
        distanceSpinner.setAdapter(adapter);
        distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                switch (pos) {
                    case 0:
                    case 1:
                        keyline = "100";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void initViews() {
        knEdit = findViewById(R.id.edit_kn);
        constantEdit = findViewById(R.id.edit_constant);
        testPointNumEdit = findViewById(R.id.edit_test_point_num);
        measureButton = findViewById(R.id.btn_measure);
        saveButton = findViewById(R.id.btn_save);
        distanceSpinner = findViewById(R.id.spin_distance);
        timeEdit = findViewById(R.id.edit_time);
        tableNumEdit = findViewById(R.id.edit_table_num);

        saveButton.setOnClickListener(this);
        measureButton.setOnClickListener(this);
    }

    private void sendCommands() {
        // Both sends run in one task on ExecutorUtil.executor, so they leave the UI thread and go
        // out in this order: time first, then table number.
        ExecutorUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                int time = Integer
                        .parseInt(timeEdit.getText().toString());
                // The time is turned into bytes by ByteUtils.intToBytes, hex-encoded, and placed
                // between a fixed prefix and suffix.
                String timeStr = "030409"
                        + ByteUtils.bytesToHexString(ByteUtils.intToBytes(time))
                        + "0309";
                // The send format is set to 1 before each sendHex call.
                useHexSendFormat();
                bluetoothClient.sendHex(timeStr);
                CoeSettingActivity.this.log("timeStr = "
                        + timeStr);

                // The table number text is converted by ByteUtils.stringToHex and appended to its
                // own fixed prefix.
                String tableNumStr = "05060C"
                        + ByteUtils.stringToHex(tableNumEdit
                        .getText().toString());
                useHexSendFormat();
                bluetoothClient.sendHex(tableNumStr);
                CoeSettingActivity.this.log("tableNum = "
                        + tableNumStr);
            }
        });
    }

    private void useHexSendFormat() {
        bluetoothClient.setSendFormat((byte) 1);
    }

    private String getTestPointNum() {
        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREFERENCE_TEST_POINT_NUM", MODE_PRIVATE);
        // Defaults to "000" when no test point number has been saved.
        return sharedPreferences.getString("KEY_TEST_POINT_NUM", "000");
    }

    private void saveTestPointNum() {
        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREFERENCE_TEST_POINT_NUM", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("KEY_TEST_POINT_NUM", testPointNumEdit.getText().toString());
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_save:
                // Only the time, table and test-point fields decide whether the device commands
                // are queued; k and b are checked afterwards and decide only whether values are
                // saved and the screen closes.
                if (!validateInput()) {
                    return;
                } else {
                    sendCommands();
                }
                if (StringUtils.isNullOrEmpty(knEdit.getText().toString())) {
                    showToast("F(KN)之前的输入框不能为空");
                    return;
                }
                double kN = Double.parseDouble(knEdit.getText().toString());
                // k must be nonzero and at most 1: 0.5 and -2 pass, while 0 and 1.5 are refused
                // with a toast.
                if (kN == 0) {
                    showToast("系数不能为0");
                    return;
                }
                if (kN > 1) {
                    showToast("F(KN)系数必须小于等于1");
                    return;
                }

                if (StringUtils.isNullOrEmpty(constantEdit.getText().toString())) {
                    showToast("F(KN)之后的输入框不能为空");
                    return;
                }

                double constant = Double.parseDouble(constantEdit.getText().toString());

                // The three preference stores are written only once every check above has passed.
                saveCoefficients(kN, constant);
                saveTimeTable();
                saveTestPointNum();

                Intent intent = new Intent();
                // The empty intent with RESULT_OK signals the caller that the settings were saved.
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_measure:
                if (!validateInput()) {
                    return;
                }
                // This path sends no commands and does not save the coefficients or the test point
                // number; only time and table number are stored before MeasureActivity starts.
                Intent intentTwo = new Intent(this, MeasureActivity.class);
                intentTwo.putExtra("keyline", keyline);
                intentTwo.putExtra("KEY_TABLE_NUM", tableNumEdit.getText().toString());
                saveTimeTable();
                startActivity(intentTwo);
                break;
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns false, so
     * only one message appears per press.
     */
    private boolean validateInput() {
        if (StringUtils.isNullOrEmpty(timeEdit
                .getText().toString())) {
            showToast("请输入时间...");
            return false;
        }
        int time;
        try {
            time = Integer.parseInt(timeEdit.getText().toString());
        } catch (NumberFormatException e) {
            // More digits than an int holds, or a lone sign: refused like a time over the limit.
            time = Integer.MAX_VALUE;
        }
        // Values up to 30000 pass: "30000" is accepted and "30001" is refused.
        if (time > 30000) {
            showToast("时间必须小于等于30000");
            return false;
        }

        if (StringUtils.isNullOrEmpty(tableNumEdit
                .getText().toString())) {
            showToast("请输入表号...");
            return false;
        }

        // The length must be exactly 8 characters, so "1234567" and "123456789" are both refused.
        if (tableNumEdit.getText().toString().length() != 8) {
            showToast("表号必须是8位");
            return false;
        }
        if (StringUtils.isNullOrEmpty(testPointNumEdit
                .getText().toString())) {
            showToast("请输入试验点号...");
            return false;
        }
        return true;
    }

    /**
     * Parses the time text again and relies on validateInput having passed first, which rules out
     * empty or out-of-int-range text.
     */
    private void saveTimeTable() {

        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREFERENCE_TIME_TABLE_NUM", MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("KEY_TABLE_NUM", tableNumEdit.getText().toString());
        editor.putInt("KEY_TIME", Integer.parseInt(timeEdit
                .getText().toString()));
        editor.commit();
    }
}
