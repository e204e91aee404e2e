package com.valvadex.pos;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the push grant, the push token and the last opened notification. */
final class PushState {
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("valvadex_push", Context.MODE_PRIVATE);
  }

  static boolean allowed(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    return manager != null && manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33
        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED);
  }

  static void clearGrant(Context context) {
    prefs(context).edit().remove("grant").remove("token").apply();
    try {
      FirebaseMessaging.getInstance().deleteToken();
    } catch (IllegalStateException noFirebase) {
      // Without a default FirebaseApp there is no token to delete.
    }
  }

  /** Returns the token request, or null when no grant, permission or FirebaseApp allows one. */
  static Task<String> renew(Context context) {
    if (!prefs(context).getBoolean("grant", false) || !allowed(context)) return null;
    try {
      return FirebaseMessaging.getInstance().getToken().addOnSuccessListener(
          token -> prefs(context).edit().putString("token", token).apply());
    } catch (IllegalStateException noFirebase) {
      return null;
    }
  }

  /** Records a launch from a push notification, whose FCM data arrives as intent extras. */
  static void opened(Context context, Intent intent) {
    Bundle extras = intent == null ? null : intent.getExtras();
    if (extras == null || extras.getString("google.message_id") == null) return;
    try {
      JSONObject data = new JSONObject();
      for (String key : extras.keySet()) {
        if (extras.get(key) instanceof String) data.put(key, extras.getString(key));
      }
      data.put("openedAt", System.currentTimeMillis());
      prefs(context).edit().putString("opened", data.toString()).apply();
    } catch (JSONException ignored) {
    }
  }
}
