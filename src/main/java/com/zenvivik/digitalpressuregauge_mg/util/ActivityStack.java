/*
 * Keeps a static list of activities. addActivity appends an instance only when the list does not
 * already hold it, so each instance appears once.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
    private static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }
}
