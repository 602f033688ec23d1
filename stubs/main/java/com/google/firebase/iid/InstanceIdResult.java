package com.google.firebase.iid;

/**
 * Stand-in for Firebase's InstanceIdResult (stubs/, see README): the token that
 * FirebaseInstanceId.getInstanceId() hands over.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
