/*
 * STAND-IN for Firebase Cloud Messaging's FirebaseMessaging, compiled with the app. The real class
 * needs Google Play services on the device and Google's push servers, and neither can be had here.
 * It keeps only the members that PushState calls: it refuses (IllegalStateException) when no
 * default FirebaseApp is initialised, and otherwise issues a token for that app's sender id that
 * stays until it is deleted. No message is ever delivered.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
  private static FirebaseMessaging instance;
  private final FirebaseApp app;
  private String token;

  private FirebaseMessaging(FirebaseApp app) {
    this.app = app;
  }

  public static synchronized FirebaseMessaging getInstance() {
    FirebaseApp app = FirebaseApp.getInstance();
    if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
    return instance;
  }

  public synchronized Task<String> getToken() {
    if (token == null) token = app.getOptions().getGcmSenderId() + ":" + UUID.randomUUID();
    return Tasks.forResult(token);
  }

  public synchronized Task<Void> deleteToken() {
    token = null;
    return Tasks.forResult(null);
  }
}
