/*
 * Shows a row of daily sign-in reward tiles and lets the user claim today's bonus. onCreate builds
 * one SignInItem per child of the awards layout from Constants.dailySignInfo, ties each item to
 * its child view through tags, and renders colours and labels by status. Tapping the button starts
 * a PromoFetchThread, marks today's item signed immediately, and after 500 ms replaces this screen
 * with the completion screen carrying the bonus. The thread's callback logs the claimed traffic
 * and starts a TrafficTask.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.PromoInfo;
import com.velvovia.vpn.apps.SignInItem;
import com.velvovia.vpn.background.PromoFetchThread;
import com.velvovia.vpn.background.TrafficTask;
import com.velvovia.vpn.ui.AnalyticsHelper;
import com.stats.agent.StatsReporter;
import com.umeng.analytics.MobclickAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

/***
 * 用户领取每日奖励的页面
 *
 */
public class DailySignBonusActivity extends BaseActivity {

    /**
     * Each child of awardsLayout is one day tile, and the child count decides how many items
     * loadItems builds.
     */
    private LinearLayout awardsLayout;
    private RelativeLayout bonusButton;


    /**
     * 当前一共包含的签到条目
     */
    private List<SignInItem> signInItems;
    /**
     * 今天的签到条目
     */
    private SignInItem todayItem;

    /**
     * Created in onCreate on the main thread, so delayed runnables posted to it run on the UI
     * thread.
     */
    private Handler handler;

