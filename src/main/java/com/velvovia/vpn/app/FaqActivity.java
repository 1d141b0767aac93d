/*
 * Lists FAQ entries in an expandable list backed by FaqAdapter, with a footer whose icon leads to
 * the feedback conversation. The back button and the footer icon share one click listener. Tapping
 * the icon closes this screen and opens ConversationDetailActivity. It passes the id of the Umeng
 * feedback agent's default conversation under "conversation_id".
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velvovia.vpn.adapter.FaqAdapter;
import com.umeng.fb.FeedbackAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

public class FaqActivity extends HorizontalActivity {

    private ExpandableListView faqListView;
    private FaqAdapter adapter;

    private PackageManager packageManager;
    private LayoutInflater layoutInflater;

    private String[] otherAppPackages = new String[]{"com.facebook.katana", "com.google.android.apps.plus"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        packageManager = getPackageManager();
        layoutInflater = LayoutInflater.from(this);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.textview_common_title)).setText(R.string.faq_title);
        findViewById(R.id.title_left_layout).setOnClickListener(clickListener);
        findViewById(R.id.title_right_layout).setVisibility(View.GONE);

        faqListView = (ExpandableListView) findViewById(R.id.faq_listview);
        // The footer is added before setAdapter; older ListView implementations only accept
        // footers added before an adapter is set.
        addFooterView();
        adapter = new FaqAdapter(this);
        faqListView.setAdapter(adapter);
    }

    private void addFooterView() {
        View otherPromotion = layoutInflater.inflate(R.layout.layout_other_faq, null);
        otherPromotion.findViewById(R.id.iv_app_icon).setOnClickListener(clickListener);
        faqListView.addFooterView(otherPromotion);
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.title_left_layout) {
                onBackPressed();
            } else if (v.getId() == R.id.iv_app_icon) {
                // Finishing first means pressing back in the conversation screen does not return
                // here.
                finish();
                Intent intent = new Intent();
                intent.setClass(FaqActivity.this, ConversationDetailActivity.class);
                FeedbackAgent agent = new FeedbackAgent(FaqActivity.this);
                intent.putExtra("conversation_id", agent.getDefaultConversation().getId());
                startActivity(intent);
            }
        }
    };
}
