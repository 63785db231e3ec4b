/*
 * Stand-in for the Kakao SDK's com.kakao.usermgmt.response.model.UserProfile (Kakao sign-in is not
 * available here): the signed-in Kakao user. The stand-in never has one to hand out.
 */
package com.kakao.usermgmt.response.model;

public class UserProfile {

    private long id;
    private String nickname;
    private String profileImagePath;

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImagePath() {
        return profileImagePath;
    }
}
