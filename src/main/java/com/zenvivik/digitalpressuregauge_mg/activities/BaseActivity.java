/*
 * Base screen for the app's activities. onCreate inflates a shared frame that holds a title bar
 * and a content area. Subclasses inflate their own layout into that content area and set the title
 * through the protected helpers. The class also records the screen size, density and a log tag. It
 * routes the back arrow to an optional callback or to finish, and it provides helpers for toasts,
 * launching activities and runtime permission requests. The view fields are set only in onCreate,
 * so any helper that touches them must run after super.onCreate.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.callback.Callback;
import com.zenvivik.digitalpressuregauge_mg.util.AppLogger;
import com.zenvivik.digitalpressuregauge_mg.util.DensityUtils;

public class BaseActivity extends AppCompatActivity {

    private RelativeLayout titleLayout;
    private LinearLayout contentLayout;
    private ImageView backButton;
    private TextView titleView;
    protected String tag;
    protected int screenWidth;
    protected int screenHeight;
    protected float density;
    protected String title;
    /**
     * When non-null, the back arrow invokes this instead of finishing the activity.
     */
    private Callback backCallback;


    /**
     * Handles a permission that was refused with never-ask-again. It shows a dialog that cannot be
     * cancelled, and its only button opens this app's system details page so the user can grant
     * the permission there. The requestCode returns in onActivityResult when the user comes back
     * from settings.
     */
    protected void showSettingsDialog(final int requestCode, String permissionDesc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您之前拒绝了" + permissionDesc + "权限，并且选择了不再提示，但是app的运行依赖于该权限，如果没有该权限，app可能退出");
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI makes the settings screen open this app's page rather than a
                // list of apps.
                intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                startActivityForResult(intent, requestCode);
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Needs onCreate to have run first, because contentLayout is null before that.
     */
    protected void addContent(View view) {
        contentLayout.addView(view);
    }

    protected void openActivity(Class<?> targetActivity) {
        startActivity(new Intent(this, targetActivity));
    }

    protected void openActivityForResult(Class<?> targetActivity, int requestCode) {
        startActivityForResult(new Intent(this, targetActivity), requestCode);
    }

    /**
     * Checks each permission on its own. A granted permission is skipped. A permission the user
     * refused before first gets a dialog that cannot be cancelled, whose button then requests it.
     * Any other permission is requested at once. Every denied permission triggers its own request
     * with the same requestCode, so results arrive one permission at a time. A null or empty array
     * does nothing.
     */
    protected void requestPermissionsWithRationale(String[] permissions, final int requestCode, String rationale) {
        if (permissions == null || permissions.length == 0) return;

        for (final String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result == PackageManager.PERMISSION_DENIED) {

                // This is true when the user has refused before without choosing never-ask-again,
                // so an explanation comes before the next request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    //拒绝了
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("app运行依赖于" + rationale + ",请不要再次拒绝了，否则app可能会退出");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                }
            }
        }
    }

    protected void setTitleText(String titleText) {
        titleView.setText(titleText);
    }

    /**
     * Passing contentLayout as the parent makes the inflated root's layout params apply, and
     * passing false leaves the attaching to addContent.
     */
    protected void setContentLayout(int layoutResId) {
        addContent(LayoutInflater.from(this).inflate(layoutResId, contentLayout, false));
    }

    protected void log(String msg) {
        AppLogger.debug(tag, msg);
    }

    protected void setTitleRes(int titleRes) {
        setTitleText(getResources().getString(titleRes));

    }

    protected void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        // Lifts the toast 140 dp above the bottom edge, converted to pixels.
        toast.setGravity(Gravity.BOTTOM, 0, (int) DensityUtils.dpToPx(140.0f));
        toast.show();
    }

    protected void requestStoragePermission(int requestCode) {
        // Both storage permissions share one rationale text and one requestCode.
        requestPermissionsWithRationale(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode, "读写sd卡的权限");
    }

    protected void requestCallPermission(int requestCode) {
        requestPermissionsWithRationale(new String[]{Manifest.permission.CALL_PHONE}, requestCode, "打电话的权限");
    }

    protected void hideTitleBar() {
        titleLayout.setVisibility(View.GONE);
    }

    protected void hideBackButton() {
        backButton.setVisibility(View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the platform title and hides the support action bar, because activity_base
        // supplies its own title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_base);
        titleLayout = findViewById(R.id.re_layout_title);
        contentLayout = findViewById(R.id.ll_content);
        backButton = findViewById(R.id.img_back);
        titleView = findViewById(R.id.text_title);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the arrow is routed here; the system back key goes through onBackPressed
                // instead.
                if (backCallback != null) backCallback.invoke();
                else
                    finish();
            }
        });
        // The simple name of the concrete subclass, for example MeasureActivity, which log uses as
        // its tag.
        tag = getClass().getSimpleName();
        // Screen width and height in pixels, and the density, are read each time onCreate runs.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        density = displayMetrics.density;
    }
}
