/*
 * Plays show, hide, slide and spin animations on views, and moves and scales one view toward
 * another's bounds. The show and hide helpers act only when the view's visibility is the opposite
 * of the goal, so repeated calls do nothing. Hiding sets INVISIBLE only once the animation ends.
 * The two RectF fields are reused by every morphTo call.
 */
package com.velvovia.vpn.ui;

import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {
	/**
	 * accelerate shares the value 1 with accelerateDecelerate, and decelerate shares 2 with
	 * bounce, so the two groups cannot be told apart by value.
	 */
	public final int accelerate = 1;
	public final int decelerate = 2;
	public final int none = -1;

	public final int linear = 0;
	public final int accelerateDecelerate = 1;
	public final int bounce = 2;
	public final int overshoot = 3;
	public final int anticipate = 4;
	public final int anticipateOvershoot = 5;
	public final int easeIn = 6;
	public final int easeOut = 7;

	private class HideOnEndListener implements Animation.AnimationListener {
		private View target;

		public HideOnEndListener(View target) {
			this.target = target;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// INVISIBLE keeps the view's layout space, unlike GONE, so neighbouring views do not
			// shift when the hide finishes.
			target.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	private RectF fromRect = new RectF();
	private RectF toRect = new RectF();

	/**
	 * Picks an interpolator by type, then sets the duration and start delay. A type with no case,
	 * such as none (-1), keeps the animation's default interpolator; show and hide always pass
	 * none.
	 */
	private void configure(Animation anim, int type, long duration, long delay) {
		switch (type) {
		case linear:
			anim.setInterpolator(new LinearInterpolator());
			break;
		case accelerateDecelerate:
			anim.setInterpolator(new AccelerateInterpolator());
			break;
		case bounce:
			anim.setInterpolator(new DecelerateInterpolator());
			break;
		case overshoot:
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
		case anticipate:
			anim.setInterpolator(new BounceInterpolator());
			break;
		case anticipateOvershoot:
			anim.setInterpolator(new OvershootInterpolator());
			break;
		case easeIn:
			anim.setInterpolator(new AnticipateInterpolator());
			break;
		case easeOut:
			anim.setInterpolator(new AnticipateOvershootInterpolator());
			break;
		}
		anim.setDuration(duration);
		anim.setStartOffset(delay);
	}

	private void showWithAnimation(View target, Animation anim, long duration,
			long delay) {
		if (target.getVisibility() == View.GONE
				|| target.getVisibility() == View.INVISIBLE) {
			configure(anim, none, duration, delay);
			target.setVisibility(View.VISIBLE);
			target.startAnimation(anim);
		}
	}

	private void hideWithAnimation(View target, Animation anim, long duration,
			long delay) {
		if (target.getVisibility() == View.VISIBLE) {
			configure(anim, none, duration, delay);
			anim.setAnimationListener(new HideOnEndListener(target));
			target.startAnimation(anim);
		}
	}

	public void fadeIn(View target, long duration, long delay) {
		Animation anim = new AlphaAnimation(0, 1);
		showWithAnimation(target, anim, duration, delay);
	}

	public void fadeOut(View target, long duration, long delay) {
		Animation anim = new AlphaAnimation(1, 0);
		hideWithAnimation(target, anim, duration, delay);
	}

	public void slideIn(View target, long duration, long delay) {
		// The view starts one parent height below its place (Y fraction 1) and ends at its layout
		// position (0).
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f,
				Animation.RELATIVE_TO_PARENT, 0f);
		showWithAnimation(target, anim, duration, delay);
	}

	public void slideOut(View target, long duration, long delay) {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 1f);
		hideWithAnimation(target, anim, duration, delay);
	}

	public void startRotation(View target) {
		Animation anim;
		anim = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		// It repeats forever with no end listener, so it only stops when the view's animation is
		// cleared or replaced.
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(2000);
		target.startAnimation(anim);
	}

	public void morphTo(View view, View targetView, float progress,
			float bottomOffset) {
		copyBounds(fromRect, view);
		copyBounds(toRect, targetView);
		// Scale grows linearly from 1 at progress 0 to the size ratio at progress 1. A 100 px view
		// moving toward a 200 px target at progress 0.5 gets 1 + (2 - 1) * 0.5 = 1.5.
		float scaleX = 1f + (toRect.width() / fromRect.width() - 1f) * progress;
		float scaleY = 1f + (toRect.height() / fromRect.height() - 1f)
				* progress;
		// Left plus right is twice the centre, so this is the gap between centres times progress.
		// For bounds 0..100 moving toward 100..300, (400 - 100) * 0.5 * 0.5 = 75, which is half
		// the 150 px gap.
		float extraX = ((toRect.left + toRect.right - fromRect.left - fromRect.right))
				* progress * .5f;

		float extraY = (toRect.top + toRect.bottom - fromRect.top - fromRect.bottom)
				* progress * .5f;

		view.setTranslationX(extraX);
		view.setTranslationY(extraY - bottomOffset);
		view.setScaleX(scaleX);
		view.setScaleY(scaleY);
	}

	/**
	 * Layout bounds ignore any translation or scale already applied, so repeated morphTo calls
	 * start from the same rectangle instead of compounding.
	 */
	private RectF copyBounds(RectF rect, View view) {
		rect.set(view.getLeft(), view.getTop(), view.getRight(),
				view.getBottom());
		return rect;
	}
}
