/*
 * Despite its name, this is a GridView subclass that is always measured with a very large AT_MOST
 * height, so it takes the full height of its rows.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class InnerListView extends GridView {

    public InnerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InnerListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest AT_MOST height so all rows get laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        // The shift by two keeps the size out of MeasureSpec's two top mode bits, so combining it
        // with AT_MOST gives a valid spec.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
