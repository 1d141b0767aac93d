/*
 * Shows one bold, white, centered status label built in code, whose text and size are chosen by a
 * numeric status code. Each constructor stores the context first, because initView uses it to
 * create the label. The label is set to status 1 before it is added as the first child. setStatus
 * maps codes 1, 11, 2, 8, 3, 5 and 12 to a string resource and a size passed through
 * AppUtils.adjustTextSize. When the language is Russian, codes 2, 3 and 5 get size 8.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovia.vpn.ui.AppUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

public class StatusView extends LinearLayout {

    private Context context;

    private TextView statusText;

    public StatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public StatusView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        initTextView();
    }

    /**
     * Init text view for {@link #statusText}.
     */
    private void initTextView() {
        statusText = new TextView(context);
        // At most two lines are shown; longer text is cut with an ellipsis at the end.
        statusText.setMaxLines(2);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(Color.WHITE);
        statusText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // Text and size are set before addView, so the label never appears empty.
        setStatus(1);
        addView(statusText, 0);
    }

    /**
     * Set status message and text size according to the status code.
     */
    public void setStatus(int status) {
        // Codes not listed here change nothing and keep the previous text and size.
        switch (status) {
            case 1:
                setTextSize(AppUtils.adjustTextSize(10));
                setStatusText(R.string.check_status_checking, true);
                break;
            case 11:
                setTextSize(AppUtils.adjustTextSize(10));
                setStatusText(R.string.check_status_scaning, true);
                break;
            case 2:
                // Under Russian the touch-to-connect text uses size 8 instead of 20.
                if ("ru".equalsIgnoreCase(AppUtils.getLanguage(context))) {
                    setTextSize(AppUtils.adjustTextSize(8));
                } else {
                    setTextSize(AppUtils.adjustTextSize(20));
                }
                setStatusText(R.string.check_status_touch_to_connect, false);
                break;
            case 8:
                setTextSize(AppUtils.adjustTextSize(10));
                setStatusText(R.string.check_status_connected, false);
                break;
            case 3:
            case 5:
                if ("ru".equalsIgnoreCase(AppUtils.getLanguage(context))) {
                    setTextSize(AppUtils.adjustTextSize(8));
                } else {
                    setTextSize(AppUtils.adjustTextSize(10));
                }
                setStatusText(R.string.check_status_connecting, true);
                break;
            case 12:
                setTextSize(AppUtils.adjustTextSize(20));
                setStatusText(R.string.check_status_retry, false);
                break;
        }
    }

    private void setStatusText(int textRes, boolean status) {
        statusText.setText(textRes);
    }

    private void setTextSize(int size) {
        // TextView.setTextSize with a single number treats it as scaled pixels, so the final size
        // also follows the user's font scale.
        statusText.setTextSize(size);
    }
}
