/*
 * Makes the BaseProgressBar indeterminate: it sets the progress to 60 and slides progressView
 * across the width over and over. The setup is posted rather than run in the constructor so that
 * getWidth, which the slide uses as its target, is read later. Each slide's end listener starts a
 * new slide from the left, and the duration follows the cycle traced below.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import free.vpn.unblock.proxy.vpnmaster.R;

public class ProgressBarIndeterminate extends BaseProgressBar {

    public ProgressBarIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the constructor getWidth is still 0, so the animation target is read inside this
        // posted runnable instead.
        this.post(new Runnable() {

            @Override
            public void run() {
                setProgress(60);
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.progress_indeterminate_animation);
                progressView.startAnimation(anim);

                ObjectAnimator propertyAnimator =
                        ObjectAnimator.ofFloat(progressView,"x", new float[]{getWidth()});
                propertyAnimator.setDuration(2400L);
                propertyAnimator.addListener(new Animator.AnimatorListener() {

                    // step divides the 2400 ms base duration, and direction says whether step
                    // rises or falls next. Both live in this one listener, which is added to each
                    // new animator, so their values carry from one slide to the next.
                    int step = 1;
                    int direction = 1;
                    int duration = 2400 ;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Move the bar back to the left and slide it again, speeding up and slowing down in turns
                        ViewHelper.setX(progressView, -progressView.getWidth() / 2);
                        // Starting from step 1 and direction 1, successive ends give steps 2, 3,
                        // 2, 1, 2, and so on, which means durations of 1200, 800, 1200, 2400 and
                        // 1200 ms. The direction flips each time step reaches 3 or 1.
                        step += direction;
                        ObjectAnimator propertyAnimator =
                                ObjectAnimator.ofFloat(progressView,"x", new float[]{getWidth()});
                        propertyAnimator.setDuration(duration / step);
                        propertyAnimator.addListener(this);
                        propertyAnimator.start();

                        if (step == 3 || step == 1) {
                            direction *= -1;
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                propertyAnimator.start();
            }
        });
    }
}
