// Stand-in for Firebase's push message (see FirebaseMessagingService): the app reads none of its members.
package com.google.firebase.messaging;

public class RemoteMessage {
}
