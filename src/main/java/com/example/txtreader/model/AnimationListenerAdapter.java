package com.example.txtreader.model;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener that does nothing, so callers override only what they need.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
