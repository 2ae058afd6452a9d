/*
 * Turns horizontal touch gestures on a SwipeLinearLayout into translation animations that either
 * slide the layout right to its closed position or slide it back to zero to reveal it. onTouch
 * records the starting raw X and a VelocityTracker on down. It animates on every move where
 * horizontal speed beats vertical speed. On up it chooses dismiss, reveal or click from the fling
 * speed or from a 100-pixel travel. The layout's onClosed fires when the dismiss animation ends,
 * and onOpened fires when the reveal animation starts.
 */
package com.fenberen.component;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class SwipeLinearLayoutTouchListener implements View.OnTouchListener {

    /**
     * 向右偏移
     */
    private float rightOffset = 0;

    /**
     * Duration in milliseconds used by both the dismiss and the reveal animation.
     */
    private long animationTime;

    /**
     * The constructor overwrites the initial 1 with the layout's current width, which is 0 if the
     * layout has not been measured yet.
     */
    private int viewWidth = 1;

    private SwipeLinearLayout swipeLinearLayout;

    /**
     * Fling bounds in pixels per second, scaled for screen density and compared against the
     * tracker's speeds on ACTION_UP.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private long configShortAnimationTime;

    /**
     * Non-null only between a down and the matching up; move and up events that arrive while it is
     * null are ignored.
     */
    private VelocityTracker velocityTracker;

    private float downX;

    public SwipeLinearLayoutTouchListener(SwipeLinearLayout swipeLinearLayout) {

        ViewConfiguration vc = ViewConfiguration.get(swipeLinearLayout.getContext());

        // 移动一定的速度的阈值，快于此速度的为移动，慢于此速度的不作为移动处理
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity();

        // 最大滑动速度阈值，快于此速度的不作为快速滑动处理
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        // Kept separately so setAnimationTime can fall back to it.
        this.configShortAnimationTime =
            swipeLinearLayout.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        animationTime = configShortAnimationTime;

        this.swipeLinearLayout = swipeLinearLayout;

        this.viewWidth = swipeLinearLayout.getWidth();

    }

    public void setAnimationTime(long animationTime) {

        // Zero or negative values restore the platform short animation time, so a zero-length
        // animation cannot be set.
        if (animationTime > 0) {
            this.animationTime = animationTime;
        }
        else {
            this.animationTime = configShortAnimationTime;
        }
    }

    public void setRightOffset(float rightOffset) {
        this.rightOffset = rightOffset;
    }

    /**
     * True slides the view to the closed position, and false slides it back to translationX 0.
     */
    public void generateAnimate(final View view, final boolean isSwipeRight) {
        if (!isSwipeRight) {
            generateRevealAnimate(view);
        }
        else {
            generateDismissAnimate(view);
        }
    }

    private void generateDismissAnimate(final View view) {
        // The int cast truncates, so a width of 720 with an offset of 120.5 gives 599; alpha(1)
        // keeps the view fully opaque while it moves.
        int moveTo = (int) (viewWidth - rightOffset);
        ViewPropertyAnimator.animate(view).translationX(moveTo).alpha(1).setDuration(animationTime)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    swipeLinearLayout.onClosed();
                }
            });
    }

    private void generateRevealAnimate(final View view) {
        ViewPropertyAnimator.animate(view).translationX(0).setDuration(animationTime)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {

                    // onOpened is reported when the reveal animation starts, before the view has
                    // moved back.
                    swipeLinearLayout.onOpened();
                }
            });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Re-reads the width on each touch until the layout reports a real size, because the width
        // captured at construction may be 0.
        if (viewWidth < 2) {
            viewWidth = swipeLinearLayout.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            // Raw screen coordinates keep deltaX independent of the view's own translation while
            // it animates.
            downX = motionEvent.getRawX();
            // Releases a tracker left over from a gesture whose up never arrived.
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(motionEvent);

            break;
        }

        case MotionEvent.ACTION_UP: {

            if (velocityTracker == null) {
                break;
            }

            final float deltaX = motionEvent.getRawX() - downX;

            velocityTracker.addMovement(motionEvent);
            // Units of 1000 give pixels per second, the same units as the fling bounds.
            velocityTracker.computeCurrentVelocity(1000);
            final float velocityX = Math.abs(velocityTracker.getXVelocity());
            final float velocityY = Math.abs(velocityTracker.getYVelocity());

            final boolean checkDismiss;

            // This is a fling when horizontal speed lies within the bounds and beats vertical
            // speed; the sign of the X velocity then picks the direction, so +1500 px/s dismisses.
            if (minFlingVelocity <= velocityX && velocityX <= maxFlingVelocity && velocityY < velocityX) {
                // dismiss view
                checkDismiss = velocityTracker.getXVelocity() > 0;
            }
            else if (Math.abs(deltaX) > 100) {

                // For a slow drag, more than 100 pixels of travel decides by direction: -150
                // reveals and +150 dismisses.
                checkDismiss = deltaX > 0;
            }
            else {
                // Neither a fling nor a long drag, so the gesture counts as a tap: the layout's
                // onClick is called and a reveal is requested.
                checkDismiss = false;
                swipeLinearLayout.onClick();
            }

            // The animation runs only when the layout's isClicked returns false.
            if (!swipeLinearLayout.isClicked()) {
                generateAnimate(swipeLinearLayout, checkDismiss);
            }
            // Releasing the tracker and clearing downX makes later move or up events without a
            // fresh down be ignored.
            velocityTracker.recycle();
            velocityTracker = null;
            downX = 0;
            break;
        }

        case MotionEvent.ACTION_MOVE: {

            if (velocityTracker == null) {
                break;
            }
            velocityTracker.addMovement(motionEvent);
            velocityTracker.computeCurrentVelocity(1000);
            final float velocityX = Math.abs(velocityTracker.getXVelocity());
            final float velocityY = Math.abs(velocityTracker.getYVelocity());
            float deltaX = motionEvent.getRawX() - downX;
            boolean userRight = false, move = false;
            // Only moves that are more horizontal than vertical start an animation, and the sign
            // of the travel since down picks the direction.
            if (velocityY < velocityX) {
                userRight = deltaX > 0;
                move = true;
            }

            if (move) {
                deltaX = userRight ? viewWidth - rightOffset : 0;
                move(deltaX, userRight);
            }
            // Move events are consumed; down and up break out to the final return false, so the
            // view's own touch handling still sees them.
            return true;
        }

        default:
            // Other actions, such as cancel, leave the tracker in place until the next down
            // recycles it.
            return false;
        }

        return false;
    }

    /**
     * Starts the closing animation when isRight is true and the reveal animation otherwise.
     */
    public void move(float moveTo, boolean isRight) {
        generateAnimate(swipeLinearLayout, isRight);
    }
}
