package com.zenvivik.digitalpressuregauge_mg.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.digitalpressuregauge_mg.R;

public class LoadingDialog
{
	/**
	 * Holds only the most recent dialog, together with the Context it was created from.
	 */
	private static Dialog dialog;

	/**
	 * The reference is kept after dismiss, so isLoadingShowing simply returns false afterwards.
	 */
	public static void dismissLoading() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
	
	public static void showLoading(Context context) {
        // Only this entry point skips when a dialog is already up; showLoadingMessage closes it
        // and builds a new dialog in its place.
        if (isLoadingShowing())
            return;
        showLoadingMessage(context, "正在加载...");
    }

	public static void showLoadingMessage(Context context, String msg) {
        // Closes the earlier dialog first, since only the newest one can be dismissed later.
        dismissLoading();
        dialog = createLoadingDialog(context, msg);
        dialog.show();
    }
	
	/**
	 * context must be able to host a window, e.g. an Activity. Build and show on the UI thread.
	 */
	public static Dialog createLoadingDialog(Context context, String message) {
        // 首先得到整个View
        // LayoutInflater类是代码实现中获取布局文件的 手段，
        // 当然如果是在activity中实现的话直接用getLayoutInflater()就能实例化了
        View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog_layout, null);
        // 获取整个布局
        LinearLayout layout = view.findViewById(R.id.ll_loading);
        // 页面中的LoadingView
        ImageView loadingImage = view.findViewById(R.id.img_loading);
        // 页面中显示文本
        TextView tipTextView = view.findViewById(R.id.text_loading);
        // 加载动画
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_img_anim);
        // 使用ImageView显示动画
        animation.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(animation);
        // 设置加载信息
        tipTextView.setText(message);
        // 创建自定义样式dialog
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        // 可以用"返回键"取消dialog
        loadingDialog.setCancelable(true);
        loadingDialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }

	/**
	 * false before the first dialog was ever created.
	 */
	public static boolean isLoadingShowing() {
        if (dialog == null) {
            return false;
        } else
            return dialog.isShowing();
    }
}
