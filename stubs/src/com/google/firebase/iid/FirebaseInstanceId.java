/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId (Firebase is not available here): no push
 * token is ever issued, so getToken() returns null, as the real one does before it has a token.
 * Only test code may set issuedToken, to stand for a token that Firebase would have issued to the device.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** The token issued to this device; null: none (only test code sets it). */
    public static volatile String issuedToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return issuedToken;
    }
}
