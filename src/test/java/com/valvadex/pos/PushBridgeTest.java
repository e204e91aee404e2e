package com.valvadex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PushBridgeTest extends TillTestBase {
  static String config(String appId) throws Exception {
    return new JSONObject().put("androidAppId", appId).put("apiKey", "test-key")
        .put("senderId", "4242").put("projectId", "valvadex-test").toString();
  }

  @After
  public void forgetFirebase() {
    FirebaseApp.clearInstancesForTest();
  }

  @Test
  public void pushIsConfiguredGrantedAndClearedAtLogout() throws Exception {
    start(TILL);
    PushBridge push = bridge("ValvadexPush");
    push.configure(config("1:4242:android:aa"));
    idle();
    assertEquals("1:4242:android:aa", FirebaseApp.getInstance().getOptions().getApplicationId());
    push.enable();
    idle();
    assertEquals(MainActivity.PUSH_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
    grant(Manifest.permission.POST_NOTIFICATIONS, MainActivity.PUSH_PERMISSION);
    idle();
    SharedPreferences prefs = PushState.prefs(activity);
    assertTrue(prefs.getString("token", "").startsWith("4242:"));
    assertEquals(prefs.getString("token", ""), lastDetail().getString("token"));

    open("https://web.shop-till.example/logout");
    assertFalse(prefs.getBoolean("grant", false));
    assertNull(prefs.getString("token", null));
  }

  @Test
  public void anotherProjectIsRefusedAndANotificationLaunchIsRecorded() throws Exception {
    start(TILL);
    PushBridge push = bridge("ValvadexPush");
    push.configure(config("1:4242:android:aa"));
    push.configure(config("1:4242:android:bb"));
    idle();
    assertEquals("Restart SHOPFRONT after changing Firebase project", lastDetail().getString("error"));

    controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m-7")
        .putExtra("order", "1042"));
    JSONObject opened = new JSONObject(PushState.prefs(activity).getString("opened", "{}"));
    assertEquals("m-7", opened.getString("google.message_id"));
    assertEquals("1042", opened.getString("order"));
  }
}
