/*
 * Stand-in for the Vungle SDK's R class (not available here). The decompiler resolved one of the
 * app's own view ids through it; it points at the app's id.
 */
package com.vungle.warren;

public final class R {

    private R() {
    }

    public static final class id {

        public static final int image = com.exodus.myloveidol.R.id.image;

        private id() {
        }
    }
}
