/*
 * A RelativeLayout that, before measuring, shrinks the larger of its two offered sizes to the
 * smaller, so both specs carry the same size.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Same height and width relativelayout.
 *
 */
public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // Both specs end up with the height's mode, e.g. if 300 by 200 is offered, the width spec
        // becomes 200 with that mode. When the sizes are equal, the else branch rebuilds the
        // height spec with the same size.
        if (width > height) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(height, mode);
        } else {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
