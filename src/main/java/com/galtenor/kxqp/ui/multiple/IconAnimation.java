/*
 * All timing goes through one main-looper Handler. Each finite animation posts an end Runnable
 * that clears its view and resets state. Restarting an animation first removes its pending end, so
 * only the latest end fires. The view fields hold the tile now animating and are cleared when that
 * animation ends, and stop runs any pending ends at once instead of waiting. The adapter passed in
 * is redrawn when a result finishes.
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
import android.widget.TextView;

import com.galtenor.kxqp.GlobalState;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

/**
 * The tile animations of one app grid:
 * - launch: the tapped tile pulses until the launch is over (stopLaunchAnim);
 * - add: a recommended tile being added pulses (startRecommAnim) until the adapter reports the
 *   result; the result then plays once (a zoom on success, a shake on failure), and a success
 *   leaves the new tile's entry animation due (hasLastUseAnim);
 * - entry: the newest tile zooms in (startLastUseAnim); its end clears GlobalState.isAnimating,
 *   which the adapter set to lock the grid meanwhile.
 * The "playing" flag (setPlaying/isLaunching) marks that the app being installed is to be
 * started as soon as its install is over. The ends are timed on the main thread, so they come
 * whether or not the tile is drawn.
 */
public class IconAnimation {
    /**
     * Durations in milliseconds: one half-cycle of a pulse, the whole result play, and the entry
     * zoom.
     */
    private static final long PULSE_MS = 500;
    private static final long RESULT_MS = 400;
    private static final long ENTRY_MS = 600;

    private final AppShortcutGridAdapter mAdapter;
    /**
     * Posting to the main looper keeps the end Runnables on the UI thread that owns the views and
     * the GlobalState flags.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mPlaying;
    private View mLaunchView;
    /**
     * Survives stopInstallAnim, which only clears its animation, because showResult still plays
     * the result on it; only showResult and stop set it to null.
     */
    private View mInstallView;
    private TextView mInstallName;
    /**
     * 0 until setResult is called; showResult reads it and resets it to 0.
     */
    private int mResult;
    private View mResultView;
    private boolean mLastUseAnim;
    private View mLastUseView;

    /**
     * Ends the result play: the view's animation is cleared and the whole adapter is redrawn, so
     * the tile shows its new state.
     */
    private final Runnable mResultEnd = new Runnable() {
        @Override
        public void run() {
            if (mResultView != null) {
                mResultView.clearAnimation();
                mResultView = null;
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Ends the entry zoom and unlocks the grid by clearing GlobalState.isAnimating; stop also runs
     * it directly.
     */
    private final Runnable mEntryEnd = new Runnable() {
        @Override
        public void run() {
            if (mLastUseView != null) {
                mLastUseView.clearAnimation();
                mLastUseView = null;
            }
            mLastUseAnim = false;
            GlobalState.isAnimating = false;
        }
    };

    public IconAnimation(Context context, AppShortcutGridAdapter adapter) {
        mAdapter = adapter;
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
    }

    public boolean isLaunching() {
        return mPlaying;
    }

    /**
     * info and isPrivate are not read. Only one tile pulses at a time, because the previous one is
     * stopped first.
     */
    public void startLaunchAnim(GaltenorAppInfo info, View view, boolean isPrivate) {
        stopLaunchAnim();
        mLaunchView = view;
        view.startAnimation(pulse(new AlphaAnimation(1f, 0.4f)));
    }

    public void stopLaunchAnim() {
        if (mLaunchView != null) {
            mLaunchView.clearAnimation();
            mLaunchView = null;
        }
    }

    /**
     * position is not read. mResult is reset so that a result from an earlier add cannot carry
     * into this one.
     */
    public void startRecommAnim(View view, int position, TextView name) {
        stopInstallAnim();
        mInstallView = view;
        mInstallName = name;
        mResult = 0;
        view.startAnimation(pulse(new ScaleAnimation(1f, 0.85f, 1f, 0.85f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)));
        name.startAnimation(pulse(new AlphaAnimation(1f, 0.3f)));
    }

    public void stopInstallAnim() {
        if (mInstallView != null) {
            mInstallView.clearAnimation();
        }
        if (mInstallName != null) {
            mInstallName.clearAnimation();
            mInstallName = null;
        }
    }

    /** 1 = the add succeeded, -1 = it failed. */
    public void setResult(int result) {
        mResult = result;
    }

    public void showResult() {
        boolean success = mResult == 1;
        mResult = 0;
        if (success) {
            mLastUseAnim = true;
        }
        // A pending end from an earlier result is cancelled, so it cannot clear the new play
        // early.
        mHandler.removeCallbacks(mResultEnd);
        mResultView = mInstallView;
        mInstallView = null;
        if (mResultView != null) {
            // Any value other than 1 plays the shake, including 0 when setResult was never called.
            Animation end = success
                    ? new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                    : new TranslateAnimation(-12f, 12f, 0f, 0f);
            // Each leg lasts RESULT_MS / 4 = 100 ms, and 3 repeats give 4 legs, 400 ms in all,
            // which matches the end posted below.
            end.setDuration(RESULT_MS / 4);
            end.setRepeatCount(3);
            end.setRepeatMode(Animation.REVERSE);
            mResultView.startAnimation(end);
        }
        // The end is posted even when there is no view, so the adapter is always redrawn once.
        mHandler.postDelayed(mResultEnd, RESULT_MS);
    }

    public boolean hasLastUseAnim() {
        return mLastUseAnim;
    }

    /**
     * Only cell is animated, zooming from scale 0 to 1 about its centre; hintPoint, name and
     * frontIcon are not read.
     */
    public void startLastUseAnim(View cell, ImageView hintPoint, TextView name, ImageView frontIcon) {
        mHandler.removeCallbacks(mEntryEnd);
        mLastUseView = cell;
        Animation zoom = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoom.setDuration(ENTRY_MS);
        cell.startAnimation(zoom);
        mHandler.postDelayed(mEntryEnd, ENTRY_MS);
    }

    /**
     * Stops whatever tile animation runs (Back does this); true when one was running. A pending
     * entry animation ends at once, so the grid is unlocked.
     */
    public boolean stop() {
        // Computed before the stops run, because they clear the fields it reads.
        boolean stopped = mLaunchView != null || mInstallView != null || mResultView != null
                || mLastUseView != null;
        stopLaunchAnim();
        stopInstallAnim();
        // stopInstallAnim keeps mInstallView, so it is dropped here to end the add.
        mInstallView = null;
        if (mResultView != null) {
            mHandler.removeCallbacks(mResultEnd);
            // The posted copy is removed and the end is run now, so the adapter redraws at once
            // and the end cannot run twice.
            mResultEnd.run();
        }
        if (mLastUseView != null) {
            mHandler.removeCallbacks(mEntryEnd);
            mEntryEnd.run();
        }
        return stopped;
    }

    /** The grid's screen is no longer shown: the animations stop, the flags stay. */
    public void release() {
        stop();
    }

    /**
     * Shared with MultiAnimationManager. REVERSE with INFINITE repeats swings the view back and
     * forth every PULSE_MS until its animation is cleared.
     */
    static Animation pulse(Animation animation) {
        animation.setDuration(PULSE_MS);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }
}
