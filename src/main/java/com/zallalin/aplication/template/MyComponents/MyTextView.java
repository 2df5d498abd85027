package com.zallalin.aplication.template.MyComponents;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * The styled text: a size in pixels under a ceiling, and a glow that switchShadow turns on for
 * even frames and off for odd ones, so the rendered frames pulse.
 */
public class MyTextView extends AppCompatTextView {

    private int maxTextSize = Integer.MAX_VALUE;
    private float shadowRadius = 20;
    private int shadowColor;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxTextSize(int px) {
        maxTextSize = px;
    }

    public void setTextSize(int px) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(px, maxTextSize));
    }

    public void setShadow(float radius, int color) {
        shadowRadius = radius;
        shadowColor = color;
        setShadowLayer(radius, 0, 0, color);
    }

    /** Frame state i; with no glow colour set, the glow takes the text colour. */
    public void switchShadow(int i) {
        if (i % 2 == 0) {
            setShadowLayer(shadowRadius, 0, 0, shadowColor != 0 ? shadowColor : getCurrentTextColor());
        } else {
            setShadowLayer(0, 0, 0, 0);
        }
    }
}
