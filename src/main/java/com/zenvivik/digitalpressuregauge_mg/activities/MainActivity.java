/*
 * Main gauge screen: it connects to the Bluetooth device passed in the intent, polls it for
 * readings and shows current and peak pressure in MPa, or in kN through the stored coefficients.
 * Device replies and connection results come back as messages to MainHandler, whose what codes
 * drive a loop: each CP request posts a what=4 message 500 ms later, and that message sends the
 * next CP while measuring is true. Zeroing, coefficient upload and the lifecycle callbacks stop or
 * restart this loop through the measuring flag and by removing queued what=4 messages. Other
 * screens are opened for results, and polling resumes in onActivityResult.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.bluetooth.BlueManager;
import com.zenvivik.digitalpressuregauge_mg.cache.ConnectionHolder;
import com.zenvivik.digitalpressuregauge_mg.util.ActivityStack;
import com.zenvivik.digitalpressuregauge_mg.util.ByteUtils;
import com.zenvivik.digitalpressuregauge_mg.util.DensityUtils;
import com.zenvivik.digitalpressuregauge_mg.util.ExecutorUtil;
import com.zenvivik.digitalpressuregauge_mg.util.FileUtils;
import com.zenvivik.digitalpressuregauge_mg.util.StringUtils;
import com.zenvivik.digitalpressuregauge_mg.util.UserModeManager;
import com.zenvivik.digitalpressuregauge_mg.widget.BatteryView;

import java.lang.ref.SoftReference;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only the display depends on this; readings always arrive and are kept in MPa, and KN means
     * the MPa value passed through applyCoefficients.
     */
    private enum PressureUnit {
        Mpa,
        KN
    }

    /**
     * Starts as Mpa, but the unit button decides what to switch to by reading the unit label's
     * text, so this field and the label must be changed together.
     */
    private PressureUnit unit = PressureUnit.Mpa;

    private LinearLayout dialLayout;
    private ImageView dialImage;
    private TextView pressureDescText;
    private TextView pressureText;
    private TextView pressureUnitText;
    private TextView maxPressureText;
    private TextView maxPressureUnitText;
    private TextView tableNumText;
    private Button btnUnit;
    private Button btnCoe;
    private Button btnReturnToZero;
    private Button btnAbout;
    private Button btnMeasure;

    private Button btnSetTestPointNum;

    private Button btnSave;
    private Button btnSeeFile;

    private ObjectAnimator dialAnimator;

    //蓝牙设备
    private BluetoothDevice device;
    //蓝牙连接
    private BlueManager bluetoothLink;

    /**
     * 是否在测量
     */
    private boolean measuring = true;

    /**
     * Set when the coefficient screen returns RESULT_OK; the next table-number reply (what=10)
     * then uploads the coefficients once and clears it again.
     */
    private boolean calibrated = false;

    /**
     * Peak raw MPa reading, only ever raised by handleReading; the kN peak is computed from it on
     * each display.
     */
    private double maxPressure;
    private double currentPressure;

    //表号
    private String tableNum;

    //系数
    private double coefficientK;
    private double coefficientB;

    private BatteryView batteryView;

    /**
     * Starts at 0, so the first back press is always far more than 2000 ms after it and only shows
     * the toast.
     */
    private long lastBackPressTime;

    /**
     * Counts readings so the battery icon is refreshed on the first reading and then once every
     * 1200 readings.
     */
    private int electricityCounter;

    private BroadcastReceiver bluetoothReceiver;


    /**
     * MainHandler is static and reaches the activity through this soft reference rather than an
     * implicit outer reference; the no-argument Handler constructor binds it to the thread that
     * builds the activity, so replies are handled on the UI thread.
     */
    private MainHandler handler = new MainHandler(new SoftReference<MainActivity>(this));


    /**
     * 启动表盘旋转
     */
    private void startDialAnimation() {
        // Restores endless repeats, which stopDialAnimation sets to 0; start() then begins the
        // turn again from 0 degrees.
        dialAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        dialAnimator.start();
    }

    /**
     * 停止表盘旋转
     */
    private void stopDialAnimation() {
        // Sets no repeats instead of cancelling, so the current 5-second turn runs to its end and
        // the dial stops there.
        dialAnimator.setRepeatCount(0);
    }

    /**
     * 发送测量命令
     */
    private void sendMeasureCommand() {
        // Sending runs on the shared executor thread so Bluetooth writes stay off the UI thread;
        // the format is set each time because other code may change it on the shared link.
        ExecutorUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                useHexSendFormat();
                bluetoothLink.send(ByteUtils.stringToHex("EL"));
            }
        });
    }

    /**
     * 发送前切换到16进制发送模式（格式1）
     */
    private void useHexSendFormat() {
        bluetoothLink.setSendFormat((byte) 1);
    }

    /**
     * 发送归零命令
     */
    private void sendZeroCommand() {
        ExecutorUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                useHexSendFormat();
                bluetoothLink.send( ByteUtils.stringToHex("RS"));
            }
        });
    }

    /**
     * 发送系数到蓝牙
     */
    private void sendCoefficients() {
        ExecutorUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                useHexSendFormat();
                String k = "01020d";
                // The K and B sent are the inverted values held in the fields, each cast to a
                // 4-byte float and written as hex between a fixed prefix and suffix.
                k += ByteUtils.bytesToHexString(ByteUtils.floatToBytes((float)coefficientK));
                k += ByteUtils.bytesToHexString(ByteUtils.floatToBytes((float)coefficientB));
                k += "010d";
                bluetoothLink.sendHex(k);

                log("发送的kb的内容：" + k);

            }
        });
    }

    /**
     * 发送请求数据
     * */
    private void requestData(){
        // Unlike the other senders this runs on the caller's thread; MainHandler case 10 calls it
        // on the UI thread.
        useHexSendFormat();
        bluetoothLink.send( ByteUtils.stringToHex("DA"));
    }

    /**
     * 发送请求测试点命令
     */
    private void requestCheckPoint() {
        ExecutorUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                useHexSendFormat();
                bluetoothLink.send( ByteUtils.stringToHex("CP"));
                // Schedules the next poll; case 4 of MainHandler calls this method again only
                // while measuring is true, so there is roughly 500 ms plus send time between CP
                // requests until stopRequests runs.
                handler.sendEmptyMessageDelayed(4,500);
            }
        });
    }

    /**
     * 应用系数
     */
    private double applyCoefficients(double mPa) {
        // Uses the inverted pair: with stored k=2 and b=1 the fields hold 0.5 and -0.5, so 3 MPa
        // shows as 3*0.5-0.5 = 1.0 kN, that is (MPa - b) / k.
        return mPa * coefficientK + coefficientB;
    }

    private void sleepMillis(long millis) {
        try {
            // Blocks whichever thread calls it; onActivityResult calls it on the UI thread.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 返回大于0的字符串，否则为0
     */
    private String formatPressure(double pressure) {
        // Negative values show as 0, which also covers the K=0 fallback where applyCoefficients
        // turns every positive reading negative.
        if (pressure < 0)
            pressure = 0;
        log("格式化之后的mCurrentPressure = "
                + StringUtils.formatThreeDecimals(pressure));

        String pressureText = StringUtils.formatThreeDecimals(pressure);
        // A result ending in a bare point, such as "5.", becomes "5.0".
        if (pressureText.endsWith(".")) {
            pressureText += "0";
        }
        return pressureText;
    }

    /**
     * 显示蓝牙返回的信息
     */
    private void handleReading(String message) {
        // The reply must hold at least 10 hex characters: the first 8 are the 4 bytes of a float
        // in MPa and the next 2 are the battery level; a shorter string throws
        // StringIndexOutOfBoundsException.
        String pressureHex = message.substring(0, 8);
        String electricityHex = message.substring(8, 10);

        currentPressure = ByteUtils.bytesToFloat(
                ByteUtils.hexStringToBytes(pressureHex), 0);
        // The peak is tracked in raw MPa so it stays correct when the unit or coefficients change
        // later.
        if (currentPressure > maxPressure) {
            maxPressure = currentPressure;
        }

        log("mCurrentPressure = " + currentPressure + "......mMaxPressure = "
                + maxPressure);

        if (unit == PressureUnit.Mpa) {
            String unitText = getResources().getString(R.string.m_pa);

            pressureText.setText(formatPressure(currentPressure));
            pressureUnitText.setText(unitText);
            maxPressureText.setText(formatPressure(maxPressure));
            maxPressureUnitText.setText(unitText);
        } else {
            String unitText = getResources().getString(R.string.kn);
            double currentPressureK = applyCoefficients(currentPressure);
            double maxPressureK = applyCoefficients(maxPressure);

            pressureText.setText(formatPressure(currentPressureK));
            pressureUnitText.setText(unitText);
            maxPressureText.setText(formatPressure(maxPressureK));
            maxPressureUnitText.setText(unitText);
        }

        // The modulo runs before the test, so counter values 0, 1200, 2400 and so on each refresh
        // the battery, and the counter never grows past 1200.
        electricityCounter%=1200;
        if(electricityCounter == 0){
            log("eletricityS = " + electricityHex + "...转换："
                    + Byte.parseByte(electricityHex, 16));
            // parseByte with radix 16 reads the two characters as a signed byte, so only 00 to 7f
            // are accepted; a larger value throws NumberFormatException.
            batteryView.setElectricity(Byte.parseByte(electricityHex, 16));
            batteryView.invalidate();
        }
        electricityCounter++;
    }

    /**
     * 保存铭牌返回的表号
     * */
    private void saveTableNum(String sn) {
        // Re-writing KEY_TIME with the value just read leaves it as before, or sets it to 30000
        // when it was missing; commit writes synchronously on the calling thread.
        SharedPreferences sharedPreferences
                = getSharedPreferences("SHARE_PREFERENCE_TIME_TABLE_NUM", MODE_PRIVATE);
        int time = sharedPreferences.getInt("KEY_TIME", 30000);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("KEY_TABLE_NUM", sn);

        editor.putInt("KEY_TIME", time);

        // 提交所有的修改
        editor.commit();
    }


    /**
     * Maps the what codes from the link, the file writer and the activity's own polling to UI
     * actions; each case returns early if the activity has already been reclaimed.
     */
    static class MainHandler extends Handler {

        private SoftReference<MainActivity> activityRef;

        public MainHandler(SoftReference<MainActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null)
                return;

            String receiveMsg;
            switch (msg.what) {
                case 1:
                    activity.showToast("连接蓝牙成功");
                    // Receiving starts only after a connection succeeds; the dial turns and an EL
                    // command is sent at once.
                    activity.bluetoothLink.startReceiving();

                    activity.startDialAnimation();

                    activity.sendMeasureCommand();

                    break;
                case 2:
                    activity.showToast("连接蓝牙失败");
                    break;
                case 3:
                    receiveMsg = (String) msg.obj;
                    if (StringUtils.isNullOrEmpty(receiveMsg))
                        return;
                    activity.handleReading(receiveMsg);
                    break;
                case 8:
                    activity.showToast("归零成功...");
                    // Zeroing called stopRequests first, so measuring is switched back on here
                    // before polling restarts.
                    activity.setMeasuring(true);
                    activity.requestCheckPoint();
                    break;
                case 9:
                    activity.showToast("归零失败");
                    break;
                case 6:
                    activity.showToast("系数发送成功...");
                    // Coefficient upload is a detour from the polling loop that starts in case 10;
                    // polling resumes here after a successful send.
                    activity.requestCheckPoint();
                    break;
                case 7:
                    activity.showToast("系数发送失败...");
                    break;
                case 11:
                    activity.showToast("保存压力成功");
                    break;
                case 12:
                    activity.showToast("保存压力失败");
                    break;
                case 5:
                    // Returns directly after handleDisconnect, which stops polling and shows a
                    // dialog that finishes the activity.
                    activity.handleDisconnect();
                    return;
                case 4:
                    // When stopRequests has run, this drops the pending poll, ending the loop.
                    if (!activity.isMeasuring())
                        return;
                    activity.requestCheckPoint();
                    return;
                case 10:
                    receiveMsg = (String) msg.obj;
                    if (StringUtils.isNullOrEmpty(receiveMsg))
                        return;
                    // The empty check above guarantees length is at least 1, so charAt(length - 1)
                    // is in range.
                    int length = receiveMsg.length();
                    String lastStr =  ""+receiveMsg.charAt(length - 1);
                    String receiveMsg2 = receiveMsg;
                    if("\\0".equals(lastStr)){
                        receiveMsg2 = receiveMsg.substring(0,length-1);
                    }
                    // The trimmed reply is both stored in preferences and shown with an "SN "
                    // prefix; that prefix is then carried into the extra sent to MeasureActivity.
                    receiveMsg2 = receiveMsg2.trim();
                    activity.saveTableNum(receiveMsg2);
                    activity.tableNumText.setText("SN " + receiveMsg2);
                    // Normal users either upload fresh coefficients or poll again; every other
                    // mode asks for data with DA instead and does not queue another CP here.
                    if(UserModeManager.isNormalUser()){
                        //系数刚设置过就发送系数，否则继续请求测试点
                        if (activity.isCalibrated()) {
                            activity.setCalibrated(false);
                            activity.sendCoefficients();
                        } else {
                            activity.requestCheckPoint();
                        }
                        return;
                    }

                    //发送请求数据
                    activity.requestData();
                    return;
                case 21:
                    activity.showToast("删除旧表成功");
                    activity.log("删除旧表成功");
                    // Resumes polling once the old table is deleted; the failure case does not
                    // restart polling.
                    activity.requestCheckPoint();
                    return;
                case 22:
                    activity.showToast("删除旧表失败");
                    return;
            }
        }
    }

    /**
     * screenWidth comes from the base activity; at 1080 px and density 3 the layout is 1080-300 =
     * 780 px square and the dial image 780+120 = 900 px, larger than its container.
     */
    private void sizeDial() {
        int size = (int) (screenWidth - DensityUtils.dpToPx(100));
        ViewGroup.LayoutParams params = dialLayout.getLayoutParams();
        params.width = size;
        params.height = size;
        dialLayout.setLayoutParams(params);

        params = dialImage.getLayoutParams();
        params.width = (int) (size + DensityUtils.dpToPx(40));
        params.height = (int) (size + DensityUtils.dpToPx(40));
        dialImage.setLayoutParams(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕长亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // bindViews must run before sizeDial and before the animator is built, since both use the
        // bound views.
        setContentLayout(R.layout.content_main);
        hideBackButton();
        setTitleRes(R.string.app_name);
        bindViews();

        sizeDial();

        ActivityStack.addActivity(this);

        // Coefficients are loaded before connecting so kN values and any upload use the stored
        // pair.
        loadCoefficients();

        // The starting intent must carry a BluetoothDevice under "blueDevice"; without it
        // getParcelableExtra returns null and the next getAddress call throws.
        device = getIntent().getParcelableExtra("blueDevice");

        log("接收到的mBluetoothDevice = " + device);

        // 通过蓝牙地址获取远程设备
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());

        // 通过蓝牙地址连接
        bluetoothLink = new BlueManager(device.getAddress());

        // The handler is attached before connect so the result of the connection reaches
        // MainHandler.
        bluetoothLink.setHandler(handler);
        //存到static连接对象中
        ConnectionHolder.connection = bluetoothLink;

        // 1 and 2 are the what values MainHandler answers with the connect success and failure
        // toasts.
        bluetoothLink.connect(1, 2);

        // The animator is built but not started; it starts once case 1 reports a connection.
        dialAnimator = ObjectAnimator.ofFloat(dialImage, "rotation", 0f, 360f);
        dialAnimator.setDuration(5000);
        dialAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        dialAnimator.setInterpolator(new LinearInterpolator());

        registerBluetoothReceiver();

        updateButtonVisibility();
    }

    /**
     * 根据用户权限更新按钮可见性
     * */
    private void updateButtonVisibility(){
        // The two branches are exact opposites: measure users get only the measure button, and
        // every other mode gets everything except it.
        if(UserModeManager.isMeasureUser()){
            //量测员：单位、系数、查看文件、设置测试点、保存按钮隐藏
            btnUnit.setVisibility(View.GONE);
            btnCoe.setVisibility(View.GONE);
            btnSeeFile.setVisibility(View.GONE);
            btnSetTestPointNum.setVisibility(View.GONE);
            btnSave.setVisibility(View.GONE);
            btnMeasure.setVisibility(View.VISIBLE);
        }else{
            //其余的都可用，测量按钮隐藏
            btnUnit.setVisibility(View.VISIBLE);
            btnCoe.setVisibility(View.VISIBLE);
            btnSeeFile.setVisibility(View.VISIBLE);
            btnSetTestPointNum.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.VISIBLE);
            btnMeasure.setVisibility(View.GONE);
        }
    }

    /**
     * 注册蓝牙状态和断开监听器
     */
    private void registerBluetoothReceiver() {
        // This receiver only logs adapter state and ACL disconnects; the dialog on a lost link
        // comes from what=5 on MainHandler. It is unregistered in onDestroy.
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (state == BluetoothAdapter.STATE_OFF) {
                            log("STATE_OFF");
                        } else if (state == BluetoothAdapter.STATE_ON) {
                            log("STATE_ON");
                        } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                            log("STATE_TURNING_ON");
                        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                            log("STATE_TURNING_OFF");
                        }
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        log("ACTION_ACL_DISCONNECTED");
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * 加载系数
     */
    private void loadCoefficients() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "SHARE_PREFERENCE_K_B", MODE_PRIVATE);
        // 使用getString方法获得value，注意第2个参数是value的默认值
        String k = sharedPreferences.getString("k", "1.0");
        String b = sharedPreferences.getString("b", "0.0");
        coefficientK = Double.parseDouble(k);
        coefficientB = Double.parseDouble(b);
        invertCoefficients();
    }

    /**
     * 把系数转换成显示、计算用的系数
     */
    private void invertCoefficients() {
        // A zero K would divide by zero below, so the pair becomes K=-1, B=0; every positive
        // reading then maps to a negative value and formatPressure shows 0.
        if (coefficientK == 0) {
            coefficientK = -1;
            coefficientB = 0;
            showToast("K值不允许为0");
            return;
        }
        // Turns the stored line MPa = k*kN + b into kN = MPa/k - b/k; for k=4 and b=2 the fields
        // become 0.25 and -0.5.
        double k = 1 / coefficientK;
        double b = (-1 * coefficientB) / coefficientK;
        coefficientK = k;
        coefficientB = b;
    }


    private void bindViews() {
        dialLayout = findViewById(R.id.ll_dial);
        dialImage = findViewById(R.id.img_dial);
        pressureDescText = findViewById(R.id.text_pressure_desc);
        pressureText = findViewById(R.id.text_pressure);
        pressureUnitText = findViewById(R.id.text_pressure_unit);
        maxPressureText = findViewById(R.id.text_pressure_max);
        maxPressureUnitText = findViewById(R.id.text_pressure_unit_max);
        tableNumText = findViewById(R.id.text_table_num);
        btnUnit = findViewById(R.id.btn_unit);
        btnCoe = findViewById(R.id.btn_coe);
        btnReturnToZero = findViewById(R.id.btn_return_to_zero);
        btnAbout = findViewById(R.id.btn_about);
        btnMeasure = findViewById(R.id.btn_measure);
        btnSetTestPointNum = findViewById(R.id.btn_set_test_point_num);
        btnSave = findViewById(R.id.btn_save);
        btnSeeFile = findViewById(R.id.btn_see_file);

        batteryView = findViewById(R.id.battery_view);

        btnUnit.setOnClickListener(this);
        btnCoe.setOnClickListener(this);
        btnReturnToZero.setOnClickListener(this);
        btnAbout.setOnClickListener(this);
        btnMeasure.setOnClickListener(this);
        btnSetTestPointNum.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnSeeFile.setOnClickListener(this);
    }

    private void showTestPointDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_set_test_point_num, null);
        final EditText editText = dialogView.findViewById(R.id.edit_test_point_num);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        // Not cancellable, so back and outside touches do nothing; only the two buttons close it.
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local is the test point number, which becomes the activity's tableNum and
                // the title suffix; an empty entry keeps the dialog open.
                String tableNum = editText.getText().toString();
                if (StringUtils.isNullOrEmpty(tableNum)) {
                    showToast("试验点号不能为空");
                    return;
                }
                dialog.dismiss();
                setTitleText("锚杆拉拔仪--" + tableNum);
                setTableNum(tableNum);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    private void showCoeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("非专业人员不建议进入设置界面操作，您确定需要进入设置界面吗？");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Request code 1 sends the result to the coefficient branch of onActivityResult,
                // which reloads the pair and marks it for upload.
                openActivityForResult(CoeSettingActivity.class, 1);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showZeroDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定要归零吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Polling stops before RS is sent so no CP request is interleaved with zeroing;
                // case 8 restarts it on success.
                stopRequests();
                sendZeroCommand();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 保存数据
     */
    private void saveCurrentPressure() {
        // Checks run in order: storage, then test point number; the write happens off this call
        // and reports back through what=11 or what=12.
        if (!FileUtils.isSdCardMounted()) {
            showToast("没有sd卡");
            return;
        }
        String tableNum = getTableNum();
        if (StringUtils.isNullOrEmpty(tableNum)) {
            showToast("请先设置试验点号");
            return;
        }
        // The raw MPa reading is saved whatever unit is on screen.
        FileUtils.writePressureRecordAsync(formatPressure(currentPressure),
                tableNum,handler,11, 12);
    }

    /**
     * 处理蓝牙连接断开
     */
    private void handleDisconnect() {
        // Polling stops first; the dial then finishes its current turn while the dialog waits.
        stopRequests();

        showDisconnectDialog();

        stopDialAnimation();
    }

    /**
     * 停止发送请求
     */
    private void stopRequests() {
        setMeasuring(false);
        // Removing queued what=4 messages covers a poll already waiting; a poll posted later by an
        // executor task still in flight is ignored by case 4 because measuring is false.
        handler.removeMessages(4);
    }

    /**
     * 蓝牙连接可能断开的提示dialog
     */
    private void showDisconnectDialog() {
        // The dialog has only a positive button, and pressing it finishes the activity, whose
        // onDestroy ends the process.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                this, android.app.AlertDialog.THEME_TRADITIONAL);
        builder.setTitle("提示");
        builder.setMessage("蓝牙连接可能已经断开");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish(); // 如果连接出现问题，将直接关闭activity
            }
        });
        builder.show();
    }

    public void setTableNum(String tableNum) {
        this.tableNum = tableNum;
    }

    public void setMeasuring(boolean measuring) {
        this.measuring = measuring;
    }

    public void setCalibrated(boolean have) {
        this.calibrated = have;
    }

    public boolean isMeasuring() {
        return measuring;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    public String getTableNum() {
        return tableNum;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 is the coefficient screen, 2001 the settings screen opened after a
        // permission was denied, and the rest (2, 3, 4) are About, file list and measure.
        switch (requestCode) {
            case 1:

                if (resultCode == RESULT_OK) {
                    // loadCoefficients runs in both branches so the fields hold the newly stored,
                    // inverted pair; in kN the two values are redrawn with it at once.
                    if (unit == PressureUnit.KN) {
                        loadCoefficients();
                        double currentPressureK = applyCoefficients(currentPressure);
                        double maxPressureK = applyCoefficients(maxPressure);

                        pressureText.setText(formatPressure(currentPressureK));
                        maxPressureText.setText(formatPressure(maxPressureK));
                    } else {
                        loadCoefficients();
                    }
                    setCalibrated(true);
                }else{
                    setCalibrated(false);
                }

                if (!bluetoothLink.isConnected())
                    return;

                // Drops the poll that onRestart queued: onStart has re-armed measuring, so the poll
                // that the EL reply starts goes on.
                handler.removeMessages(4);

                //等待数据处理完
                sleepMillis(500);

                // Points the shared link's replies back at this activity before sending EL.
                bluetoothLink.setHandler(handler);
                sendMeasureCommand();
                startDialAnimation();

                break;

            case 2001:
                // title holds the permission name stored in onRequestPermissionsResult; if it is
                // still denied after returning from settings, the activity closes.
                if(StringUtils.isNullOrEmpty(title))
                    return;
                if (ContextCompat.checkSelfPermission(this, title)
                        == PackageManager.PERMISSION_DENIED) {
                    finish();
                }
                return;
            default:
                if (!bluetoothLink.isConnected())
                    return;

                //继续请求数据
                bluetoothLink.setHandler(handler);
                // This poll takes the place of the one onRestart queued.
                handler.removeMessages(4);
                requestCheckPoint();
                startDialAnimation();

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses less than 2000 ms apart exit: a press at 10000 ms then one at 11500 ms
        // finishes, while one at 12500 ms only restarts the window.
        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            finish();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            showToast("再次点击返回键退出");
        }
    }

    @Override
    public void onClick(View view) {
        Class<?> clz;
        int requestCode;
        switch (view.getId()) {
            case R.id.btn_unit:
                // The switch is chosen by the label's text rather than the unit field; a label
                // matching neither string leaves everything unchanged.
                if (getResources().getString(R.string.m_pa).equals(pressureUnitText.getText().toString())) {
                    pressureDescText.setText(R.string.kn_desc);

                    pressureUnitText.setText(getResources().getString(R.string.kn));
                    maxPressureUnitText.setText(getResources().getString(R.string.kn));

                    unit = PressureUnit.KN;

                    double currentPressureK = applyCoefficients(currentPressure);
                    double maxPressureK = applyCoefficients(maxPressure);

                    pressureText.setText(formatPressure(currentPressureK));

                    maxPressureText.setText(formatPressure(maxPressureK));

                } else if (getResources().getString(R.string.kn).equals(pressureUnitText.getText().toString())) {
                    pressureDescText.setText(R.string.mpa_desc);

                    pressureUnitText.setText(getResources().getString(R.string.m_pa));
                    maxPressureUnitText.setText(getResources().getString(R.string.m_pa));

                    unit = PressureUnit.Mpa;

                    pressureText.setText(formatPressure(currentPressure));

                    maxPressureText.setText(formatPressure(maxPressure));
                }
                return;
            case R.id.btn_coe:
                showCoeDialog();
                return;
            case R.id.btn_return_to_zero:
                showZeroDialog();
                return;
            case R.id.btn_about:
                clz = AboutUsActivity.class;
                requestCode = 2;
                break;
            case R.id.btn_measure:
                // 测量模块
                Intent intent = new Intent(this, MeasureActivity.class);
                // Unlike About and file list, the measure screen gets extras, so it is started
                // here with request code 4 instead of falling through.
                intent.putExtra("keyline", "100");
                intent.putExtra("KEY_TABLE_NUM", tableNumText.getText().toString());
                startActivityForResult(intent, 4);
                return;
            case R.id.btn_set_test_point_num:
                showTestPointDialog();
                return;
            case R.id.btn_save:
                saveCurrentPressure();
                return;
            case R.id.btn_see_file:
                clz = SeeFileActivity.class;
                requestCode = 3;
                break;
            default:
                return;
        }
        // Only About and file list reach this line; every other case has returned.
        openActivityForResult(clz, requestCode);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnect and stopReceiving run only if the link was created in onCreate.
        if (null != bluetoothLink) {
            bluetoothLink.disconnect();
            bluetoothLink.stopReceiving();
        }
        if(bluetoothReceiver != null)
            unregisterReceiver(bluetoothReceiver);
        //杀死应用
        int pid= android.os.Process.myPid();
        // Ending the process here means finishing this activity closes the whole app and leaves no
        // static connection behind.
        android.os.Process.killProcess(pid);
        System.exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1001:

                // Each denied permission is handled in turn; when several are denied, title ends
                // up holding the last one, and the one whose rationale may still show finishes the
                // activity.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        title = permissions[i];
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            // 用户选择不再提示
                            showSettingsDialog(2001,title);
                        } else {
                            finish();
                        }
                    }
                }

                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Measuring is re-armed on every start, so a poll queued by onRestart or onActivityResult
        // keeps looping; the storage permission request also runs on every start.
        setMeasuring(true);
        requestStoragePermission(1001);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background: onStop cleared the poll, so a live link queues the next one
        // and the dial turns again.
        if (bluetoothLink.isConnected()) {
            // onRestart runs before onStart, which sets measuring back to true before this message
            // is handled.
            handler.sendEmptyMessageDelayed(4, 500);
            startDialAnimation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops polling and lets the dial finish its turn; onRestart or
        // onActivityResult resumes both.
        stopRequests();
        stopDialAnimation();
    }
}
