/*
 * Draws a battery icon sized to the view: an outlined body, a filled tip on the right, and a bar
 * whose width follows the charge percentage. The bar is green above 20 and red at 20 or below.
 */
package com.zenvivik.digitalpressuregauge_mg.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 电量显示：电池外框，按电量（0-100）填充
 */
public class BatteryView extends View {
    private int electricity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the level for the next onDraw. A value above 100 still draws only a full bar.
     */
    public void setElectricity(int electricity) {
        this.electricity = electricity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = getHeight() / 10f;
        float headWidth = getWidth() / 10f;
        float bodyWidth = getWidth() - headWidth;
        // 外框和电池头
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawRect(stroke / 2, stroke / 2, bodyWidth - stroke / 2, getHeight() - stroke / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bodyWidth, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, paint);
        // 电量
        paint.setColor(electricity > 20 ? Color.GREEN : Color.RED);
        // For a 100x40 view, stroke is 4, the tip is 10 wide and the body is 90. The outline is
        // inset by half a stroke. The bar starts at x=8 and is 74 * level / 100 wide, so level 50
        // ends it at x=45.
        float inner = bodyWidth - 4 * stroke;
        canvas.drawRect(2 * stroke, 2 * stroke, 2 * stroke + inner * Math.min(electricity, 100) / 100f,
                getHeight() - 2 * stroke, paint);
    }
}
