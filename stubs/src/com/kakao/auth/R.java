/*
 * Stand-in for the Kakao SDK's com.kakao.auth.R class (not available here). The decompiler
 * resolved some of the app's own view ids through it; they point at the app's ids.
 */
package com.kakao.auth;

public final class R {

    private R() {
    }

    public static final class id {

        public static final int title = com.exodus.myloveidol.R.id.title;
        public static final int icon = com.exodus.myloveidol.R.id.icon;

        private id() {
        }
    }
}
