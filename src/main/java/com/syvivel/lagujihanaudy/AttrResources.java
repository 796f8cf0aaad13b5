package com.syvivel.lagujihanaudy;

/**
 * Attribute arrays of the app's custom views, as aapt generates them in R.styleable.
 */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
