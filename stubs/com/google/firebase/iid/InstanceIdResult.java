// Stand-in for Firebase's instance id result (see FirebaseInstanceId): only the member the app calls.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