    private View.OnClickListener signInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a status 0 item can be claimed. todayItem stays null when every tile is signed
            // or locked, so taps then do nothing, and setting status to 1 below ignores repeat
            // taps during the delay.
            if (todayItem != null && todayItem.status == 0) {

                //启动签到请求线程
                PromoFetchThread thread = new PromoFetchThread(false, signInCallback);
                thread.start();

                //签到完毕,更新UI
                todayItem.status = 1;
                View view = todayItem.getView();
                renderItem(view);

                //延迟显示流量获取结果的页面
                handler.postDelayed(finishRunnable, 500);

                //友盟统计

                MobclickAgent.onEvent(DailySignBonusActivity.this, "stat_2_5_0_daily_signin_page_click");
                StatsReporter.onEvent(DailySignBonusActivity.this, "stat_2_5_0_daily_signin_page_click");
                AnalyticsHelper.trackEvent("category_v_2_5_0_user", "action_v_2_5_0_daily_signin_click", null);
            }
        }
    };


    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
            Intent intent = new Intent();
            // todayItem is non-null here because this runnable is only posted after the null check
            // in the click listener.
            intent.putExtra("daily_signin_bonus", todayItem.bonus);
            intent.setClass(DailySignBonusActivity.this, DailySignBonusCompleteActivity.class);
            startActivity(intent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_sign_bonus);

        handler = new Handler();

        findViews();
        // Order matters: findViews must set awardsLayout before loadItems reads its child count,
        // and loadItems must fill signInItems before bindItems walks it.
        loadItems();
        bindItems();

    }

    /****
     * 控件初始化
     */
    private void findViews() {
        awardsLayout = (LinearLayout) findViewById(R.id.daily_awards_icon_layout);
        bonusButton = (RelativeLayout) findViewById(R.id.btDailyBonus);
        bonusButton.setOnClickListener(signInClickListener);
    }


    /***
     * 加载签到条目,条目需要从Constants.dailySignInfo 中读取,如果没有,关闭页面
     */
    private void loadItems() {
        signInItems = new ArrayList<>();
        PromoInfo promoInfo = Constants.dailySignInfo;
        if (promoInfo == null) {
            // finish only schedules closing; signInItems stays empty, so bindItems draws nothing
            // and onCreate completes normally.
            finish();
        } else {
            // Days are 1-based. For example, with signDays 3 and signedToday false, days 1 and 2
            // get status 1, day 3 gets 0 and day 4 gets -1. If signedToday is true, day 3 gets 1
            // and there is no claimable item.
            for (int i = 1; i <= awardsLayout.getChildCount(); i++) {
                SignInItem itemInfo = new SignInItem();
                itemInfo.day = i;
                // The default is day times ten, overridden below for days 2 to 4. That gives 10,
                // 50, 50 and 80 for days 1 to 4, while day 5 onward keeps day times ten.
                itemInfo.bonus = i * 10;
                if (i <= promoInfo.signDays - 1) {
                    itemInfo.status = 1;
                } else if (i == promoInfo.signDays) {
                    if (promoInfo.signedToday) {
                        itemInfo.status = 1;
                        // 0 表示未签到,1 表示已经签到完毕,-1 表示未解锁
                    } else {
                        itemInfo.status = 0;
                    }
                } else {
                    itemInfo.status = -1;
                }

                //调整第2、3、4天的奖励流量:第2、3天为50M,第4天为80M
                if (itemInfo.day == 2) {
                    itemInfo.bonus = 50;
                }else if(itemInfo.day == 3){
                    itemInfo.bonus = 50;
                }else if(itemInfo.day == 4){
                    itemInfo.bonus = 80;
                }

                signInItems.add(itemInfo);
            }
        }

    }


    /***
     * 把对应的签收条目绑定到对应的控件上
     */
    private void bindItems() {

        for (int i = 0; i < signInItems.size(); i++) {
            // Item i maps to child i, and each child is cast to a LinearLayout tile.
            LinearLayout itemLayout = (LinearLayout) awardsLayout.getChildAt(i);
            SignInItem rowItem = signInItems.get(i);
            //给当前的布局设置Tag
            itemLayout.setTag(rowItem);
            //给具体的签到布局设置内部的view的分布
            rowItem.setView(itemLayout);
            renderItem(itemLayout);
            // loadItems gives status 0 to at most one item (day equal to signDays when not yet
            // signed), so todayItem is set at most once.
            if (rowItem.status == 0) {
                todayItem = rowItem;
            }
        }
    }

    /***
     * 根据签到条目的状态渲染对应的布局
     *
     * @param rowItemView 布局
     */
    private void renderItem(View rowItemView) {
        LinearLayout background = (LinearLayout) rowItemView.findViewById(R.id.parent_layout);

        TextView bonusIndexText = (TextView) rowItemView.findViewById(R.id.tv_bonus_index);
        TextView bonusPlusText = (TextView) rowItemView.findViewById(R.id.tv_plus);
        TextView bonusSizeText = (TextView) rowItemView.findViewById(R.id.tv_bonus_size);
        ImageView signedIcon = (ImageView) rowItemView.findViewById(R.id.iv_signed_icon);

        //获取到这个布局对应的签到条目
        SignInItem rowItem = (SignInItem) rowItemView.getTag();

        // 0 表示未签到,1 表示已经签到完毕,-1 表示未解锁
        switch (rowItem.status) {

            case 0: //未签到完毕
                background.setBackgroundResource(R.drawable.shape_daily_sign_bonus_item_background_default);
                bonusIndexText.setTextColor(getResources().getColor(R.color.color_shit_yellow_light_3));
                bonusPlusText.setTextColor(getResources().getColor(R.color.color_shit_yellow_plus));
                bonusSizeText.setTextColor(Color.BLACK);

                signedIcon.setVisibility(View.INVISIBLE);

                //设置签到条目
                background.setTag(rowItem);

                break;

            case 1: //已经签到完毕
                background.setBackgroundResource(R.drawable.shape_daily_sign_bonus_item_background_default);
                bonusIndexText.setTextColor(getResources().getColor(R.color.color_shit_yellow_light_3));
                bonusPlusText.setTextColor(getResources().getColor(R.color.color_shit_yellow_plus));
                bonusSizeText.setTextColor(getResources().getColor(R.color.color_orange));

                signedIcon.setVisibility(View.VISIBLE);

                break;


            case -1: //未解锁

                background.setBackgroundResource(R.drawable.shape_daily_sign_bonus_item_background_unsigned);
                bonusIndexText.setTextColor(getResources().getColor(R.color.color_gray_unsign));
                bonusPlusText.setTextColor(getResources().getColor(R.color.color_gray_unsign));
                bonusSizeText.setTextColor(getResources().getColor(R.color.color_gray_unsign));

                signedIcon.setVisibility(View.INVISIBLE);


                break;
        }

        // Only days 1 to 4 get a label; any other day keeps the text from the layout.
        switch (rowItem.day) {

            case 1:
                bonusIndexText.setText("1st Day");

                break;

            case 2:
                bonusIndexText.setText("2nd Day");
                break;


            case 3:
                bonusIndexText.setText("3rd Day");

                break;


            case 4:
                bonusIndexText.setText("4th Day");

                break;
        }

        // Bonus is shown in megabytes, for example 50 becomes "50M".
        bonusSizeText.setText(rowItem.bonus + "M");

    }


    /**
     * onSignedIn does nothing; all follow-up work happens in onBonusClaimed.
     */
    private PromoFetchThread.PromoListener signInCallback = new PromoFetchThread.PromoListener() {

        @Override
        public void onSignedIn(PromoInfo info) {
        }

        @Override
        public void onBonusClaimed(PromoInfo info) {
            if (Constants.dailySignInfo != null) {
                // Integer division turns bytes into whole megabytes and drops any remainder, for
                // example 52428800 / 1048576 gives 50.
                int size = (int) (Constants.dailySignInfo.trafficBytes / (1024 * 1024));
                MobclickAgent.onEvent(DailySignBonusActivity.this, "stat_2_4_0_daily_signin_page_get_bonus", size + "");
                StatsReporter.onEvent(DailySignBonusActivity.this, "stat_2_4_0_daily_signin_page_get_bonus", size + "");
                AnalyticsHelper.trackEvent("category_v_2_5_0_daily_sign", "action_v_2_5_0_daily_signin_for_bonus", size + "");

                new TrafficTask(null).start();
            }
        }
    };


}
