/*
 * Stand-in for the Kakao SDK's com.kakao.auth.Session (Kakao sign-in is not available here): the
 * current session is never open (it has no access token), and closing it does nothing.
 */
package com.kakao.auth;

public class Session {

    private static final Session CURRENT = new Session();

    private Session() {
    }

    public static Session getCurrentSession() {
        return CURRENT;
    }

    public boolean isOpened() {
        return false;
    }

    public String getAccessToken() {
        return null;
    }

    public void close() {
    }
}
