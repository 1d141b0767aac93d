/*
 * Relative layout holding one colored child whose width setProgress sets from the bar's current
 * width.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A bar whose inner progressView spans progress percent of the width.
 */
public class BaseProgressBar extends RelativeLayout {
    protected View progressView;

    public BaseProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressView = new View(context);
        progressView.setBackgroundColor(Color.rgb(0x21, 0x96, 0xf3));
        addView(progressView, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    public void setProgress(int progress) {
        // Uses integer math on the laid-out width, so 300 pixels at 45 gives 135; before layout
        // the width is 0, so the child stays empty.
        progressView.getLayoutParams().width = getWidth() * progress / 100;
        progressView.requestLayout();
    }
}
