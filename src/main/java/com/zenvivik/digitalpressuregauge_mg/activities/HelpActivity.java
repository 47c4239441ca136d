/*
 * Shows the help screen by loading the help layout and title into BaseActivity.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import android.os.Bundle;

import com.zenvivik.digitalpressuregauge_mg.R;

public class HelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_help);
        setTitleRes(R.string.help);
    }
}
