package com.dravolia;

/** Styleable arrays under the names the views read them by. */
final class AppAttrs {

    private AppAttrs() {
    }

    static final class Styleables {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleables() {
        }
    }
}
