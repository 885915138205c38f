// Stand-in for Firebase's instance id, whose push server and the phone's Google Play services
// can't be had here: only the members the app calls. The token is made here, random, and kept
// for the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Already complete here; Firebase's task completes only after its server answers.
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
