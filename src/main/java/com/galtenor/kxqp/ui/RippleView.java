/*
 * Draws one white filled circle that grows from a start point to the farthest corner while it
 * fades, restarting every 1.2 seconds until stopped. startRipple drives a repeating animator whose
 * value sets both radius and alpha; stopRipple cancels it and clears the drawing.
 */
package com.galtenor.kxqp.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Launch overlay: rings that grow from a start point and fade out until stopRipple.
 */
public class RippleView extends View {
    private static final long DURATION = 1200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float centerX;
    private float centerY;
    /**
     * Runs from 0 to 1 within each repeat and sets both the size and the fade of the circle.
     */
    private float fraction;

    public RippleView(Context context) {
        super(context);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Starts the ripple at (x, y) in this view's coordinates, replacing a running one. */
    public void startRipple(int x, int y) {
        // Stopping first cancels any running animator, so two animators never update the view at
        // once.
        stopRipple();
        centerX = x;
        centerY = y;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
            // A null animator is what makes onDraw draw nothing.
            animator = null;
        }
        fraction = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        // The ring reaches the farthest corner of the view and fades while it grows.
        float maxRadius = (float) Math.hypot(Math.max(centerX, getWidth() - centerX),
                Math.max(centerY, getHeight() - centerY));
        // Alpha falls from 96 to 0, so fraction 0.5 gives 48; in a 100 by 200 view with its center
        // at (30, 50), the radius reaches hypot(70, 150), about 165.5.
        paint.setAlpha((int) (96 * (1f - fraction)));
        canvas.drawCircle(centerX, centerY, maxRadius * fraction, paint);
    }
}
