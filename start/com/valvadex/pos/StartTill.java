/*
 * The start: launches MainActivity as Android would, under the manifest's ValvadexApplication,
 * with Robolectric as the host, and prints what the screen then holds. Run it with
 *   mvn -q test -Dtest=StartTill
 * or, to open a link as the browser would hand it on,
 *   mvn -q test -Dtest=StartTill -Dlink=https://web.shop-till.example/shop
 */
package com.valvadex.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTill {
  /**
   * Only these names are probed on the WebView's shadow, so a bridge that the activity registers
   * under any other name never appears in the report.
   */
  private static final String[] BRIDGES = {"ValvadexPush", "ValvadexPrint", "ValvadexThermal",
      "ValvadexCustomerDisplay", "ValvadexCamera", "ValvadexOffline", "ValvadexBiometric",
      "ValvadexDownload"};

  @Test
  public void start() {
    Context context = RuntimeEnvironment.getApplication();
    String link = System.getProperty("link");
    Intent intent;
    if (link == null) {
      // With no -Dlink property the app's launcher intent is used, as a tap on the home-screen
      // icon would send.
      intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    } else {
      // The link is resolved with CATEGORY_BROWSABLE, as a browser hands it on, so it only starts
      // when an activity of the app has a filter for it; otherwise the run stops with
      // IllegalStateException.
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
      ResolveInfo handler = context.getPackageManager().resolveActivity(intent, 0);
      if (handler == null) throw new IllegalStateException("No activity of the app opens " + link);
      intent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
    }
    System.out.println("Application: " + context.getClass().getName());
    System.out.println("Intent: " + intent);
    // setup() takes the activity through create, start and resume; try-with-resources closes the
    // controller once the report is printed.
    try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
      // Idling runs the work the activity posted during setup, so the screen is read as it stands
      // afterwards.
      shadowOf(Looper.getMainLooper()).idle();
      MainActivity activity = controller.get();
      View screen = activity.getWindow().getDecorView();
      // web is null when no WebView could be made, as under TillJobsTest's NoWebViewPackage
      // shadow; only the bridge report is skipped then.
      if (activity.web == null) {
        System.out.println("No web view");
      } else {
        ShadowWebView web = shadowOf(activity.web);
        System.out.println("Loaded URL: " + web.getLastLoadedUrl());
        StringBuilder bridges = new StringBuilder();
        for (String name : BRIDGES) if (web.getJavascriptInterface(name) != null) bridges.append(' ').append(name);
        System.out.println("JavaScript bridges:" + bridges);
      }
      // A null text skips the text check, so the first visible ImageView counts as shown.
      System.out.println("Opening image: " + (find(screen, ImageView.class, null) != null ? "shown" : "not shown"));
      System.out.println("Lock curtain: " + (find(screen, Button.class, "Unlock now") != null ? "shown" : "not shown"));
      System.out.println("Error screen: " + (find(screen, Button.class, "Retry VALVADEX") != null ? "shown" : "not shown"));
    }
  }

  /** The visible view of the type on screen, with a text view's text containing the text if given. */
  static View find(View view, Class<?> type, String text) {
    // A view that isn't VISIBLE hides its whole subtree, so nothing under it is found; for
    // example, the WebView set GONE behind the lock curtain.
    if (view.getVisibility() != View.VISIBLE) return null;
    // The cast to TextView happens only when text is given, so pass text only with a TextView type
    // such as Button. The match is by containment, so "Retry" would find "Retry VALVADEX".
    if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) return view;
    if (!(view instanceof ViewGroup)) return null;
    // Children are searched in order, depth first, and the first match wins.
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }
}
