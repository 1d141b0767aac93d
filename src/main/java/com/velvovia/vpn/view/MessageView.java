/*
 * Shows a status message in one of two stacked text views and crossfades between them each time
 * new text is set. Whichever view is currently shown fades out and becomes GONE, while the other
 * takes the new text and fades in, so successive updates alternate between statusView1 and
 * statusView2. setStatusTextId and setStatusText follow the same steps; one takes a string
 * resource id and the other a string.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpnmaster.R;

public class MessageView extends LinearLayout {

    private TextView statusView1;
    private TextView statusView2;

    /**
     * One instance of each animation, loaded once in initViews, is shared by both text views and
     * restarted on whichever view needs it.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    public MessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MessageView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_message_view, this);
        statusView1 = (TextView) view.findViewById(R.id.status_view1);
        statusView2 = (TextView) view.findViewById(R.id.status_view2);

        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.launch_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.launch_fade_out);
    }

    public void setStatusTextId(int textId) {
        // isShown also requires every ancestor to be visible. While this view or a parent is
        // hidden, the else branch runs and the text goes to statusView1.
        if (statusView1.isShown()) {
            statusView2.setText(textId);

            statusView2.setVisibility(VISIBLE);
            statusView2.startAnimation(fadeInAnimation);
            statusView1.startAnimation(fadeOutAnimation);
            statusView1.setVisibility(View.GONE);
        } else {
            statusView1.setText(textId);

            statusView1.setVisibility(VISIBLE);
            statusView1.startAnimation(fadeInAnimation);
            statusView2.startAnimation(fadeOutAnimation);
            statusView2.setVisibility(View.GONE);
        }
    }

    public void setStatusText(String text) {
        // Uses the same isShown test as setStatusTextId, so mixing the two methods still
        // alternates correctly between the two views.
        if (statusView1.isShown()) {
            statusView2.setText(text);

            statusView2.setVisibility(VISIBLE);
            statusView2.startAnimation(fadeInAnimation);
            statusView1.startAnimation(fadeOutAnimation);
            statusView1.setVisibility(View.GONE);
        } else {
            statusView1.setText(text);

            statusView1.setVisibility(VISIBLE);
            statusView1.startAnimation(fadeInAnimation);
            statusView2.startAnimation(fadeOutAnimation);
            statusView2.setVisibility(View.GONE);
        }
    }
}
