package com.zenvivik.digitalpressuregauge_mg.activities;

import static com.zenvivik.digitalpressuregauge_mg.activities.Harness.answerLatestAlert;
import static com.zenvivik.digitalpressuregauge_mg.activities.Harness.idleUntil;
import static com.zenvivik.digitalpressuregauge_mg.activities.Harness.text;
import static com.zenvivik.digitalpressuregauge_mg.activities.Harness.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGaugeDevice.class)
public class SettingsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own harness
     * and gauge.
     */
    private final Harness app = new Harness();

    @After
    public void tearDown() throws InterruptedException {
        // Runs after every test, whether it passed or failed, so a harness is never carried into
        // the next test.
        app.close();
    }

    /** 系数, the warning's 确定: the coefficient screen, with the main screen stopped behind it. */
    private CoeSettingActivity openCoefficientScreen() {
        app.main.findViewById(R.id.btn_coe).performClick();
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        // Clicking the coefficient button first raises a warning dialog, and only its positive
        // answer starts the screen; the request code 1 is the one savedCoefficients later hands
        // back to returnToMain.
        ShadowActivity.IntentForResult started = shadowOf(app.main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // The main screen must be paused and stopped before the child is built; otherwise both
        // screens would be resumed at once, which a device never does.
        app.controller.pause().stop();
        return Robolectric.buildActivity(CoeSettingActivity.class, started.intent).setup().get();
    }

    /** The main screen comes back as Android brings it back: restart, start, result, resume. */
    private void returnToMain(int requestCode, int resultCode) {
        // The result is delivered between restart and resume, the order Android uses, so the main
        // screen sees it before it polls again.
        app.controller.restart();
        shadowOf(app.main).callOnActivityResult(requestCode, resultCode, new Intent());
        app.controller.resume();
    }

    private static void fill(Activity screen, String time, String tableNum, String k, String b, String testPoint) {
        // ids and values are parallel arrays: field ids[i] gets values[i], in the same order as
        // fill's parameters.
        int[] ids = {R.id.edit_time, R.id.edit_table_num, R.id.edit_kn, R.id.edit_constant, R.id.edit_test_point_num};
        String[] values = {time, tableNum, k, b, testPoint};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void coefficientScreenShowsStoredValuesAndOpensTheTable() throws Exception {
        app.openMain(UserMode.NORMAL_USER);
        CoeSettingActivity coe = openCoefficientScreen();
        // These are the values shown when no preference has been stored yet.
        assertEquals("1.0", text(coe, R.id.edit_kn));
        assertEquals("0.0", text(coe, R.id.edit_constant));
        assertEquals("30000", text(coe, R.id.edit_time));
        assertEquals("00000000", text(coe, R.id.edit_table_num));
        assertEquals("000", text(coe, R.id.edit_test_point_num));

        coe.findViewById(R.id.btn_measure).performClick();
        Intent table = shadowOf(coe).getNextStartedActivity();
        assertEquals(MeasureActivity.class.getName(), table.getComponent().getClassName());
        assertEquals("100", table.getStringExtra("keyline"));
    }

    @Test
    public void invalidInputIsRefusedWithAToast() throws Exception {
        app.openMain(UserMode.NORMAL_USER);
        CoeSettingActivity coe = openCoefficientScreen();
        // Cases refused before anything reaches the gauge; the eleven-digit time is too large for
        // an int and still gets the same toast as 30001.
        String[][] beforeSending = {
                {"", "12345678", "0.5", "1", "1", "请输入时间..."},
                {"30001", "12345678", "0.5", "1", "1", "时间必须小于等于30000"},
                {"99999999999", "12345678", "0.5", "1", "1", "时间必须小于等于30000"},
                {"100", "", "0.5", "1", "1", "请输入表号..."},
                {"100", "1234567", "0.5", "1", "1", "表号必须是8位"},
                {"100", "12345678", "0.5", "1", "", "请输入试验点号..."},
        };
        // Cases refused only after the time and table number were already sent, so each of these
        // four saves adds one TIME and one NUM to the gauge's log.
        String[][] afterSending = {
                {"100", "12345678", "", "1", "1", "F(KN)之前的输入框不能为空"},
                {"100", "12345678", "0", "1", "1", "系数不能为0"},
                {"100", "12345678", "1.5", "1", "1", "F(KN)系数必须小于等于1"},
                {"100", "12345678", "0.5", "", "1", "F(KN)之后的输入框不能为空"},
        };
        for (String[][] cases : new String[][][]{beforeSending, afterSending}) {
            for (String[] c : cases) {
                fill(coe, c[0], c[1], c[2], c[3], c[4]);
                coe.findViewById(R.id.btn_save).performClick();
                assertEquals(c[5], ShadowToast.getTextOfLatestToast());
            }
        }
        // Waits for the fourth NUM, then runs the looper for another second and sleeps so that
        // late frames can arrive. TIME must then be exactly 4, which proves no extra sends took
        // place.
        idleUntil(() -> app.gauge.count("NUM") == afterSending.length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(600);
        assertEquals(afterSending.length, app.gauge.count("TIME"));
        assertFalse(coe.isFinishing());
        // No refused save may store coefficients or a test point number.
        assertFalse(prefs("SHARE_PREFERENCE_K_B").contains("k"));
        assertFalse(prefs("SHARE_PREFERENCE_TEST_POINT_NUM").contains("KEY_TEST_POINT_NUM"));
    }

    @Test
    public void savedCoefficientsReachTheGaugeAndReadingsComeInKn() throws Exception {
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        app.gauge.pressure = 5f;
        // With pressure 5 set on the gauge, the unit button switches the display to kN, which the
        // last asserts check.
        main.findViewById(R.id.btn_unit).performClick();
        CoeSettingActivity coe = openCoefficientScreen();
        fill(coe, "20000", "87654321", "0.5", "1", "9");
        coe.findViewById(R.id.btn_save).performClick();
        assertTrue(coe.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(coe).getResultCode());
        assertEquals("0.5", prefs("SHARE_PREFERENCE_K_B").getString("k", null));
        // b was typed as "1" but is stored as "1.0".
        assertEquals("1.0", prefs("SHARE_PREFERENCE_K_B").getString("b", null));
        assertEquals(20000, prefs("SHARE_PREFERENCE_TIME_TABLE_NUM").getInt("KEY_TIME", 0));
        assertEquals("9", prefs("SHARE_PREFERENCE_TEST_POINT_NUM").getString("KEY_TEST_POINT_NUM", null));
        idleUntil(() -> app.gauge.count("NUM") == 1);
        assertEquals(20000, app.gauge.time);
        assertEquals("87654321", app.gauge.tableNum);

        returnToMain(1, Activity.RESULT_OK);
        idleUntil(() -> text(main, R.id.text_table_num).equals("SN 87654321"));
        waitForToast("系数发送成功...");
        // The stored k=0.5 and b=1 reach the gauge inverted: 1/0.5 = 2 and −1/0.5 = −2.
        assertEquals(2f, app.gauge.k, 0f);
        assertEquals(-2f, app.gauge.b, 0f);
        // The gauge reports the raw 5, and the app shows 8.000, which is (5 − 1) / 0.5, the same
        // as 2·5 − 2.
        idleUntil(() -> text(main, R.id.text_pressure).equals("8.000"));
        assertEquals("kN", text(main, R.id.text_pressure_unit));
    }

    private static EditText pressureInput(Activity table, int row) {
        TableLayout rows = table.findViewById(R.id.tab_layout);
        // Column 1 of each row is the pressure input field.
        return (EditText) ((TableRow) rows.getChildAt(row)).getChildAt(1);
    }

    @Test
    public void calibrationTableIsSentSavedAndReloaded() throws Exception {
        // Removing the saved table makes the first load fail, so the test starts from an empty
        // table.
        new File(StoragePaths.storageRoot + "/表", "计量表100.tmp").delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.openMain(UserMode.MEASURE_USER);
        waitForToast("删除旧表成功");
        app.main.findViewById(R.id.btn_measure).performClick();
        ShadowActivity.IntentForResult started = shadowOf(app.main).getNextStartedActivityForResult();
        app.controller.pause().stop();
        MeasureActivity table = Robolectric.buildActivity(MeasureActivity.class, started.intent).setup().get();
        waitForToast("从sd卡读取表失败");
        // The table has 11 rows, 0 to 10; row 0 shows 0.0 before any input.
        assertEquals(11, ((TableLayout) table.findViewById(R.id.tab_layout)).getChildCount());
        assertEquals("0.0", pressureInput(table, 0).getText().toString());
        pressureInput(table, 1).setText("1.5");
        // "." is not a number; it is sent as 200, the same as the untouched rows 3–9, and comes
        // back empty when the table is reloaded.
        pressureInput(table, 2).setText(".");
        pressureInput(table, 10).setText("9.5");

        table.findViewById(R.id.btn_confirm).performClick();
        waitForToast("文件保存成功");
        table.onBackPressed();
        // While the table is still being sent, cancel only shows a toast and the screen stays
        // open.
        table.findViewById(R.id.btn_cancel).performClick();
        assertEquals("请等待数据发送完毕", ShadowToast.getTextOfLatestToast());
        assertFalse(table.isFinishing());
        waitForToast("发送新表成功");
        assertArrayEquals(new float[]{0f, 1.5f, 200f, 200f, 200f, 200f, 200f, 200f, 200f, 200f, 9.5f}, app.gauge.table, 0f);
        // Once the send has finished, pressing back does close the screen.
        table.onBackPressed();
        assertTrue(table.isFinishing());

        // Reusing the same intent reloads the table from the file saved above.
        MeasureActivity again = Robolectric.buildActivity(MeasureActivity.class, started.intent).setup().get();
        waitForToast("从sd卡读取表成功");
        assertEquals("1.5", pressureInput(again, 1).getText().toString());
        assertEquals("", pressureInput(again, 2).getText().toString());
        assertEquals("9.5", pressureInput(again, 10).getText().toString());
        again.finish();

        // After the main screen gets back a cancelled result, it must resume polling and send at
        // least two more CP commands.
        int polls = app.gauge.count("CP");
        returnToMain(started.requestCode, Activity.RESULT_CANCELED);
        idleUntil(() -> app.gauge.count("CP") >= polls + 2);
    }
}
