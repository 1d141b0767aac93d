/*
 * Shows the flag image for a server host inside an inflated layout, with a progress bar, an error
 * icon and a countdown label that take turns being visible. setProgressBarVisible, setFlag and
 * showErrorState each choose what is visible and whether the view is enabled: loading disables it,
 * while a flag or an error re-enables it. startCountdown runs a 30 second timer that shows the
 * remaining seconds and calls the registered OnCountdownFinishListener when it ends. The
 * countdownTimer field stops a second timer from starting, and both stopCountdown and the timer's
 * own finish clear it.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.model.Host;

import com.velvovia.vpn.connect.ServerListManager;
import com.velvovia.vpn.ui.AppUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.IOException;
import java.util.Locale;

public class FlagView extends LinearLayout {

    public static final String TAG = FlagView.class.getSimpleName();

    private Context context;

    private ImageView flagImage;
    private ImageView errorImage;
    private ProgressBar progressBar;
    private TextView countdownText;

    private ServerListManager serverManager;
    private ServerCountdown countdownTimer;
    private OnCountdownFinishListener countdownListener;

    public FlagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public FlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public FlagView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_server_flag, this);
        flagImage = (ImageView) view.findViewById(R.id.imageViewFlag);
        errorImage = (ImageView) view.findViewById(R.id.iv_server_error);
        progressBar = (ProgressBar) view.findViewById(R.id.server_progressbar);
        countdownText = (TextView) view.findViewById(R.id.tv_countdown);

        // Holds the ServerListManager singleton; setCheckedVpnServer asks it which host's flag to
        // show.
        serverManager = ServerListManager.getInstance();
    }

    public void setOnCountdownFinishListener(OnCountdownFinishListener listener) {
        countdownListener = listener;
    }

    /**
     * Showing the bar hides both images and disables the view. Hiding it shows the flag but does
     * not re-enable the view; setFlag and showErrorState do that themselves.
     */
    public void setProgressBarVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(VISIBLE);
            flagImage.setVisibility(INVISIBLE);
            errorImage.setVisibility(View.INVISIBLE);
            setEnabled(false);
        } else {
            progressBar.setVisibility(GONE);
            flagImage.setVisibility(VISIBLE);
            errorImage.setVisibility(View.INVISIBLE);
        }
    }

    public void setCheckedVpnServer(String iso) {
        // Shows the flag of whatever host selectServer returns. A null host leaves the view
        // exactly as it was.
        setFlag(serverManager.selectServer());
    }

    public void setFlag(Host host) {
        if (host != null) {
            try {
                // The asset path comes from the host's country in lower case, e.g. country "US"
                // gives flags/us.png. If loading throws, the stack trace is printed, the old
                // drawable stays, and the state changes below still run.
                flagImage.setImageDrawable(AppUtils.getAssetDrawable(context, String.format(Locale.US, "flags/%s.png", host.country.toLowerCase(Locale.US))));
            } catch (IOException e) {
                e.printStackTrace();
            }
            errorImage.setVisibility(View.GONE);
            // errorImage was just set GONE, but this call sets it INVISIBLE, so the error icon
            // ends up INVISIBLE but still taking space.
            setProgressBarVisible(false);
            setEnabled(true);
        }
    }

    public void showErrorState() {
        errorImage.setVisibility(View.VISIBLE);
        flagImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(GONE);
        setEnabled(true);
    }

    /**
     * Does nothing while a timer exists, so repeated calls neither restart nor stack timers. A new
     * timer starts only after stopCountdown or onFinish has cleared the field.
     */
    public void startCountdown() {
        if (countdownTimer == null) {
            countdownTimer = new ServerCountdown();
            countdownTimer.start();
        }
    }

    public void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        // The label is hidden even when no timer was running.
        countdownText.setVisibility(INVISIBLE);
    }

    /**
     * A 30 second countdown shown in seconds on the flag.
     */
    private class ServerCountdown extends CountDownTimer {

        public ServerCountdown() {
            // 30000 ms in total, with a tick every 1000 ms.
            super(30000L, 1000);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(INVISIBLE);
            if (countdownListener != null) {
                countdownListener.onCountdownFinished();
            }

            // Clearing the field here lets a later startCountdown create a fresh timer.
            countdownTimer = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            countdownText.setVisibility(VISIBLE);
            // Whole seconds come from integer division, so 29500 ms remaining shows "29s".
            countdownText.setText(new StringBuilder(String.valueOf(millisUntilFinished / 1000)).append("s").toString());
        }
    }

    /**
     * Listen to this if you need do something after the countdown finish.
     */
    public interface OnCountdownFinishListener {

        /**
         * Fired when the countdown timer finished.
         */
        void onCountdownFinished();
    }
}
