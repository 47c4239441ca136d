/*
 * Robolectric tests of the main screen against the gauge that Harness starts, covering connection,
 * polling of readings and battery, unit conversion, zeroing, saving, link loss, back-press exit,
 * storage permission and pausing. Most tests open the screen through Harness, which waits for the
 * serial number. They then drive buttons and dialogs and idle the main looper until texts, toasts
 * or the gauge's command log reach the expected state. tearDown closes the link and stops the
 * gauge after each test.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import static com.zenvivik.digitalpressuregauge_mg.activities.Harness.answerLatestAlert;
import static com.zenvivik.digitalpressuregauge_mg.activities.Harness.idleUntil;
import static com.zenvivik.digitalpressuregauge_mg.activities.Harness.text;
import static com.zenvivik.digitalpressuregauge_mg.activities.Harness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.constants.StoragePaths;
import com.zenvivik.digitalpressuregauge_mg.constants.UserMode;
import com.zenvivik.digitalpressuregauge_mg.stubs.ShadowGaugeDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGaugeDevice.class)
public class MainScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Harness and no gauge
     * carries over.
     */
    private final Harness app = new Harness();

    /**
     * Runs after failed tests too, so the next test does not start with a link still open.
     */
    @After
    public void tearDown() throws InterruptedException {
        app.close();
    }

    private void click(int id) {
        app.main.findViewById(id).performClick();
    }

    @Test
    public void connectsAndShowsTheGaugeSerialNumber() throws Exception {
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        // The serial number is shown with an SN prefix, and the bare number is also kept in shared
        // preferences under KEY_TABLE_NUM.
        assertEquals("SN 00000000", text(main, R.id.text_table_num));
        waitForToast("连接蓝牙成功");
        assertEquals("00000000", main.getSharedPreferences("SHARE_PREFERENCE_TIME_TABLE_NUM", Context.MODE_PRIVATE)
                .getString("KEY_TABLE_NUM", null));
    }

    @Test
    public void failedConnectionShowsToast() throws Exception {
        // Prepares a socket for the gauge's address whose connect throws. The test then expects
        // the failure toast rather than a serial number.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Harness.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.close();
        ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("out of range"));
        // The screen is built directly instead of through openMain, so no gauge is started, and
        // close skips stopping one.
        app.main = Robolectric.buildActivity(MainActivity.class, app.tapPairedGauge(UserMode.NORMAL_USER)).setup().get();
        waitForToast("连接蓝牙失败");
    }

    @Test
    public void normalUserPollsReadingsAndBattery() throws Exception {
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        // Changing the gauge's pressure changes what the next poll returns. The screen shows it
        // with three decimals.
        app.gauge.pressure = 5.25f;
        idleUntil(() -> text(main, R.id.text_pressure).equals("5.250"));
        assertEquals("5.250", text(main, R.id.text_pressure_max));
        // A negative reading shows as 0.000 and leaves the held maximum at 5.250.
        app.gauge.pressure = -1f;
        idleUntil(() -> text(main, R.id.text_pressure).equals("0.000"));
        assertEquals("5.250", text(main, R.id.text_pressure_max));
        // The battery reads 100, EL must be the first command the gauge receives, and CP must
        // arrive at least twice, which shows that polling repeats.
        assertEquals(100, batteryLevel(main));
        assertEquals("EL", app.gauge.commands().get(0));
        assertTrue(app.gauge.count("CP") >= 2);
    }

    /**
     * Reads BatteryView's private electricity field by reflection, so renaming that field breaks
     * this helper.
     */
    private static int batteryLevel(MainActivity main) throws Exception {
        View battery = main.findViewById(R.id.battery_view);
        java.lang.reflect.Field level = battery.getClass().getDeclaredField("electricity");
        level.setAccessible(true);
        return level.getInt(battery);
    }

    @Test
    public void measureUserClearsTheOldTableThenPolls() throws Exception {
        MainActivity main = app.openMain(UserMode.MEASURE_USER);
        // In measure mode the clear-table toast must appear and DA must be the second command
        // before polling is checked.
        waitForToast("删除旧表成功");
        idleUntil(() -> app.gauge.count("CP") >= 2);
        assertEquals("DA", app.gauge.commands().get(1));
        // Measure mode hides the unit, coefficient, file, test point and save buttons and shows
        // the measure button.
        for (int id : new int[]{R.id.btn_unit, R.id.btn_coe, R.id.btn_see_file, R.id.btn_set_test_point_num, R.id.btn_save}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_measure).getVisibility());
    }

    @Test
    public void unitButtonConvertsThroughStoredCoefficients() throws Exception {
        // Stores k=2 and b=1 before the screen opens. A shown 5.000 MPa then becomes 2.000 kN
        // after the unit tap, matching (5 - 1) / 2, for both the current value and the maximum. A
        // second tap goes back to MPa.
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFERENCE_K_B", Context.MODE_PRIVATE)
                .edit().putString("k", "2").putString("b", "1").commit();
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        app.gauge.pressure = 5f;
        idleUntil(() -> text(main, R.id.text_pressure).equals("5.000"));
        click(R.id.btn_unit);
        assertEquals("2.000", text(main, R.id.text_pressure));
        assertEquals("2.000", text(main, R.id.text_pressure_max));
        assertEquals("kN", text(main, R.id.text_pressure_unit));
        assertEquals("拉力", text(main, R.id.text_pressure_desc));
        click(R.id.btn_unit);
        assertEquals("5.000", text(main, R.id.text_pressure));
        assertEquals("MPa", text(main, R.id.text_pressure_unit_max));
    }

    @Test
    public void zeroResetsTheGaugeAndPollingGoesOn() throws Exception {
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        app.gauge.pressure = 3f;
        idleUntil(() -> text(main, R.id.text_pressure).equals("3.000"));
        // Zeroing asks for confirmation and sends RS. A raw 4 then shows as 1.000, so the 3
        // present at the reset is subtracted from later readings.
        click(R.id.btn_return_to_zero);
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        waitForToast("归零成功...");
        assertTrue(app.gauge.commands().contains("RS"));
        app.gauge.pressure = 4f;
        idleUntil(() -> text(main, R.id.text_pressure).equals("1.000"));
    }

    @Test
    public void savesTheReadingUnderTheTestPointNumber() throws Exception {
        // Deleting the file for test point 7 first lets the content check see only this run's
        // lines.
        File file = new File(StoragePaths.storageRoot + "/压力", "7.txt");
        file.delete();
        // Storage must report mounted, or saving stops at the no-SD-card toast, as the end of the
        // test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        app.gauge.pressure = 5f;
        idleUntil(() -> text(main, R.id.text_pressure).equals("5.000"));
        click(R.id.btn_save);
        assertEquals("请先设置试验点号", ShadowToast.getTextOfLatestToast());

        click(R.id.btn_set_test_point_num);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming an empty field keeps the dialog open and shows a toast. A number then closes
        // the dialog and appends --7 to the title.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("试验点号不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_test_point_num)).setText("7");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("锚杆拉拔仪--7", text(main, R.id.text_title));

        click(R.id.btn_save);
        waitForToast("保存压力成功");
        // Resetting the toasts makes the second save wait for its own success toast, not the first
        // one's.
        ShadowToast.reset();
        click(R.id.btn_save);
        waitForToast("保存压力成功");
        // After two saves the file holds a unit line and then one line per save: Mpa, then 5.000
        // twice, each ending in a newline.
        idleUntil(() -> read(file).equals("Mpa\n5.000\n5.000\n"));

        // A folder named 8.txt occupies the path of the file, so the write fails and the failure
        // toast must show.
        new File(StoragePaths.storageRoot + "/压力", "8.txt").mkdirs();
        click(R.id.btn_set_test_point_num);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_test_point_num)).setText("8");
        dialog.findViewById(R.id.btn_confirm).performClick();
        click(R.id.btn_save);
        waitForToast("保存压力失败");

        // With storage unmounted, the check happens before any write, so the toast is already
        // there after the click without waiting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.btn_save);
        assertEquals("没有sd卡", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns an empty string while the file cannot be read, so idleUntil keeps trying until the
     * content appears.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void lostLinkShowsDialogAndItsButtonCloses() throws Exception {
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        // Stopping the gauge breaks the link. The screen must show an alert with the disconnected
        // message, and its positive button must finish the activity.
        app.gauge.stop();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "蓝牙连接可能已经断开".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        // The first back press only shows a toast. The second press comes without any idling, well
        // within the two-second window, and finishes the screen.
        main.onBackPressed();
        assertEquals("再次点击返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedAtStartAndARefusalLeadsToSettings() throws Exception {
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);

        // A denial for which no rationale is to be shown leads to a dialog whose message contains
        // the expected phrase. Its positive button starts the app details settings screen for a
        // result.
        main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) settings.findViewById(android.R.id.message)).getText().toString().contains("不再提示"));
        ((android.support.v7.app.AlertDialog) settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void storagePermissionRefusedBeforeShowsRationaleFirst() throws Exception {
        // Asking the package manager to show a rationale for both storage permissions makes the
        // screen show its explanation first. Nothing is requested until the positive button is
        // pressed.
        for (String permission : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, true);
        }
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) rationale.findViewById(android.R.id.message)).getText().toString().contains("读写sd卡的权限"));
        assertEquals(null, shadowOf(main).getLastRequestedPermission());
        ((android.support.v7.app.AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pollingStopsWhileHiddenAndGoesOnWhenTheAppComesBack() throws Exception {
        app.openMain(UserMode.NORMAL_USER);
        idleUntil(() -> app.gauge.count("CP") >= 1);
        // After pause and stop, two seconds of looper time and a short real sleep let any poll
        // already in flight land before counting. The next two seconds must add no CP.
        app.controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        int polls = app.gauge.count("CP");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(polls, app.gauge.count("CP"));
        // Restart and resume bring the screen back, and at least three more polls must arrive.
        app.controller.restart().resume();
        idleUntil(() -> app.gauge.count("CP") >= polls + 3);
    }

    @Test
    public void pollingGoesOnAfterTheCoefficientScreenReturns() throws Exception {
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        idleUntil(() -> app.gauge.count("CP") >= 1);
        // Delivers a cancelled result for request code 1 between restart and resume. The test
        // expects EL a second time and then at least three new polls.
        app.controller.pause().stop().restart();
        shadowOf(main).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        app.controller.resume();
        idleUntil(() -> app.gauge.count("EL") == 2);
        int polls = app.gauge.count("CP");
        idleUntil(() -> app.gauge.count("CP") >= polls + 3);
    }
}
