/*
 * Lets the user choose between the normal and the measurement user before going on to
 * BlueListActivity. Tapping the measurement radio opens a warning that cannot be dismissed without
 * a choice: confirming sets MEASURE_USER through UserModeManager, and cancelling restores
 * NORMAL_USER and re-checks the normal radio. The confirm button reads the mode back from
 * UserModeManager rather than from the radios. Measurement mode needs a second confirmation before
 * the device list opens; normal mode opens it directly.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.constants.UserMode;
import com.zenvivik.digitalpressuregauge_mg.util.UserModeManager;

public class IdentitySelectionActivity extends BaseActivity implements View.OnClickListener {
    private RadioGroup identityGroup;
    private RadioButton normalUserRadio;
    private RadioButton measureUserRadio;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.select_identity_2);
        setContentLayout(R.layout.activity_identity_select);
        initViews();
    }

    private void initViews() {
        identityGroup = findViewById(R.id.radio_group);
        normalUserRadio = findViewById(R.id.radio_btn_normal_user);
        measureUserRadio = findViewById(R.id.radio_btn_measure_user);
        confirmButton = findViewById(R.id.btn_confirm);
        // Listeners sit on each radio rather than the group, so tapping the measurement radio
        // again while it is already checked shows the warning again.
        normalUserRadio.setOnClickListener(this);
        measureUserRadio.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void showMeasureUserWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("计量用户是给计量院使用的，普通用户请不要选择，否则会使仪器无法正常工作，您确定要选择计量用户吗？");
        // Not cancelable, so back or an outside tap cannot leave the radio checked while the
        // stored mode is unchanged.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The stored mode changes only here; while the warning is open the radio already
                // shows measurement but the mode is still the old one.
                UserModeManager.setUserMode(UserMode.MEASURE_USER);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancelling reverts both the stored mode and the radio selection so they agree
                // again.
                UserModeManager.setUserMode(UserMode.NORMAL_USER);
                measureUserRadio.setChecked(false);
                normalUserRadio.setChecked(true);
            }
        });
        builder.show();
    }

    private void showMeasureUserNavigateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("您选择了计量用户，计量用户是给计量院使用的，普通用户请不要选择，否则会使仪器无法正常工作，您确定要选择计量用户吗？");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openActivity(BlueListActivity.class);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling here keeps MEASURE_USER and stays on this screen.
                dialog.dismiss();
            }
        });
        builder.show();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.radio_btn_measure_user:
                showMeasureUserWarning();
                break;
            case R.id.radio_btn_normal_user:
                UserModeManager.setUserMode(UserMode.NORMAL_USER);
                break;
            case R.id.btn_confirm:
                // The branch depends on the mode stored by UserModeManager, not on which radio is
                // checked.
                if (UserModeManager.isMeasureUser()) {
                    showMeasureUserNavigateDialog();
                } else {
                    openActivity(BlueListActivity.class);
                }
                break;
        }
    }

}
