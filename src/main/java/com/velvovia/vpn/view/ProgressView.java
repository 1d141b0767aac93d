/*
 * Draws a horizontal rounded bar with a gray track and a filled part sized by currentCount divided
 * by maxCount, colored by how full it is. onMeasure stores the width and height that onDraw reads,
 * so the bar depends on a measure pass having run. setCurrentCount caps the value at whatever
 * maxCount is at that moment and then requests a redraw.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    private Paint paint ;
    private int width ;
    private int height ;
    private float maxCount ;
    private float currentCount ;

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint = new Paint() ;
        paint.setAntiAlias(true);
        // The corner radius is a third of the height, e.g. a 15 dp height on a density-2 screen is
        // 30 px, giving a radius of 10.
        int radius = height / 3 ;

        // draw background bar
        paint.setColor(Color.GRAY);
        canvas.drawRoundRect(new RectF(2, 2, width-2, height-2), radius, radius, paint);

        // draw progress bar
        float scale = currentCount / maxCount;
        // The fill runs from x=2 to (width-2)*scale, e.g. width 302 with 50 of 100 puts the right
        // edge at 150.
        RectF frontRect = new RectF(2, 2, (width-2) * scale, (height-2));
        // At or below a third full the fill is red, except an empty bar, which is transparent so
        // only the gray track shows. Above a third full the fill is green.
        if (scale <= 1 / 3f) {
            if (scale != 0.0f) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.TRANSPARENT);
            }
        } else {
            paint.setColor(Color.GREEN);
        }
        canvas.drawRoundRect(frontRect, radius, radius, paint);

    }

    private int dpToPx(int dp) {
        float density = getContext().getResources()
                .getDisplayMetrics().density;
        // Rounds half away from zero, e.g. 15 dp at density 1.5 is 22.5 + 0.5, which becomes 23
        // px.
        return (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
    }

    public void setMaxCount(float maxCount) {
        this.maxCount = maxCount;
    }

    public void setCurrentCount(float currentCount) {
        // Values above maxCount are clamped to it; values below zero are stored as given.
        this.currentCount = currentCount > maxCount ? maxCount : currentCount;
        invalidate();
    }

    public float getMaxCount() {
        return this.maxCount;
    }

    public float getCurrentCount() {
        return this.currentCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Under AT_MOST the view still takes the full offered width. An UNSPECIFIED width measures
        // as 0.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            width = widthSize;
        } else {
            width = 0;
        }

        // The height is fixed at 15 dp unless the parent demands an exact height.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            height = dpToPx(15);
        } else {
            height = heightSize;
        }

        setMeasuredDimension(width, height);
    }
}
