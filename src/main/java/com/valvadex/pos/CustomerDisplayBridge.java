/*
 * Lets the checkout page mirror its state on a secondary presentation display as large text. show
 * parses the page's JSON into text through CustomerDisplayText, creates a Presentation on the
 * first presentation display when none is showing, and restarts an eight-second timer that hides
 * it unless show comes again. The display is kept only while the WebView is on a trusted /app,
 * /till or local page and neither lock flag is set; otherwise show hides it.
 */
package com.valvadex.pos;

import android.app.Presentation;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CustomerDisplayBridge {
  private static final long DISPLAY_TIMEOUT_MS = 8_000L;
  private final MainActivity host;
  private final DisplayManager displays;
  private Presentation presentation;
  private TextView panel;
  private String lastData;
  /**
   * One Runnable instance, so removeCallbacks can cancel the pending timeout.
   */
  private final Runnable expire = this::hide;

  CustomerDisplayBridge(MainActivity host) {
    this.host = host;
    this.displays = host.getSystemService(DisplayManager.class);
  }

  @JavascriptInterface public boolean available() {
    return displays != null && displays.getDisplays(
        DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
  }

  private boolean active() {
    // Either lock flag or a finishing activity makes the next show hide the display.
    if (host.web == null || host.nativeLocked || host.authScreenLocked || host.isFinishing()) return false;
    String current = host.web.getUrl();
    if (current == null) return false;
    Uri uri = Uri.parse(current);
    String path = uri.getPath();
    return MainActivity.trusted(uri)
        && ("/app".equals(path) || "/till".equals(path) || MainActivity.LOCAL_PATH.equals(path));
  }

  @JavascriptInterface public void show(String data) {
    // Null data or data over 40,000 characters is dropped silently, leaving any current display as
    // it is.
    if (data == null || data.length() > 40_000) return;
    host.runOnUiThread(() -> {
      if (!active() || !available()) { hide(); return; }
      // Data identical to the last shown only extends the timeout, skipping parse and redraw.
      if (presentation != null && presentation.isShowing() && data.equals(lastData)) { renew(); return; }
      String text = render(data);
      // Unparsable or invalid data hides the display instead of leaving stale content up.
      if (text == null) { hide(); return; }
      if (presentation == null || !presentation.isShowing()) {
        Display[] all = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // A presentation display can vanish after available() was checked; then nothing is shown.
        if (all.length == 0) return;
        presentation = new Presentation(host, all[0]);
        panel = new TextView(presentation.getContext());
        panel.setPadding(32, 24, 32, 24);
        panel.setTextColor(Color.rgb(34, 46, 46));
        panel.setTextSize(26);
        ScrollView scroller = new ScrollView(presentation.getContext());
        scroller.setBackgroundColor(Color.rgb(245, 240, 231));
        scroller.setFillViewport(true);
        scroller.addView(panel);
        presentation.setContentView(scroller);
        // If the display went away, show throws and hide clears the half-built state.
        try { presentation.show(); } catch (WindowManager.InvalidDisplayException ignored) { hide(); return; }
      }
      // The surrounding newlines match only the heading line, since the shop line has no newline
      // before it and cleaned names contain no newlines.
      boolean emphasis = text.contains("\nKaribu!\n") || text.contains("\nPayment received\n")
          || text.contains("\nSale recorded\n");
      panel.setBackgroundColor(emphasis ? Color.rgb(34, 46, 46) : Color.rgb(245, 240, 231));
      panel.setTextColor(emphasis ? Color.rgb(245, 240, 231) : Color.rgb(34, 46, 46));
      panel.setText(text);
      panel.setLineSpacing(8, 1.08f);
      lastData = data;
      renew();
    });
  }

  /**
   * Missing required keys throw JSONException and an unknown stage throws
   * IllegalArgumentException; both return null, which makes the caller hide the display.
   */
  private static String render(String data) {
    try {
      JSONObject source = new JSONObject(data);
      JSONArray items = source.getJSONArray("items");
      String stage = source.getString("stage");
      CustomerDisplayText text = new CustomerDisplayText(
          source.getString("shop"),
          stage,
          items.length(),
          "paid".equals(source.optString("outcome")));
      JSONObject payment = source.optJSONObject("payment");
      if ("payment".equals(stage) && payment != null) {
        // A missing balance, or one of zero or less, is passed as null, so no balance is shown.
        text.payment(payment.getString("method"),
            payment.isNull("received") ? null : payment.getLong("received"),
            payment.optLong("balance") > 0 ? payment.getLong("balance") : null);
        text.change(payment.isNull("change") ? null : payment.getLong("change"));
      } else if ("saved".equals(stage)) {
        text.change(source.isNull("change") ? null : source.getLong("change"));
      }
      // The saved stage lists no items, and at most 200 items are rendered.
      for (int index = 0; !"saved".equals(stage) && index < Math.min(items.length(), 200); index++) {
        JSONObject item = items.getJSONObject(index);
        text.add(
            item.getString("name"),
            item.getDouble("qty"),
            item.getLong("amount"),
            item.isNull("unitPrice") ? null : item.getLong("unitPrice"),
            item.isNull("discount") ? null : item.getLong("discount"));
      }
      return text.finish(source.isNull("total") ? null : source.getLong("total"));
    } catch (JSONException | IllegalArgumentException ignored) {
      return null;
    }
  }

  @JavascriptInterface public void close() { host.runOnUiThread(this::hide); }

  private void renew() {
    // Removing first leaves one pending timeout, so the display hides eight seconds after the
    // latest show.
    host.web.removeCallbacks(expire);
    host.web.postDelayed(expire, DISPLAY_TIMEOUT_MS);
  }

  /**
   * Also works when nothing is shown; clearing lastData makes the next show redraw even with the
   * same data.
   */
  void hide() {
    if (host.web != null) host.web.removeCallbacks(expire);
    lastData = null;
    if (presentation != null) presentation.dismiss();
    presentation = null;
    panel = null;
  }
}
