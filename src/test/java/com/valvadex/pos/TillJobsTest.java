/*
 * Drives MainActivity under Robolectric to check what its WebView clients, JavaScript bridges and
 * window do for each till job: bundled assets, load-failure fallbacks, link and download routing,
 * file and permission prompts, the lock curtain, secured auth pages, back navigation and the
 * customer display. Each test first calls start from TillTestBase, which builds the activity from
 * a VIEW intent and idles the main looper. It then reaches the activity's clients and bridges
 * through the WebView's shadow and plays the page's or the user's side by hand. Work the activity
 * posts to the main thread is only seen after idle(), so checks come after it.
 */
package com.valvadex.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Presentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.valvadex.pos.host.StandInBiometricPrompt;
import com.valvadex.pos.host.StandInServiceWorkerController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

public class TillJobsTest extends TillTestBase {
  static final String ORIGIN = MainActivity.ORIGIN;

  /**
   * Searches the whole window from activity.root, depth first, for a visible Button whose text
   * contains the given text; null means no such button is showing.
   */
  Button button(String text) {
    return (Button) StartTill.find(activity.root, Button.class, text);
  }

  int status(String url, boolean mainFrame) {
    // Asks the activity's WebViewClient to answer a GET, as the WebView would before fetching; a
    // declined request gives null here and so a NullPointerException, so use it only for URLs the
    // client answers.
    return client().shouldInterceptRequest(activity.web, get(url, mainFrame)).getStatusCode();
  }

