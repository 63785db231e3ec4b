/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId (Firebase is not available here): no push
 * token is ever issued, so getToken() returns null, as the real one does before it has a token.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
