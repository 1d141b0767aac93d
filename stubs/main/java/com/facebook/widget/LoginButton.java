// Stand-in for Facebook SDK 3.x LoginButton: a tap opens the active session (see Session).
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button implements View.OnClickListener {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(this);
    }

    /**
     * The permissions are ignored here; the SDK's LoginButton asks for them when it opens the
     * session.
     */
    public void setReadPermissions(String... permissions) {
    }

    @Override
    public void onClick(View v) {
        Session.openActiveSession((Activity) getContext(), true, null);
    }
}
