/*
 * Draws a one-shot reaction to an answer: a smiling star ringed by sixteen sparkles when correct,
 * otherwise a smiling flower that grows on its stem. A `ValueAnimator` started on window attach
 * drives `phase` from 0 to 1 with deceleration, redrawing on each update. `phase` starts at 1, so
 * without motion, or with system animations disabled, the final frame is drawn straight away.
 * `stop` cancels the animation and snaps to the final frame; it runs on detach and whenever the
 * window stops being visible. Every shape is drawn with one shared Paint whose color, style and
 * stroke change between calls.
 */
package com.ralrevia.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class AnswerAnimation extends View {
    /**
     * Unit five-point star centered on the origin with outer radius 1, built once and scaled when
     * drawn.
     */
    static final Path STAR = makeStar();
    static final int[] SPARKLES = { 0xfff8bc29, 0xff36c5b0, 0xff9a73ef, 0xffff8099 };
    final boolean correct, motion;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Animation progress from 0 to 1, where 1 is the resting final frame.
     */
    float phase = 1;
    ValueAnimator animator;

    AnswerAnimation(Context c, boolean correct, boolean motion) {
        super(c);
        this.correct = correct;
        this.motion = motion;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips the animator when motion is off or the system animator scale disables animations,
        // leaving `phase` at 1.
        if (!motion || !ValueAnimator.areAnimatorsEnabled()) {
            return;
        }

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(correct ? 1500L : 1800L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(value -> {
            phase = (float) value.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * Can be called repeatedly: the cancel is skipped once the animator is null, but the view is
     * still reset to phase 1 and redrawn.
     */
    void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        phase = 1f;
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            stop();
        }
    }

    /**
     * Places ten vertices 36 degrees apart starting straight up, alternating outer radius 1 and
     * inner radius .46; for example, i=1 lands at -54 degrees with radius .46.
     */
    static Path makeStar() {
        Path path = new Path();
        for (int i = 0; i < 10; i++) {
            double angle = -Math.PI / 2 + i * Math.PI / 5;
            float radius = i % 2 == 0 ? 1 : .46f;
            float x = (float) Math.cos(angle) * radius;
            float y = (float) Math.sin(angle) * radius;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        path.close();
        return path;
    }

    /**
     * Translates to (x,y) and scales by s, so s is the star's outer radius in pixels. `save` and
     * `restore` keep the transform from affecting later draws.
     */
    static void star(Canvas c, Paint p, float x, float y, float s, int color) {
        p.setColor(color);
        c.save();
        c.translate(x, y);
        c.scale(s, s);
        c.drawPath(STAR, p);
        c.restore();
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float width = getWidth(), height = getHeight();
        // `s` is 28% of the shorter side; for example, a 400x300 view gives center (200,141) and
        // s=84.
        float x = width / 2, y = height * .47f, s = Math.min(width, height) * .28f;
        // The central figure grows from 70% to full size as `phase` goes from 0 to 1, and stays
        // full size without motion.
        float scale = motion ? .7f + phase * .3f : 1;

        if (correct) {
            for (int i = 0; i < 16; i++) {
                float angle = (float) (Math.PI * 2 * i / 16);
                // The sparkle ring widens from 1.6s to 2.25s and is stretched 1.7 in x and
                // squashed .72 in y, making an ellipse wider than tall. Sparkle size cycles
                // through 3, 4 and 5 dp, and colors cycle through `SPARKLES`.
                float distance = s * (1.6f + phase * .65f);
                float sx = x + (float) Math.cos(angle) * distance * 1.7f;
                float sy = y + (float) Math.sin(angle) * distance * .72f;
                star(c, p, sx, sy, (3 + i % 3) * getResources().getDisplayMetrics().density,
                        SPARKLES[i % SPARKLES.length]);
            }

            c.save();
            c.translate(x, y);
            c.scale(scale, scale);
            // A copy drawn 3 scaled units lower, behind the main star, gives it a darker lower
            // edge.
            star(c, p, 0, 3, s, 0xffd88a12);
            star(c, p, 0, 0, s, 0xffffce40);
            p.setColor(0xffffe888);
            c.drawCircle(-s * .18f, -s * .32f, s * .10f, p);
            face(c, 0, 0, s);
            c.restore();
        } else {
            // `grow` runs from .3 to 1 and raises the flower head; for example, a 300-pixel-high
            // view has its base at 264 and its head center at 96 once `phase` reaches 1.
            float grow = .3f + phase * .7f;
            float baseY = height * .88f;
            float centerY = baseY - height * .56f * grow;
            p.setColor(0xff27996a);
            p.setStrokeWidth(s * .13f);
            p.setStrokeCap(Paint.Cap.ROUND);
            c.drawLine(x, baseY, x, centerY, p);
            p.setStyle(Paint.Style.FILL);
            c.drawOval(x - s * .7f, baseY - s * .6f, x, baseY - s * .25f, p);
            c.drawOval(x, baseY - s * .85f, x + s * .7f, baseY - s * .5f, p);
            // Six petals sit 60 degrees apart on a ring of radius .55s around the head center,
            // alternating two colors, with a radius that scales with `grow`.
            for (int i = 0; i < 6; i++) {
                double angle = Math.PI * i / 3;
                p.setColor(i % 2 == 0 ? 0xffffc45c : 0xffffd986);
                c.drawCircle(x + (float) Math.cos(angle) * s * .55f,
                        centerY + (float) Math.sin(angle) * s * .55f,
                        s * .38f * grow, p);
            }
            p.setColor(0xffffeaa5);
            c.drawCircle(x, centerY, s * .48f, p);
            face(c, x, centerY, s * .68f);
        }
    }

    /**
     * Draws two eyes and a smile arc from 15 to 165 degrees. Canvas angles run clockwise from the
     * x-axis, so this is the lower curve. The method ends by restoring FILL style for later
     * drawing.
     */
    void face(Canvas c, float x, float y, float s) {
        p.setColor(0xff594326);
        c.drawCircle(x - s * .22f, y - s * .05f, s * .045f, p);
        c.drawCircle(x + s * .22f, y - s * .05f, s * .045f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * .045f);
        c.drawArc(new RectF(x - s * .23f, y - s * .03f, x + s * .23f, y + s * .27f),
                15, 150, false, p);
        p.setStyle(Paint.Style.FILL);
    }
}
