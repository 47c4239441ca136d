/*
 * Robolectric tests of the screens around the main one: launch and identity choice, the paired
 * device list, the about, help and web screens with the loading dialog, and the saved file list
 * with its open, delete and empty cases. Screens are started from the launcher, directly, or from
 * the intent the previous screen started. Each test reads the next started activity to check where
 * a tap leads.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import static com.zenvivik.digitalpressuregauge_mg.activities.Harness.answerLatestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.constants.StoragePaths;
import com.zenvivik.digitalpressuregauge_mg.constants.UserMode;
import com.zenvivik.digitalpressuregauge_mg.stubs.AppStart;
import com.zenvivik.digitalpressuregauge_mg.stubs.ShadowGaugeDevice;
import com.zenvivik.digitalpressuregauge_mg.util.DateUtils;
import com.zenvivik.digitalpressuregauge_mg.util.LoadingDialog;
import com.zenvivik.digitalpressuregauge_mg.util.MyApplication;
import com.zenvivik.digitalpressuregauge_mg.util.UserModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGaugeDevice.class)
public class ScreensTest {

    /**
     * Returns the class name of the next activity the screen started, or null if none. Each call
     * consumes that intent, so a second call sees only later starts.
     */
    private static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void launcherOpensIdentityScreen() throws Exception {
        // The launcher entry opens the identity screen with its title, and the application context
        // is set by then.
        Activity activity = AppStart.launch();
        assertTrue(activity instanceof IdentitySelectionActivity);
        assertEquals("选择身份", Harness.text(activity, R.id.text_title));
        assertNotNull(MyApplication.getAppContext());
    }

    @Test
    public void identityChoiceLeadsToTheDeviceList() throws Exception {
        UserModeManager.setUserMode(UserMode.NORMAL_USER);
        Activity activity = AppStart.launch();
        // With normal mode preset, confirming goes straight to the device list.
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(BlueListActivity.class.getName(), nextStarted(activity));

        RadioButton measure = activity.findViewById(R.id.radio_btn_measure_user);
        // Choosing measure mode asks for confirmation. The negative button keeps normal mode and
        // checks the normal radio button again, while the positive one switches modes.
        measure.performClick();
        answerLatestAlert(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(UserModeManager.isNormalUser());
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_btn_normal_user)).isChecked());

        measure.performClick();
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(UserModeManager.isMeasureUser());
        // In measure mode, confirming opens nothing until a second alert is accepted, and only
        // then does the device list start.
        activity.findViewById(R.id.btn_confirm).performClick();
        assertNull(nextStarted(activity));
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(BlueListActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void deviceListOpensMainScreenWithTheTappedDevice() throws Exception {
        Harness app = new Harness();
        Intent intent = app.tapPairedGauge(UserMode.NORMAL_USER);
        ListView list = app.list.findViewById(R.id.list_device);
        // The row text is name, newline, address, and the started intent carries the same device
        // under blueDevice.
        assertEquals("Gauge\n" + Harness.ADDRESS, list.getAdapter().getItem(0));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Harness.ADDRESS, ((BluetoothDevice) intent.getParcelableExtra("blueDevice")).getAddress());
    }

    @Test
    public void aboutOpensHelpAndTheManufacturerPage() throws Exception {
        Harness app = new Harness();
        MainActivity main = app.openMain(UserMode.NORMAL_USER);
        main.findViewById(R.id.btn_about).performClick();
        // The about screen is started for a result, so it is read with
        // getNextStartedActivityForResult and then built from that intent.
        Intent about = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();

        aboutUs.findViewById(R.id.btn_help).performClick();
        Activity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(aboutUs).getNextStartedActivity()).setup().get();
        assertEquals("帮助", Harness.text(help, R.id.text_title));

        aboutUs.findViewById(R.id.btn_website).performClick();
        Activity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(aboutUs).getNextStartedActivity()).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        assertEquals("http://www.manufacturer.example", shadowOf(webView).getLastLoadedUrl());
        // Calling the web view client's page callbacks directly shows the loading dialog when a
        // page starts and dismisses it when the page finishes.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://www.manufacturer.example", null);
        assertTrue(LoadingDialog.isLoadingShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://www.manufacturer.example");
        assertFalse(LoadingDialog.isLoadingShowing());
        // Showing a second loading message and then dismissing must also close the first dialog,
        // so it does not stay on screen.
        LoadingDialog.showLoadingMessage(web, "1");
        Dialog first = ShadowDialog.getLatestDialog();
        LoadingDialog.showLoadingMessage(web, "2");
        LoadingDialog.dismissLoading();
        assertFalse(first.isShowing());
        // Stops the link and the gauge that openMain started.
        app.close();
    }

    @Test
    public void fileListShowsSavedFilesNewestFirstAndDeletes() throws Exception {
        // Empties the pressure folder so that only the three files below are listed.
        File dir = new File(StoragePaths.storageRoot, "压力");
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        String[] names = {"1.txt", "3.txt", "2.txt"};
        for (String name : names) {
            File file = new File(dir, name);
            file.createNewFile();
            // Modified times come from the leading digit: 1.txt at 1,000,000 ms and 3.txt at
            // 3,000,000 ms. Listing newest first therefore puts 3.txt at row 0 and 1.txt at row 2.
            file.setLastModified(Integer.parseInt(name.substring(0, 1)) * 1000000L);
        }
        SeeFileActivity activity = Robolectric.setupActivity(SeeFileActivity.class);
        ListView list = activity.findViewById(R.id.list_file);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("3.txt", ((File) list.getAdapter().getItem(0)).getName());
        assertEquals("1.txt", ((File) list.getAdapter().getItem(2)).getName());
        // Row 0's second line must be the formatted modified time of 3.txt.
        TextView time = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        assertEquals(DateUtils.formatDate(new Date(3000000L)), time.getText().toString());

        // A tap opens the file as text/plain with a file URI.
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(new File(dir, "3.txt")), view.getData());

        // A long press marks the row, and selecting menu item id 1 then deletes that file from
        // disk and from the list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        activity.onContextItemSelected(new RoboMenuItem(1));
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(new File(dir, "3.txt").exists());
        // Finishing after a deletion returns RESULT_OK.
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Once the folder is removed, opening the list again only shows the no-files toast.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
        Robolectric.setupActivity(SeeFileActivity.class);
        assertEquals("没有试验文件....", ShadowToast.getTextOfLatestToast());
    }
}
