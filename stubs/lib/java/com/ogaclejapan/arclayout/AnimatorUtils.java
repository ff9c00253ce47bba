package com.ogaclejapan.arclayout;

import android.animation.PropertyValuesHolder;

/**
 * Stand-in for ArcLayout's AnimatorUtils: only the members this app calls; float property holders
 * for a View's rotation and translation, to feed ObjectAnimator.ofPropertyValuesHolder.
 */
public final class AnimatorUtils {

    private AnimatorUtils() {
    }

    public static PropertyValuesHolder rotation(float... values) {
        return PropertyValuesHolder.ofFloat("rotation", values);
    }

    public static PropertyValuesHolder translationX(float... values) {
        return PropertyValuesHolder.ofFloat("translationX", values);
    }

    public static PropertyValuesHolder translationY(float... values) {
        return PropertyValuesHolder.ofFloat("translationY", values);
    }
}
