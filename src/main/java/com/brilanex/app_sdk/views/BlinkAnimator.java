/*
 * Makes a view blink by chaining three alpha animations through their end listeners, so each
 * finished stage starts the next one and the last stage restarts the first. A call begins with the
 * full-opacity hold, so the view stays visible for a second before its first fade. Before starting
 * the next stage, each listener checks that the view still has an animation, which is how a
 * caller's clearAnimation() ends the loop after the current stage.
 */
package com.brilanex.app_sdk.views;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Singleton that cycles a view through a fade-out (750 ms), a fade-in (500 ms) and a full-opacity
 * hold (1000 ms). The cycle repeats for as long as the view keeps an animation attached. Each
 * stage fills after, so a finished stage stays attached until the next one replaces it, and only
 * clearAnimation() detaches it.
 */
public class BlinkAnimator {

    public static int defaultFps = 30;

    /**
     * Created lazily by getInstance(); the object holds no fields of its own, so all callers share
     * it.
     */
    private static BlinkAnimator instance = null;

    private BlinkAnimator() {
    }

    public static BlinkAnimator getInstance() {
        if ( instance == null )
            instance = new BlinkAnimator();
        return instance;
    }

    /**
     * Each call builds new stage objects whose listeners capture this view, so separate views can
     * blink at once, each with its own chain.
     */
    public void blink(final View view) {
        final AlphaAnimation stage1 = new AlphaAnimation(1.0f, 0.0f);
        stage1.setDuration(750);
        final AlphaAnimation stage2 = new AlphaAnimation(0.0f, 1.0f);
        stage2.setDuration(500);
        // Animating from 1 to 1 changes nothing visible; it only acts as a timed pause at full
        // opacity between cycles.
        final AlphaAnimation stage3 = new AlphaAnimation(1.0f, 1.0f);
        stage3.setDuration(1000);
        // Filling after keeps getAnimation() non-null once a stage ends, so the listeners' checks
        // pass; it also holds the view at alpha 0 between the fade-out and the fade-in.
        stage1.setFillAfter(true);
        stage2.setFillAfter(true);
        stage3.setFillAfter(true);

        stage1.setAnimationListener(new Animation.AnimationListener() {
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        public void onAnimationEnd(Animation animation) {
                                            if (view.getAnimation() != null)
                                                view.startAnimation(stage2);
                                        }
                                    }
        );
        stage2.setAnimationListener(new Animation.AnimationListener() {
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        public void onAnimationEnd(Animation animation) {
                                            if (view.getAnimation() != null)
                                                view.startAnimation(stage3);
                                        }
                                    }
        );
        stage3.setAnimationListener(new Animation.AnimationListener() {
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        public void onAnimationEnd(Animation animation) {
                                            if (view.getAnimation() != null)
                                                view.startAnimation(stage1);
                                        }
                                    }
        );
        view.startAnimation(stage3);
    }
}
