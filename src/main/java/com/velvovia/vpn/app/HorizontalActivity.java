/*
 * Wraps a subclass's content in a touch-watching frame so the user can drag it to the right and,
 * past a set distance, close the activity; a back press animates it out the same way. Each
 * setContentView overload places the given content, at full size, in a single reused frame and
 * hands that frame to the base class, so contentView refers to the most recently set content. The
 * frame's dispatchTouchEvent decides between vertical movement and a rightward drag and moves the
 * content through setContentOffset. On release the content either snaps back or runs the slide-out
 * animation, whose end calls finishWithSlideOut.
 */
package com.velvovia.vpn.app;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import free.vpn.unblock.proxy.vpnmaster.R;

public class HorizontalActivity extends BaseActivity {
    /**
     * The frame that holds the content; it is null until the first setContentView call, and
     * onBackPressed checks for that.
     */
    protected SwipeLayout swipeLayout;
    /**
     * The view that drags and animations move; setContentOffset and getContentOffset need it to be
     * set.
     */
    protected View contentView;

    @Override
    public void setContentView(int layoutResId) {
        // The frame is created once and then reused; later calls clear its children so only the
        // new content remains.
        if (swipeLayout == null)
            swipeLayout = new SwipeLayout(this);
        else
            swipeLayout.removeAllViews();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the layout root's own layout attributes; the
        // full-size params added below take their place.
        contentView = inflater.inflate(layoutResId, null);
        swipeLayout.addView(contentView, params);
        // The base class receives the frame, not the content, so the swipe handling sits above
        // every view of the layout.
        super.setContentView(swipeLayout);
    }

    @Override
    public void setContentView(View view) {
        if (swipeLayout == null)
            swipeLayout = new SwipeLayout(this);
        else
            swipeLayout.removeAllViews();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentView = view;
        swipeLayout.addView(contentView, params);
        super.setContentView(swipeLayout);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (swipeLayout == null)
            swipeLayout = new SwipeLayout(this);
        else
            swipeLayout.removeAllViews();

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentView = view;
        swipeLayout.addView(contentView, contentParams);
        // The caller's params apply to the frame inside the window, while in this overload the
        // content always fills the frame.
        super.setContentView(swipeLayout, params);
    }

    protected void finishWithSlideOut() {
        finish();
        overridePendingTransition(0, R.anim.base_slide_right_out);
    }

