package com.valvadex.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the till as Android would and reads what the page would be told. */
@RunWith(RobolectricTestRunner.class)
public abstract class TillTestBase {
  static final String TILL = MainActivity.HOME;
  ActivityController<MainActivity> controller;
  MainActivity activity;

  MainActivity start(String link) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    idle();
    return activity;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the UI thread until work of other threads has posted what the check waits for. */
  static void await(java.util.function.BooleanSupplier check) throws InterruptedException {
    for (int i = 0; i < 500 && !check.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
  }

  @SuppressWarnings("unchecked")
  <T> T bridge(String name) {
    return (T) shadowOf(activity.web).getJavascriptInterface(name);
  }

  /** The user allows the permission that the activity asked for with this code. */
  void grant(String permission, int code) {
    shadowOf(activity.getApplication()).grantPermissions(permission);
    activity.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
  }

  WebViewClient client() {
    return shadowOf(activity.web).getWebViewClient();
  }

  /** Loads a page as the WebView would: page start, then the URL. */
  void open(String url) {
    client().onPageStarted(activity.web, url, null);
    activity.web.loadUrl(url);
  }

  String lastScript() {
    return shadowOf(activity.web).getLastEvaluatedJavascript();
  }

  /** The detail of the last CustomEvent dispatched to the page. */
  JSONObject lastDetail() throws Exception {
    String script = lastScript();
    return new JSONObject(script.substring(script.indexOf("detail:") + 7, script.lastIndexOf("}));")));
  }

  static String base64(byte[] data) {
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  static WebResourceRequest get(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
