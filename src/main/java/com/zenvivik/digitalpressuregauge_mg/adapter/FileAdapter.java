package com.zenvivik.digitalpressuregauge_mg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvivik.digitalpressuregauge_mg.util.DateUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * One row per file: its name, then its modified time. Shows the caller's list itself, so
 * notifyDataSetChanged after the caller edits it is enough.
 */
public class FileAdapter extends ArrayAdapter<File> {
    public FileAdapter(Context context, List<File> files) {
        super(context, android.R.layout.simple_list_item_2, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        File file = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(file.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.formatDate(new Date(file.lastModified())));
        return view;
    }
}