    public void setContentOffset(int offset) {
        // setX() is not available before API 11, so shift the content via its margins there
        if (Build.VERSION.SDK_INT > 10)
            contentView.setX(offset);
        else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            // The negative right margin keeps the width unchanged: an offset of 30 gives a left
            // margin of 30 and a right margin of -30, so the content shifts 30 px without
            // shrinking.
            layoutParams.setMargins(offset, 0, -offset, 0);
            contentView.setLayoutParams(layoutParams);
        }
    }

    public int getContentOffset() {
        // Reads the offset from the same place setContentOffset wrote it: X on newer releases, the
        // left margin otherwise.
        if (Build.VERSION.SDK_INT > 10)
            return (int) contentView.getX();
        else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            return layoutParams.leftMargin;
        }
    }


    /**
     * Moves the content horizontally from one offset to another.
     */
    public class SlideAnimation extends Animation {

        private float fromX;
        private float toX;

        /**
         * Offsets are in pixels; the animation lasts 200 ms, runs once, starts after startOffset
         * ms and slows toward its end.
         */
        public SlideAnimation(int fromX, int toX, int startOffset) {
            this.fromX = fromX;
            this.toX = toX;

            setFillEnabled(false);
            setDuration(200);
            setRepeatCount(0);
            setStartOffset(startOffset);
            setInterpolator(new DecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float dt, Transformation t) {
            // dt is the interpolated progress from 0 to 1; for example, from 120 to 480 at dt 0.5
            // gives 120 + 360 * 0.5 = 300.
            float offset = fromX + ((toX - fromX) * dt);
            // The content view is moved directly on each frame, so the animated frame stays in
            // place while its child shifts.
            setContentOffset((int) offset);
            super.applyTransformation(dt, t);
        }
    }

    @Override
    public void onBackPressed() {
        // Before any setContentView call there is no frame to animate, so the default back
        // handling applies.
        if (swipeLayout == null)
            super.onBackPressed();
        else
            swipeLayout.slideOutAndFinish();
    }


    /**
     * Wraps the content and lets the user swipe it to the right to close the activity.
     */
    private class SwipeLayout extends FrameLayout {

        /**
         * The touch position at ACTION_DOWN, in frame coordinates; later moves are measured
         * against it.
         */
        private int downX;
        private int downY;
        private int moveX;
        private int moveY;
        /**
         * Set once movement is judged vertical; it stops all further tracking until the next
         * ACTION_DOWN.
         */
        private boolean verticalScroll;
        /**
         * Set once a gesture is decided; while verticalScroll stays false, it makes the frame
         * intercept events and move the content.
         */
        private boolean horizontalDrag;
        /**
         * Pixels the finger must travel before a gesture is decided, converted from dp by
         * setDragThreshold.
         */
        private int dragThreshold;
        /**
         * Pixels of horizontal travel at release beyond which the screen slides out instead of
         * snapping back.
         */
        private int swipeThreshold;
        protected SlideAnimation slideAnimation;

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // The parent's result is ignored, so children receive events until a rightward drag is
            // decided, and from then on the frame takes them.
            super.onInterceptTouchEvent(ev);
            return (!verticalScroll && horizontalDrag);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Each gesture starts fresh at ACTION_DOWN, clearing the flags left by the previous
            // one.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = (int) event.getX();
                downY = (int) event.getY();
                verticalScroll = false;
                horizontalDrag = false;
            } else if (!verticalScroll) {
                moveX = (int) event.getX();
                moveY = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        verticalScroll = false;
                        horizontalDrag = false;
                        // With the default 100 dp at density 2, the release must be more than 200
                        // px from the down point; only a rightward release closes, and a leftward
                        // one past the threshold starts no animation.
                        if (Math.abs(moveX - downX) > swipeThreshold) {
                            if (moveX > downX)
                                slideOutAndFinish();
                        } else {
                            // Shorter drags animate the content from its current offset back to 0.
                            slideAnimation = new SlideAnimation(getContentOffset(), 0, 0);
                            startAnimation(slideAnimation);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (horizontalDrag) {
                            dragContent();
                        } else {
                            detectGesture();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Every event goes on to normal dispatch, so interception and the children see it
            // after the state above is updated.
            return super.dispatchTouchEvent(event);
        }

        public void slideOutAndFinish() {
            // Slides from the current offset to the full content width, which moves the content
            // entirely off the right edge.
            slideAnimation = new SlideAnimation(getContentOffset(), contentView.getWidth(), 0);
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The activity finishes only after the content has left the screen.
                    finishWithSlideOut();
                }
            });
            startAnimation(slideAnimation);
        }

        private void detectGesture() {
            // Vertical movement is checked first; past the threshold both flags are set, so
            // interception returns false, tracking stops, and any partial offset is reset to 0.
            if (Math.abs(downY - moveY) > dragThreshold) {
                horizontalDrag = true;
                verticalScroll = true;
                setContentOffset(0);
            } else if ((moveX - downX) > dragThreshold) {
                horizontalDrag = true;
                verticalScroll = false;
            }
        }

        private void dragContent() {
            // The content follows the finger by the rightward distance and is held at 0 when the
            // finger moves back left of the down point.
            if (moveX > downX)
                setContentOffset(moveX - downX);
            else
                setContentOffset(0);
        }

        public void setDragThreshold(int thresholdInDp) {
            dragThreshold = dpToPx(thresholdInDp);
        }

        public void setSwipeThreshold(int thresholdInDp) {
            swipeThreshold = dpToPx(thresholdInDp);
        }

        private void initDefaults() {
            // By default a gesture is decided after 8 dp of movement, and a release beyond 100 dp
            // closes the screen.
            setDragThreshold(8);
            setSwipeThreshold(100);

            verticalScroll = false;
            horizontalDrag = false;

            // Being clickable lets the frame take ACTION_DOWN, so later events of the gesture keep
            // arriving even where no child consumes it.
            setClickable(true);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        public SwipeLayout(Context context) {
            super(context);
            initDefaults();
        }

        private int dpToPx(float dp) {
            // Rounds to the nearest pixel: 8 dp at density 1.5 gives 12 + 0.5, which truncates to
            // 12.
            return (int) ((dp * this.getContext().getResources().getDisplayMetrics().density) + 0.5f);
        }

    }
}
