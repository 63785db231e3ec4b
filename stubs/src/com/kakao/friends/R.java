/*
 * Stand-in for the Kakao SDK's com.kakao.friends.R class (not available here). The decompiler
 * resolved some of the app's own resources through it; they point at the app's resources.
 */
package com.kakao.friends;

public final class R {

    private R() {
    }

    public static final class id {

        public static final int progress_bar = com.exodus.myloveidol.R.id.progress_bar;

        private id() {
        }
    }

    public static final class string {

        public static final int app_name = com.exodus.myloveidol.R.string.app_name;

        private string() {
        }
    }
}
