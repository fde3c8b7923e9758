/*
 * One shared instance holds the public state other code reads (isAnimating, animationTarget,
 * preToList) and the two views it animates, mPulseIcon and mMoving. startMoveAnimation scrolls the
 * target into view, starts the flight and posts mArrive on the main looper after MOVE_MS. When
 * there is no tile to fly, mArrive is posted at once, and it turns the flight into the target's
 * install pulse. cancelAnimation and cancelInstallAnimation each remove a pending mArrive first,
 * so a cancelled move never starts the pulse later.
 */
package com.galtenor.kxqp.ui.multiple;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.galtenor.kxqp.GlobalState;

/**
 * The animations that move an app from the main grid into a clone user's grid:
 * - startAnim: the tapped pre-to-list tile's icon pulses (its guide point and front icon hide)
 *   until finishAnim;
 * - startMoveAnimation: the tile flies to its place in the target grid, which is scrolled into
 *   view; on arrival the target pulses while the app installs (GlobalState.installAnimating)
 *   until cancelInstallAnimation. animationTarget is that target while the install runs.
 * isAnimating is true while a pulse or a flight runs; cancelAnimation stops them.
 */
public class MultiAnimationManager {
    private static final long MOVE_MS = 600;
    private static MultiAnimationManager sInstance;

    public boolean preToList;
    public boolean isAnimating;
    public View animationTarget;

    private Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mPulseIcon;
    private View mMoving;

    /**
     * Runs when the flight ends: the flying tile is cleared and isAnimating drops. If a target is
     * still set, GlobalState.installAnimating is raised and the install pulse starts.
     */
    private final Runnable mArrive = new Runnable() {
        @Override
        public void run() {
            if (mMoving != null) {
                mMoving.clearAnimation();
                mMoving = null;
            }
            isAnimating = false;
            if (animationTarget != null) {
                GlobalState.installAnimating = true;
                animationTarget.startAnimation(IconAnimation.pulse(new AlphaAnimation(1f, 0.4f)));
            }
        }
    };

    public static synchronized MultiAnimationManager getInstance() {
        if (sInstance == null) {
            sInstance = new MultiAnimationManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Any earlier pulse is finished first, so only one icon pulses at a time.
     */
    public void startAnim(ImageView icon, ImageView hintPoint, ImageView frontIcon) {
        finishAnim();
        hintPoint.setVisibility(View.GONE);
        frontIcon.setVisibility(View.GONE);
        mPulseIcon = icon;
        isAnimating = true;
        icon.startAnimation(IconAnimation.pulse(new ScaleAnimation(1f, 0.8f, 1f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)));
    }

    public void finishAnim() {
        if (mPulseIcon != null) {
            mPulseIcon.clearAnimation();
            mPulseIcon = null;
        }
        // isAnimating stays true while a flight still runs, since the flag covers both the pulse
        // and the flight.
        isAnimating = mMoving != null;
    }

    /** from may be null (the tile is not on screen): then only the target is brought into view. */
    public void startMoveAnimation(View from, View to, View scrollView) {
        // Both earlier animations are cancelled first, so a new move replaces any flight or
        // install pulse.
        cancelAnimation();
        cancelInstallAnimation();
        animationTarget = to;
        int[] target = new int[2];
        int[] scroller = new int[2];
        to.getLocationInWindow(target);
        scrollView.getLocationInWindow(scroller);
        // Scrolls by the target's vertical offset from the scroll view's top, bringing the target
        // to that top. For example, a target at y 900 and a scroller at y 200 scroll by 700.
        scrollView.scrollBy(0, target[1] - scroller[1]);
        if (from != null) {
            int[] start = new int[2];
            from.getLocationInWindow(start);
            // The target is measured again after the scroll, which changes its window position;
            // the translation is the gap between the two window positions.
            to.getLocationInWindow(target);
            Animation fly = new TranslateAnimation(0f, target[0] - start[0], 0f, target[1] - start[1]);
            fly.setDuration(MOVE_MS);
            // fillAfter keeps the tile drawn at the target until mArrive clears its animation.
            fly.setFillAfter(true);
            mMoving = from;
            isAnimating = true;
            from.startAnimation(fly);
        }
        // With no tile, mArrive is posted without delay and starts the pulse right away.
        mHandler.postDelayed(mArrive, from != null ? MOVE_MS : 0);
    }

    public void cancelAnimation() {
        mHandler.removeCallbacks(mArrive);
        if (mMoving != null) {
            mMoving.clearAnimation();
            mMoving = null;
        }
        finishAnim();
    }

    /**
     * Also removes a pending mArrive, so the pulse cannot start after the cancel.
     */
    public void cancelInstallAnimation() {
        mHandler.removeCallbacks(mArrive);
        if (animationTarget != null) {
            animationTarget.clearAnimation();
            animationTarget = null;
        }
        GlobalState.installAnimating = false;
    }
}
