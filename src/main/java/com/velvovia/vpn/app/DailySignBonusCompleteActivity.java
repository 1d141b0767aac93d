/*
 * Shows the claimed bonus in MB, read from the "daily_signin_bonus" intent extra, and closes
 * itself 3000 ms after resuming. A missing or zero extra closes it at once.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpnmaster.R;

/****
 * 用户完成了签收行为的展示类,显示流量增加的结果
 *
 */
public class DailySignBonusCompleteActivity extends BaseActivity {

    private TextView bonusSizeText;
    private TextView hintText;

    private int bonusSize;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_sign_bonus_complete);
        handler = new Handler();
        bonusSize = getIntent().getIntExtra("daily_signin_bonus", 0);
        findViews();
    }

    private void findViews() {
        bonusSizeText = (TextView) findViewById(R.id.tv_daily_sign_bonus_size);
        hintText = (TextView) findViewById(R.id.tv_already_get_bonus_hint);
        // getIntExtra returns the default 0 when the extra is absent, so that case also finishes
        // without filling the texts.
        if(bonusSize == 0){
            finish();
        }else{
            bonusSizeText.setText(bonusSize + "MB");
            hintText.setText(getString(R.string.daily_sign_bonus_get_hint, bonusSize));

        }



    }


    @Override
    protected void onResume() {
        super.onResume();
        // The delayed finish is posted on every resume and never removed, so the first posted
        // runnable to fire closes the screen.
        handler.postDelayed(finishRunnable, 3000);
    }

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
}
