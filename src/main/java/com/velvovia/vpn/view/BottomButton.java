/*
 * Provides a bottom bar that inflates a layout holding either a pair of buttons or a single
 * button, and setType switches which group is visible. All three buttons share one click listener,
 * which builds an Intent from the clicked view's id. The wifi and mobile data buttons open
 * settings screens obtained from AppUtils. The single button opens ConversationDetailActivity for
 * the default feedback conversation and reports a feedback event. The context saved by initViews
 * is what the listener later uses to start activities, so every constructor calls initViews.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvovia.vpn.app.ConversationDetailActivity;
import com.velvovia.vpn.ui.AppUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

public class BottomButton extends LinearLayout {

    /**
     * Saved by initViews; the shared click listener uses it to build intents, create the
     * FeedbackAgent and start activities.
     */
    private Context context;

    private LinearLayout doubleButtonLayout;
    private RelativeLayout singleButtonLayout;

    private Button wifiButton;
    private Button gprsButton;
    private Button singleButton;

    /**
     * One listener serves all three buttons and dispatches on the view id, so any view given this
     * listener is routed only by the id it carries.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = null;
            if (view.getId() == R.id.wifi_button) {
                intent = AppUtils.getWifiSettingsIntent();
            } else if (view.getId() == R.id.gprs_button) {
                intent = AppUtils.getMobileDataSettingsIntent();
            } else if (view.getId() == R.id.single_button) {
                intent = new Intent();
                intent.setClass(context, ConversationDetailActivity.class);
                // A new FeedbackAgent is created on each click, and the id of its default
                // conversation goes into the "conversation_id" extra so the detail screen knows
                // which conversation to open.
                FeedbackAgent agent = new FeedbackAgent(context);
                intent.putExtra("conversation_id", agent.getDefaultConversation().getId());

                // The same feedback event name and source are reported twice, once through
                // MobclickAgent and once through StatsReporter.
                MobclickAgent.onEvent(context, "stat_1_0_0_user_feedback", "from_feedback_button");
                com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_0_user_feedback", "from_feedback_button");
            }

            context.startActivity(intent);
        }
    };

    public BottomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public BottomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BottomButton(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated children directly to this LinearLayout,
        // so the returned view is this view and the findViewById calls below search the new
        // children.
        View view = inflater.inflate(R.layout.layout_bottom_button, this);
        doubleButtonLayout = (LinearLayout) view.findViewById(R.id.double_button_layout);
        singleButtonLayout = (RelativeLayout) view.findViewById(R.id.single_button_layout);

        wifiButton = (Button) view.findViewById(R.id.wifi_button);
        gprsButton = (Button) view.findViewById(R.id.gprs_button);
        singleButton = (Button) view.findViewById(R.id.single_button);

        wifiButton.setOnClickListener(clickListener);
        gprsButton.setOnClickListener(clickListener);
        singleButton.setOnClickListener(clickListener);
    }

    /**
     * Button type: 0 shows the two buttons, 1 shows the single button.
     */
    public void setType(int type) {
        // Values other than 0 or 1 leave both layouts as they were. initViews does not call
        // setType, so until it is called the visibility comes from the layout file.
        switch (type) {
            case 0:
                doubleButtonLayout.setVisibility(VISIBLE);
                singleButtonLayout.setVisibility(GONE);
                break;
            case 1:
                doubleButtonLayout.setVisibility(GONE);
                singleButtonLayout.setVisibility(VISIBLE);
                break;
        }
    }
}
