/*
 * Stand-in for the Kakao SDK's com.kakao.usermgmt.callback.MeResponseCallback (Kakao sign-in is not
 * available here): the answer to UserManagement.requestMe.
 */
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.model.UserProfile;

public abstract class MeResponseCallback {

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();

    public abstract void onSuccess(UserProfile userProfile);

    public abstract void onFailure(ErrorResult errorResult);
}
