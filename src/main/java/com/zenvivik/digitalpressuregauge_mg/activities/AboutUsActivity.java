/*
 * Sets the about screen's title and content, then opens the help screen or the web page screen,
 * depending on which of its two buttons is tapped.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import android.os.Bundle;
import android.view.View;

import com.zenvivik.digitalpressuregauge_mg.R;

/**
 * 关于：打开帮助和厂家网页
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.about_us);
        setContentLayout(R.layout.activity_about_us);
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_website).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id. A click from any other view matches no case and does
        // nothing.
        switch (view.getId()) {
            case R.id.btn_help:
                openActivity(HelpActivity.class);
                break;
            case R.id.btn_website:
                openActivity(WebViewActivity.class);
                break;
        }
    }
}
