/*
 * Only stores the arguments; the reveal itself is built when start() is called.
 */
package io.codetail.animation;

import android.view.View;

/**
 * Stand-in for the io.codetail CircularReveal library (no registry serves it): builds a
 * SupportAnimator that runs the framework's circular reveal.
 */
public class ViewAnimationUtils {

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}
