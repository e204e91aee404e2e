/*
 * Initialises Firebase at process start from a saved JSON config, if it has an androidAppId, then
 * calls PushState.renew. Any startup failure is swallowed so the app still launches.
 */
package com.valvadex.pos;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

public final class ValvadexApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    try {
      SharedPreferences prefs = PushState.prefs(this);
      JSONObject config = new JSONObject(prefs.getString("firebase", "{}"));
      if (config.has("androidAppId")) initialise(config);
      PushState.renew(this);
    } catch (Exception ignored) {
    }
  }

  FirebaseApp initialise(JSONObject config) throws Exception {
    FirebaseOptions options = new FirebaseOptions.Builder()
        .setApplicationId(config.getString("androidAppId"))
        .setApiKey(config.getString("apiKey"))
        .setGcmSenderId(config.getString("senderId"))
        .setProjectId(config.getString("projectId"))
        .build();
    // getInstance throws IllegalStateException when no default app exists, which leads to
    // initialising one; an existing app is reused only if its application id matches, and
    // otherwise an exception asks for a restart.
    try {
      FirebaseApp current = FirebaseApp.getInstance();
      if (!current.getOptions().getApplicationId().equals(options.getApplicationId())) {
        throw new Exception("Restart SHOPFRONT after changing Firebase project");
      }
      return current;
    } catch (IllegalStateException ignored) {
      return FirebaseApp.initializeApp(this, options);
    }
  }
}