  boolean secure() {
    // FLAG_SECURE keeps the window out of screenshots and the recents preview; the bit test
    // ignores all other window flags.
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  @Test
  public void bundledSoftwareAndContinuityFilesComeFromAssets() throws Exception {
    start(TILL);
    String page = new String(client().shouldInterceptRequest(activity.web, get(ORIGIN + "/app", true))
        .getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(page.contains("VALVADEX POS"));
    // Bundled pages answer 200 whether asked as a subresource or as a main frame; the prepared
    // local page at LOCAL_PATH is served from the assets too.
    assertEquals(200, status(ORIGIN + "/software-native/index.html", false));
    assertEquals(200, status(ORIGIN + MainActivity.LOCAL_PATH, true));
    // The codes differ by file: app.js answers 503, while the unlisted app.min.js and the font
    // both answer 404.
    assertEquals(503, status(ORIGIN + "/continuity-native/app.js", false));
    assertEquals(404, status(ORIGIN + "/continuity-native/app.min.js", false));
    assertEquals(404, status(ORIGIN + "/fonts/till.woff2", false));
    // With a query string the client declines the request (null) instead of answering 404, and a
    // foreign host is left to the network as well.
    assertNull(client().shouldInterceptRequest(activity.web, get(ORIGIN + "/fonts/till.woff2?v=2", false)));
    assertNull(client().shouldInterceptRequest(activity.web, get("https://cdn.example/app", true)));

    // Service worker fetches bypass the WebViewClient, so the same origin rules are checked again
    // through the client registered with the ServiceWorkerController.
    ServiceWorkerClient worker = ((StandInServiceWorkerController.Controller) ServiceWorkerController.getInstance()).client();
    assertEquals(200, worker.shouldInterceptRequest(get(ORIGIN + "/app", false)).getStatusCode());
    assertEquals(404, worker.shouldInterceptRequest(get(ORIGIN + "/fonts/unknown.woff2", false)).getStatusCode());
    assertNull(worker.shouldInterceptRequest(get("https://cdn.example/app", false)));
  }

  @Test
  public void failingTillOpensThePreparedTillThenTheErrorScreen() {
    start(TILL);
    // The first main-frame failure of the till loads the prepared local page; a second failure, on
    // that local page, shows the native error screen with its two buttons.
    client().onReceivedError(activity.web, get(TILL, true), null);
    assertEquals(ORIGIN + MainActivity.LOCAL_PATH, shadowOf(activity.web).getLastLoadedUrl());
    client().onReceivedError(activity.web, get(ORIGIN + MainActivity.LOCAL_PATH, true), null);
    button("Open VALVADEX in browser").performClick();
    // Open in browser hands TILL to an outside activity; Retry leaves a WebView in place.
    assertEquals(Uri.parse(TILL), shadowOf(activity).getNextStartedActivity().getData());
    button("Retry VALVADEX").performClick();
    assertNotNull(activity.web);
    // Returning true tells the WebView that the app handled the renderer crash; a WebView whose
    // renderer has died can't be reused, so the activity drops it (web is null) and shows the
    // error screen.
    assertTrue(client().onRenderProcessGone(activity.web, null));
    assertNull(activity.web);
    assertNotNull(button("Retry VALVADEX"));
  }

  /** A device without a usable WebView package: every WebView constructor throws. */
  @Implements(WebView.class)
  public static class NoWebViewPackage extends ShadowWebView {
    @Implementation @Override public void ensureProviderCreated() {
      throw new IllegalStateException("No WebView package");
    }
  }

  @Test
  @Config(shadows = NoWebViewPackage.class)
  public void backOnTheStartErrorScreenKeepsTheErrorScreen() {
    start(TILL);
    // With no WebView the activity still starts, on the error screen; back must not leave that
    // screen.
    assertNull(activity.web);
    activity.onBackPressed();
    assertNotNull(button("Retry VALVADEX"));
  }

  @Test
  public void linksOpenOutsideStayOrAreSwallowed() {
    start(TILL);
    String authorise = ORIGIN + "/api/accounting/authorise/xero";
    // True means the WebView doesn't load the URL. The authorise link and mailto go to outside
    // activities, /shop stays in the WebView, and an intent: URL is swallowed with no activity
    // started.
    assertTrue(client().shouldOverrideUrlLoading(activity.web, get(authorise, true)));
    assertEquals(Uri.parse(authorise), shadowOf(activity).getNextStartedActivity().getData());
    assertFalse(client().shouldOverrideUrlLoading(activity.web, get(ORIGIN + "/shop", true)));
    assertTrue(client().shouldOverrideUrlLoading(activity.web, get("mailto:help@shop.example", true)));
    assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    assertTrue(client().shouldOverrideUrlLoading(activity.web, get("intent://scan#Intent;end", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void exportIsSavedToThePickedFile() throws Exception {
    start(TILL);
    MainActivity.DownloadBridge download = bridge("ValvadexDownload");
    byte[] csv = "item,total\n".getBytes(StandardCharsets.UTF_8);
    // The colon in the name is replaced, so the save dialog's title is Sales_Q1.csv; the content
    // crosses the bridge as base64 text.
    download.saveFile("Sales:Q1.csv", "text/csv", base64(csv));
    idle();
    Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    assertEquals("Sales_Q1.csv", save.getStringExtra(Intent.EXTRA_TITLE));
    File target = new File(activity.getCacheDir(), "export.csv");
    // Plays the document picker's answer. The write is done by other threads, so await idles in 10
    // ms steps, at most 500 times, until the file reaches the CSV's length.
    shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    await(() -> target.length() == csv.length);
    assertArrayEquals(csv, Files.readAllBytes(target.toPath()));
  }

  @Test
  public void trustedDownloadsCarryTheSessionCookie() {
    start(TILL);
    android.webkit.CookieManager.getInstance().setCookie(ORIGIN, "session=s1");
    // A download from ORIGIN goes through DownloadManager, with the WebView's cookie copied into a
    // Cookie header; the download from another host below is handed to an outside activity
    // instead.
    shadowOf(activity.web).getDownloadListener().onDownloadStart(ORIGIN + "/exports/z.pdf", "agent",
        "attachment; filename=z.pdf", "application/pdf", 10);
    DownloadManager downloads = activity.getSystemService(DownloadManager.class);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getRequestHeaders()
        .contains(Pair.create("Cookie", "session=s1")));
    shadowOf(activity.web).getDownloadListener().onDownloadStart("https://files.example/z.pdf", "agent",
        null, "application/pdf", 10);
    assertEquals(Uri.parse("https://files.example/z.pdf"), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void fileChooserAnswersThePageOnce() {
    start(TILL);
    // There is room for a second answer, so a duplicate answer would show up in calls[0] instead
    // of throwing.
    Uri[][] answers = new Uri[2][];
    int[] calls = {0};
    shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, value -> answers[calls[0]++] = value,
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN; }
          @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
          @Override public boolean isCaptureEnabled() { return false; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    Uri picked = Uri.parse("content://media/external/images/1");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    // Destroying the activity after the result checks that teardown doesn't answer again; a file
    // chooser callback may be invoked only once.
    controller.pause().stop().destroy();
    assertEquals(1, calls[0]);
    assertArrayEquals(new Uri[]{picked}, answers[0]);
  }

  @Test
  public void cameraIsGrantedToTheTrustedPageAfterThePermission() {
    start(TILL);
    String[][] granted = new String[1][];
    shadowOf(activity.web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(ORIGIN + "/"); }
      @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { granted[0] = resources; }
      @Override public void deny() { granted[0] = new String[0]; }
    });
    // The page's camera request first asks for the runtime CAMERA permission; only after the grant
    // is the page's video-capture resource granted.
    assertEquals(MainActivity.CAMERA_ACCESS, shadowOf(activity).getLastRequestedPermission().requestCode);
    grant(Manifest.permission.CAMERA, MainActivity.CAMERA_ACCESS);
    assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);
    MainActivity.CameraBridge camera = bridge("ValvadexCamera");
    // idle() runs any work the bridge posted before the settings intent is checked.
    camera.openSettings();
    idle();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void locationIsAllowedOnShopPagesAfterThePermission() {
    start(ORIGIN + "/shop/map");
    Boolean[] allowed = new Boolean[1];
    // A geolocation prompt from a shop page asks for coarse location; allow is true only after
    // that grant.
    shadowOf(activity.web).getWebChromeClient().onGeolocationPermissionsShowPrompt(ORIGIN + "/",
        (origin, allow, retain) -> allowed[0] = allow);
    assertEquals(MainActivity.LOCATION_ACCESS, shadowOf(activity).getLastRequestedPermission().requestCode);
    grant(Manifest.permission.ACCESS_COARSE_LOCATION, MainActivity.LOCATION_ACCESS);
    assertTrue(allowed[0]);
  }

  @Test
  public void lockedStartShowsTheCurtainUntilUnlock() {
    // A secure lock screen makes the activity start behind the curtain, with the WebView GONE.
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class))
        .setIsDeviceSecure(true);
    start(TILL);
    assertNotNull(button("Unlock now"));
    assertEquals(View.GONE, activity.web.getVisibility());
    // fail and succeed throw when no prompt is showing, so this also checks that a prompt opened
    // at start and again from the button. Cancelling keeps the till locked; passing the prompt
    // removes the curtain.
    StandInBiometricPrompt.fail(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
    idle();
    assertTrue(activity.nativeLocked);
    button("Unlock now").performClick();
    StandInBiometricPrompt.succeed();
    idle();
    assertNull(button("Unlock now"));
    assertEquals(View.VISIBLE, activity.web.getVisibility());
  }

  @Test
  public void authPagesAreSecuredAndLoginClearsThePushGrant() {
    start(TILL);
    // Opening the login page sets FLAG_SECURE and clears the stored push grant; the till page
    // clears the flag; authScreen(true) lets the page secure the window for its own auth screens.
    PushState.prefs(activity).edit().putBoolean("grant", true).apply();
    open(ORIGIN + "/login");
    assertTrue(secure());
    assertFalse(PushState.prefs(activity).getBoolean("grant", false));
    open(TILL);
    assertFalse(secure());
    MainActivity.OfflineBridge offline = bridge("ValvadexOffline");
    offline.authScreen(true);
    idle();
    assertTrue(secure());
  }

  @Test
  public void offlineBridgeGivesVersionAndClockEvidence() throws Exception {
    start(TILL);
    // The boot count comes back as a string under "boot", and "elapsed" is never negative.
    Settings.Global.putInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
    MainActivity.OfflineBridge offline = bridge("ValvadexOffline");
    assertEquals(2, offline.protocolVersion());
    JSONObject clock = new JSONObject(offline.clockEvidence());
    assertEquals("7", clock.getString("boot"));
    assertTrue(clock.getLong("elapsed") >= 0);
  }

  @Test
  public void backGoesToTheTillThenAsksBeforeLeaving() {
    start(ORIGIN + "/shop");
    shadowOf(activity.web).setCanGoBack(true);
    // Each back first asks the page by script, and "false" means the page didn't handle it; here
    // the WebView has history, so it goes back once.
    activity.onBackPressed();
    shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
    shadowOf(activity.web).setCanGoBack(false);
    // With no history, a page other than TILL loads TILL.
    activity.onBackPressed();
    shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(TILL, shadowOf(activity.web).getLastLoadedUrl());
    // On TILL, "true" means the page handled back, so no dialog is shown.
    activity.onBackPressed();
    shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // On TILL, "false" shows a dialog asking before leaving.
    activity.onBackPressed();
    shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void customerDisplayShowsCheckoutAndHidesAfterEightSeconds() {
    // An external display of 480 by 320 dp makes the customer display bridge report itself
    // available.
    ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL);
    start(TILL);
    CustomerDisplayBridge display = bridge("ValvadexCustomerDisplay");
    assertTrue(display.available());
    display.show("{\"shop\":\"Duka\",\"stage\":\"cart\",\"items\":[{\"name\":\"Tea\",\"qty\":2,\"amount\":25000}],\"total\":25000}");
    idle();
    Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
    assertTrue(shown.isShowing());
    // Quantity 2 is shown as "2.0", so the quantity is read as a floating-point number.
    assertNotNull(StartTill.find(shown.getWindow().getDecorView(), TextView.class, "Tea × 2.0"));
    // Advancing the main looper's clock by 8 seconds fires the hide timer, which dismisses the
    // Presentation.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertFalse(shown.isShowing());
  }
}
