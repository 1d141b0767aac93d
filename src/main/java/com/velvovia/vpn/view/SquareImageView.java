/*
 * An ImageView that measures its height with the same size and mode as its width, so it is square
 * whenever the width spec is exact.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Same height and width imageview.
 *
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // The height spec is rebuilt from the width's size and mode, e.g. an EXACTLY 200 px width
        // gives an EXACTLY 200 px height. The given height spec is replaced.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, mode));
    }
}
