/*
 * Wraps the caller's list in the platform's single-line row layout, and ArrayAdapter shows each
 * item's toString.
 */
package com.zenvivik.digitalpressuregauge_mg.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per string.
 */
public class TextAdapter extends ArrayAdapter<String> {
    public TextAdapter(Context context, List<String> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
