package com.velvovia.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.a.a.g;

import free.vpn.unblock.proxy.vpnmaster.R;

public class ProgressBarIndeterminate extends BaseProgressBar {

    public ProgressBarIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Posted so getWidth returns the laid-out width rather than 0 during construction.
        this.post(new Runnable() {

            @Override
            public void run() {
                // The bar is fixed at 60 and animated sideways to look indeterminate.
                setProgress(60);
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.progress_indeterminate_animation);
                progressView.startAnimation(anim);

                g propertyAnimator =
                        g.a(progressView,"x", new float[]{getWidth()});
                propertyAnimator.a(2400L);
                propertyAnimator.a(new com.a.a.a_2.a_3() {

                    // step moves between 1 and 3 and back, so each slide takes 2400, 1200 or 800
                    // ms in turn.
                    int step = 1;
                    int direction = 1;
                    int duration = 2400 ;

                    @Override
                    public void b(com.a.a.a_2 animation) {
                        // Move the bar back to the left and slide it again, speeding up and slowing down in turns
                        com.a.c.a_2.a(progressView, -progressView.getWidth() / 2);
                        step += direction;
                        g propertyAnimator =
                                g.a(progressView,"x", new float[]{getWidth()});
                        // Integer division, e.g. step 3 gives 2400 / 3 = 800 ms.
                        propertyAnimator.a(duration / step);
                        propertyAnimator.a(this);
                        propertyAnimator.a();

                        // Turning at 1 and 3 keeps step from reaching 0, which would divide by
                        // zero.
                        if (step == 3 || step == 1) {
                            direction *= -1;
                        }
                    }

                    @Override
                    public void a(com.a.a.a_2 animation) {
                    }

                    @Override
                    public void c(com.a.a.a_2 animation) {
                    }
                });
                propertyAnimator.a();
            }
        });
    }
}
