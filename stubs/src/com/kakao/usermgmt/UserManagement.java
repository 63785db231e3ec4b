/*
 * Stand-in for the Kakao SDK's com.kakao.usermgmt.UserManagement (Kakao sign-in is not available
 * here): no Kakao session is ever open, so asking for the signed-in user answers that it is closed.
 */
package com.kakao.usermgmt;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.MeResponseCallback;

public class UserManagement {

    private UserManagement() {
    }

    public static void requestMe(MeResponseCallback callback) {
        callback.onSessionClosed(new ErrorResult());
    }
}
