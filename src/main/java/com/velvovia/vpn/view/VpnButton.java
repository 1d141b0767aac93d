/*
 * Button with two additions: an adapter that routes clicks to a ServerSelectListener, and a
 * connecting look.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.velvovia.vpn.listener.ServerSelectListener;

import free.vpn.unblock.proxy.vpnmaster.R;

/**
 * The big connect button; a click reaches the listener with no app selected.
 */
public class VpnButton extends Button {

    public VpnButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener always receives null, meaning no particular app was chosen.
     */
    public void setOnClickListener(final ServerSelectListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onServerSelected(null);
            }
        });
    }

    public void startConnecting() {
        // Disabled so that repeated taps do not reach the listener while the connecting background
        // shows.
        setEnabled(false);
        setBackgroundResource(R.drawable.background_button_float_connecting);
    }
}
