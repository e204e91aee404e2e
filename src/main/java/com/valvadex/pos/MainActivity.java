/*
 * Runs a web point-of-sale till inside a single WebView and wraps it with native services:
 * printing, file export and sharing, camera and location permission gating, a device-lock privacy
 * screen, and locally bundled pages served when the network fails. Every native entry point first
 * checks that the current page passes trusted(), so JavaScript bridges only act for the two
 * allowed HTTPS hosts. openWebView builds the view and wires the clients. The request interceptors
 * answer from the bundled software manifest or the continuity assets, and fall back to the network
 * otherwise. Lifecycle callbacks share the lock flags (nativeLocked, authenticating, backgroundAt)
 * to decide when the curtain and unlock prompt appear.
 */
package com.valvadex.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hosts the VALVADEX web till in a WebView with bundled local-asset fallback. */
public class MainActivity extends Activity {
    /**
     * The two allowed origins; trusted() repeats their host names, so changing one here also needs
     * a matching change there.
     */
    static final String ORIGIN = "https://web.shop-till.example", LEGACY_ORIGIN = "https://older-till.example";

    /**
     * HOME is the browser fallback target; LOCAL_PATH is the bundled till page that
     * openPreparedTill switches to when the network page fails.
     */
    static final String HOME = ORIGIN + "/till", LOCAL_PATH = "/continuity-native/index.html";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int PICK_FILE = 401, SAVE_FILE = 403;
    /**
     * Result code for the pre-API-29 device credential screen; onActivityResult sends its result
     * to finishNativeUnlock.
     */
    static final int UNLOCK_DEVICE = 410;
    /** Permission request code answered by PushBridge. */
    static final int PUSH_PERMISSION = 531;
    /**
     * pendingDownload holds decoded export bytes between saveFile and the SAVE_FILE result.
     * fileCallback holds the WebView file chooser callback until PICK_FILE returns, and it must be
     * answered exactly once.
     */
    WebView web; LinearLayout root, privacyCurtain; byte[] pendingDownload; private FrameLayout launchHost; private ImageView openingBrand; ValueCallback<Uri[]> fileCallback;
    /**
     * nativeLocked means the curtain is shown until device unlock. authenticating blocks a second
     * prompt and stops pause/stop from recording a background time while the system prompt is up.
     * backgroundAt is the elapsedRealtime at which the app left the foreground, and 0 means none.
     */
    PrintJob activeReceiptPrint; PushBridge pushBridge; ThermalPrinterBridge thermalBridge; CustomerDisplayBridge customerDisplay; BiometricKeyBridge biometricBridge; boolean nativeLocked = false, authenticating = false, nativePromptShown = false; long backgroundAt = 0L; boolean authScreenLocked = false;
    /**
     * softwareManifest is parsed once from assets and cached. lastUrl is the page reloaded on
     * rebuild and also the source origin for the prepared-till fallback.
     */
    CancellationSignal nativeCancellation; private JSONObject softwareManifest; String lastUrl = HOME;
    /**
     * Fires 12 s after the opening image appears if no trusted page has committed yet. It moves to
     * the bundled till for lastUrl's origin and removes the image either way.
     */
    private final Runnable openingWatchdog = () -> {
        if (openingBrand != null && web != null) openPreparedTill(web, Uri.parse(lastUrl));
        dismissOpeningBrand();
    };

    /**
     * Only one pending camera request and one pending location prompt are kept at a time; extra
     * requests are denied where they arrive.
     */
    static final int CAMERA_ACCESS = 404, LOCATION_ACCESS = 405; PermissionRequest cameraRequest; GeolocationPermissions.Callback locationCallback; String locationOrigin;
    /**
     * The host ties CameraAccess to this activity: it reports the runtime permission, checks that
     * the asking origin still matches the trusted page, and asks the system with CAMERA_ACCESS.
     */
    final CameraAccess cameraAccess = new CameraAccess(new CameraAccess.Host() {
        @Override public boolean allowed() { return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED; }
        @Override public boolean active(String origin) { return cameraOriginActive(origin); }
        @Override public void ask() { requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_ACCESS); }
        @Override public void denied() { Toast.makeText(MainActivity.this, "Camera permission was not allowed. Tap Camera settings in the scanner to enable it.", Toast.LENGTH_LONG).show(); }
    });
    /**
     * Allows camera use only while unlocked and alive, and only when the requesting origin and the
     * loaded page are both trusted with the same authority. For example, a page on one allowed
     * host cannot use a request from the other.
     */
    boolean cameraOriginActive(String origin) { Uri o = origin == null ? null : Uri.parse(origin), page = web == null ? null : Uri.parse(web.getUrl()); return !nativeLocked && !isFinishing() && !isDestroyed() && trusted(o) && trusted(page) && o.getAuthority().equals(page.getAuthority()); }
    /**
     * Location is narrower than camera: besides a matching trusted authority, the page path must
     * be exactly /shop or sit under /shop/. For example, /shop/map passes while /shopping fails.
     */
    boolean shopLocationAllowed(String origin) {
        if (web == null || nativeLocked || isFinishing() || isDestroyed() || origin == null || web.getUrl() == null) return false;
        Uri o = Uri.parse(origin), page = Uri.parse(web.getUrl()); String path = page.getPath();
        return trusted(o) && trusted(page) && o.getAuthority().equals(page.getAuthority()) && path != null && (path.equals("/shop") || path.startsWith("/shop/"));
    }
    /**
     * Either coarse or fine location grant is enough for the WebView prompt.
     */
    boolean hasLocationPermission() { return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
    /**
     * Clears both pending fields before invoking, so a new prompt raised during the callback is
     * not refused as a duplicate. It rechecks shopLocationAllowed at answer time because the page
     * may have navigated while the system dialog was open. The grant is never retained.
     */
    void finishLocation(boolean allowed) { GeolocationPermissions.Callback callback = locationCallback; String origin = locationOrigin; locationCallback = null; locationOrigin = null; if (callback != null) callback.invoke(origin, allowed && shopLocationAllowed(origin), false); }
    /**
     * Drops any pending camera request through CameraAccess and forgets it here too.
     */
    void cancelCamera() { cameraAccess.cancel(); cameraRequest = null; }
    /**
     * Opens this app's system settings page; if no settings activity resolves, a toast gives the
     * manual path instead.
     */
    void cameraSettings() { if (web == null || nativeLocked || !trusted(Uri.parse(web.getUrl()))) return; try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); } catch (ActivityNotFoundException ignored) { Toast.makeText(this, "Open Android Settings → Apps → VALVADEX POS → Permissions → Camera.", Toast.LENGTH_LONG).show(); } }

    /**
     * The push permission code returns before the superclass call and is routed to PushBridge.
     * Location answers from the current permission state rather than the results array, so
     * granting only coarse access still succeeds. Camera counts as granted only when exactly the
     * camera permission came back granted. A pending storage download is retried with its saved
     * arguments, and it is dropped on denial.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { if (code == PUSH_PERMISSION) { if (pushBridge != null) pushBridge.permissionResult(); return; } super.onRequestPermissionsResult(code, permissions, results);
        if (code == LOCATION_ACCESS) { finishLocation(hasLocationPermission()); return; }
        if (code == CAMERA_ACCESS) { cameraAccess.result(permissions.length == 1 && results.length == 1 && Manifest.permission.CAMERA.equals(permissions[0]) && results[0] == PackageManager.PERMISSION_GRANTED); cameraRequest = null; }
        if (code == LEGACY_DOWNLOAD_PERMISSION) { String[] d = pendingLegacyDownload; pendingLegacyDownload = null; if (d != null && results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) download(d[0], d[1], d[2]); else Toast.makeText(this, "Storage permission was not allowed. Retry the download after allowing it in Android settings.", Toast.LENGTH_LONG).show(); }
    }
    /**
     * Storage permission code, used only below API 29 by download().
     */
    private static final int LEGACY_DOWNLOAD_PERMISSION = 402;
    /**
     * The url, disposition and mime of the one download waiting on storage permission; non-null
     * blocks further requests.
     */
    String[] pendingLegacyDownload;
    /**
     * Starts with the window secured and nativeLocked set whenever the device has a screen lock,
     * so a cold start always asks for unlock first. The opening image appears only on a fresh,
     * unlocked launch. lastUrl prefers a trusted deep link; otherwise it uses the saved workspace
     * origin plus /till, and if that saved value is untrusted it keeps HOME. If the WebView
     * constructor throws, for example because the WebView package is missing, the error screen
     * replaces the view.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Material_Light_NoActionBar); super.onCreate(savedInstanceState); PushState.opened(this, getIntent());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        nativeLocked = hasDeviceLock(); if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        getWindow().setStatusBarColor(Color.rgb(245,240,231));
        getWindow().getDecorView().setSystemUiVisibility((Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0) | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? Color.rgb(245,240,231) : Color.rgb(34,46,46));
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setFitsSystemWindows(true); root.setBackgroundColor(Color.rgb(245,240,231)); final boolean firstLaunch = savedInstanceState == null && !nativeLocked;
        launchHost = new FrameLayout(this);
        launchHost.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(launchHost);
        if (firstLaunch) showOpeningBrand();
        Uri link=getIntent().getData(); if(trusted(link))lastUrl=link.toString(); else{String saved=getPreferences(MODE_PRIVATE).getString("workspace_origin",ORIGIN); if(trusted(Uri.parse(saved)))lastUrl=saved+"/till";}
        try{openWebView(savedInstanceState);}catch(RuntimeException error){showError("VALVADEX could not start its web view. Update Android System WebView or Chrome, then retry."); }
    }

    /**
     * Lays a full-screen image over root inside launchHost and arms the 12 s watchdog.
     * onPageCommitVisible, showError, the privacy curtain or the watchdog removes it.
     */
    private void showOpeningBrand() {
        openingBrand = new ImageView(this);
        openingBrand.setImageResource(R.drawable.valvadex_opening_wordmark);
        openingBrand.setBackgroundResource(R.drawable.valvadex_opening_ivory);
        openingBrand.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        openingBrand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        launchHost.addView(openingBrand, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        openingBrand.postDelayed(openingWatchdog, 12_000);
    }

    /**
     * Safe to call repeatedly: the null check makes every call after the first a no-op, and it
     * cancels the pending watchdog so it cannot fire after removal.
     */
    private void dismissOpeningBrand() {
        if (openingBrand == null) return;
        openingBrand.removeCallbacks(openingWatchdog);
        launchHost.removeView(openingBrand);
        openingBrand = null;
    }

    static boolean trusted(Uri uri){return uri!=null&&"https".equals(uri.getScheme())&&("web.shop-till.example".equals(uri.getHost())||"older-till.example".equals(uri.getHost()))&&(uri.getPort()==-1||uri.getPort()==443)&&uri.getUserInfo()==null;}
    /**
     * Tears down any earlier WebView and its bridges, then builds a new one with JavaScript, DOM
     * storage and geolocation on, file access off, mixed content blocked and no third-party
     * cookies, and registers the JavaScript bridges. Both the page client and the service worker
     * client serve manifest routes as the bundled index.html and fall back to localAsset; the
     * service worker hook is optional. Each page start cancels pending location, camera and
     * biometric work so that grants never carry over to the next page. On a trusted finish it
     * saves the origin, flushes cookies and injects a print override plus one capture-phase click
     * handler that sends blob and data download links of up to 10 MB to saveFile. Main-frame
     * errors switch to the prepared till. A dead renderer is destroyed and replaced by the error
     * screen, and returning true keeps the process alive. When locked, the view loads hidden and
     * the curtain is added after loading starts.
     */
    @SuppressWarnings({"deprecation","SetJavaScriptEnabled"}) void openWebView(Bundle savedInstanceState){cancelCamera();if(thermalBridge!=null){thermalBridge.close();thermalBridge=null;}if(web!=null){root.removeView(web);web.removeJavascriptInterface("ValvadexThermal");web.removeJavascriptInterface("ValvadexPrint");web.removeJavascriptInterface("ValvadexDownload");web.removeJavascriptInterface("ValvadexOffline");web.removeJavascriptInterface("ValvadexBiometric");web.removeJavascriptInterface("ValvadexCamera");if(biometricBridge!=null)biometricBridge.cancel();web.destroy();web=null;}if(customerDisplay!=null)customerDisplay.hide();root.removeAllViews();web=new WebView(this);web.setBackgroundColor(Color.rgb(245,240,231));root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));WebSettings settings=web.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setGeolocationEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(true);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);settings.setSupportMultipleWindows(false);CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);pushBridge=new PushBridge(this);web.addJavascriptInterface(pushBridge,"ValvadexPush");web.addJavascriptInterface(new PrintBridge(),"ValvadexPrint");thermalBridge=new ThermalPrinterBridge(this);web.addJavascriptInterface(thermalBridge,"ValvadexThermal");customerDisplay=new CustomerDisplayBridge(this);web.addJavascriptInterface(customerDisplay,"ValvadexCustomerDisplay");web.addJavascriptInterface(new CameraBridge(),"ValvadexCamera");web.addJavascriptInterface(new OfflineBridge(),"ValvadexOffline");biometricBridge=new BiometricKeyBridge(this);web.addJavascriptInterface(biometricBridge,"ValvadexBiometric");try{ServiceWorkerController worker=ServiceWorkerController.getInstance();if(worker!=null)worker.setServiceWorkerClient(new ServiceWorkerClient(){@Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request){if("GET".equals(request.getMethod())&&softwareRoute(request.getUrl()))return softwareAsset("index.html");return localAsset(request.getUrl(),request.getMethod());}});}catch(RuntimeException unavailable){Log.w("VALVADEX","Service worker hook unavailable; bundled asset interception remains active.");}web.addJavascriptInterface(new DownloadBridge(),"ValvadexDownload");web.setWebViewClient(new WebViewClient(){@Override public void onPageStarted(WebView view,String url,Bitmap icon){authScreenLocked=false;customerDisplay.hide();updateAuthPrivacy(url);finishLocation(false);cancelCamera();if(biometricBridge!=null)biometricBridge.cancel();}@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){if("GET".equals(request.getMethod())&&request.isForMainFrame()&&softwareRoute(request.getUrl()))return softwareAsset("index.html");return localAsset(request.getUrl(),request.getMethod());}@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return route(request.getUrl());}@Override public boolean shouldOverrideUrlLoading(WebView view,String url){return route(Uri.parse(url));}@Override public void onPageCommitVisible(WebView view,String url){if(view==web&&trusted(Uri.parse(url)))dismissOpeningBrand();}@Override public void onPageFinished(WebView view,String url){if(trusted(Uri.parse(url))){lastUrl=url;Uri origin=Uri.parse(url);getPreferences(MODE_PRIVATE).edit().putString("workspace_origin",origin.getScheme()+"://"+origin.getAuthority()).apply();CookieManager.getInstance().flush();view.evaluateJavascript("window.print=function(){ValvadexPrint.printPage();};if(!window.__valvadexDownloads){window.__valvadexDownloads=true;document.addEventListener('click',function(e){var a=e.target.closest?e.target.closest('a[download]'):null;if(!a||!(/^(blob:|data:)/.test(a.href)))return;e.preventDefault();fetch(a.href).then(function(r){return r.blob();}).then(function(b){if(b.size>10485760){alert('Use your browser to save files larger than 10 MB.');return;}var f=new FileReader();f.onload=function(){ValvadexDownload.saveFile(a.download||'VALVADEX-export',b.type||'application/octet-stream',String(f.result).split(',')[1]);};f.readAsDataURL(b);}).catch(function(){alert('Export could not be saved. Retry the export or use your browser.');});},true);}",null);}}@Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame())openPreparedTill(view,request.getUrl());}@Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){customerDisplay.hide();cancelCamera();if(thermalBridge!=null){thermalBridge.close();thermalBridge=null;}root.removeView(view);view.destroy();web=null;showError("The web view stopped. Retry to reopen VALVADEX. Saved cash remains in this app’s device storage. Do not clear app data.");return true;}});web.setWebChromeClient(new WebChromeClient(){@Override public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback){if(!shopLocationAllowed(origin)||locationCallback!=null){callback.invoke(origin,false,false);return;}if(hasLocationPermission()){callback.invoke(origin,true,false);return;}locationOrigin=origin;locationCallback=callback;requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},LOCATION_ACCESS);}@Override public void onGeolocationPermissionsHidePrompt(){finishLocation(false);}@Override public void onPermissionRequest(final PermissionRequest request){if(cameraRequest!=null){request.deny();return;}cameraRequest=request;cameraAccess.request(new CameraAccess.Request(){@Override public String origin(){return request.getOrigin().toString();}@Override public String[] resources(){return request.getResources();}@Override public void grant(String[] resources){if(cameraRequest==request)cameraRequest=null;request.grant(resources);}@Override public void deny(){if(cameraRequest==request)cameraRequest=null;request.deny();}});}@Override public void onPermissionRequestCanceled(PermissionRequest request){if(cameraRequest==request)cancelCamera();}@Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){if(fileCallback!=null)fileCallback.onReceiveValue(null);fileCallback=callback;try{Intent picker=params.createIntent();picker.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(picker,PICK_FILE);return true;}catch(ActivityNotFoundException unavailable){fileCallback=null;callback.onReceiveValue(null);return true;}}});web.setDownloadListener((url,agent,disposition,mime,length)->download(url,disposition,mime));if(nativeLocked)web.setVisibility(View.INVISIBLE);if(savedInstanceState==null||web.restoreState(savedInstanceState)==null)web.loadUrl(lastUrl);if(nativeLocked)showPrivacyCurtain();}

    /**
     * Reads the manifest in 8 KB chunks on first use and caches it. A missing or malformed
     * manifest becomes an IllegalStateException, which is not caught in this method.
     */
    JSONObject softwareManifest() { if (softwareManifest == null) { try (InputStream input = getAssets().open("software/manifest.json")) { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int count; while ((count = input.read(chunk)) != -1) output.write(chunk, 0, count); softwareManifest = new JSONObject(output.toString("UTF-8")); } catch (IOException | JSONException unavailable) { throw new IllegalStateException("Bundled software manifest unavailable", unavailable); } } return softwareManifest; }
    /**
     * Exact path match against the manifest's routes array, so /till matches a "/till" entry but
     * /till/ and /till?x do not produce a different path match. Untrusted hosts never match.
     */
    boolean softwareRoute(Uri uri) { if (!trusted(uri)) return false; JSONArray routes = softwareManifest().optJSONArray("routes"); if (routes != null) for (int i = 0; i < routes.length(); i++) if (routes.optString(i).equals(uri.getPath())) return true; return false; }
    /**
     * Every bundled response is marked no-store. HTML pages also get a policy that forbids frames
     * and plugins and pins the base URI.
     */
    static Map<String,String> softwareHeaders(String path){Map<String,String> headers=new HashMap<>();headers.put("Cache-Control","no-store");if(path.endsWith(".html"))headers.put("Content-Security-Policy","frame-src 'none'; object-src 'none'; base-uri 'self'");return headers;}
    /**
     * Serves only paths listed in the manifest's assets array, taking the content type from the
     * extension and defaulting to octet-stream. A listed asset that fails to open gives 503, and
     * an unlisted path gives an empty 404, so the request never reaches the network.
     */
    WebResourceResponse softwareAsset(String path) { JSONArray assets = softwareManifest().optJSONArray("assets"); if (assets != null) for (int i = 0; i < assets.length(); i++) { JSONObject asset = assets.optJSONObject(i); if (path.equals(asset.optString("path"))) { String type = path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".woff") ? "font/woff" : path.endsWith(".woff2") ? "font/woff2" : path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream"; try { return new WebResourceResponse(type, "UTF-8", 200, "OK", softwareHeaders(path), getAssets().open("software/" + path)); } catch (IOException unavailable) { return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable", Collections.emptyMap(), new ByteArrayInputStream("Software asset unavailable. Keep app data and update VALVADEX.".getBytes(StandardCharsets.UTF_8))); } } } return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
    /**
     * Returns null, which lets the request go to the network, for anything other than a trusted
     * GET without a query string, or for paths outside the prefixes handled here.
     * /software-native/x is looked up as x, while /fonts/, /valvadex/ and /payment-brands/ keep
     * their prefix minus the leading slash, for example /fonts/a.woff2 becomes fonts/a.woff2.
     * Continuity files must match the fixed names or a name followed by a hyphen and exactly eight
     * characters, for example app-1a2B3c4D.js; app.min.js gives 404. Names not ending in html, js,
     * css or svg are served as JSON.
     */
    WebResourceResponse localAsset(Uri uri,String method){if(!trusted(uri)||!"GET".equals(method)||uri.getQuery()!=null)return null;String path=uri.getPath();if(path==null)return null;if(path.startsWith("/software-native/"))return softwareAsset(path.substring("/software-native/".length()));if(path.startsWith("/fonts/")||path.startsWith("/valvadex/")||path.startsWith("/payment-brands/"))return softwareAsset(path.substring(1));if(!path.startsWith("/continuity-native/"))return null;String name=path.substring("/continuity-native/".length());if(!name.matches("(?:index\\.html|app\\.js|app\\.css|version\\.json|wordmark\\.svg|[A-Za-z0-9_-]+-[A-Za-z0-9_-]{8}\\.js)")){return new WebResourceResponse("text/plain","UTF-8",404,"Not found",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}String type=name.endsWith(".html")?"text/html":name.endsWith(".js")?"text/javascript":name.endsWith(".css")?"text/css":name.endsWith(".svg")?"image/svg+xml":"application/json";try{return new WebResourceResponse(type,"UTF-8",200,"OK",Collections.singletonMap("Cache-Control","no-store"),getAssets().open("continuity/"+name));}catch(IOException unavailable){return new WebResourceResponse("text/plain","UTF-8",503,"Unavailable",Collections.emptyMap(),new ByteArrayInputStream("Prepared till asset missing. Update this APK without uninstalling.".getBytes(StandardCharsets.UTF_8)));}}
    void openPreparedTill(WebView view,Uri failed){if(trusted(failed)&&!LOCAL_PATH.equals(failed.getPath())){lastUrl=failed.getScheme()+"://"+failed.getAuthority()+LOCAL_PATH;view.loadUrl(lastUrl);return;}showError("The prepared till could not open. Keep app data and update this APK. Never repeat an interrupted sale without checking its receipt.");}

    /**
     * Visiting trusted /login or /logout clears the stored push grant. The secure flag stays on
     * while locked, while the page has reported an auth screen, or on the listed authentication
     * paths, and is cleared everywhere else.
     */
    void updateAuthPrivacy(String url) { Uri uri = url == null ? null : Uri.parse(url); if (uri != null && trusted(uri) && ("/logout".equals(uri.getPath()) || "/login".equals(uri.getPath()))) PushState.clearGrant(this); String path = uri == null ? "" : uri.getPath(); boolean authentication = trusted(uri) && ("/entry".equals(path) || "/access".equals(path) || "/login".equals(path) || "/register".equals(path) || "/reset-password".equals(path)); if (nativeLocked || authScreenLocked || authentication) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); }
    /**
     * Returning true stops the WebView from loading the URL itself. The trusted accounting
     * authorise paths for the four named providers open externally. Other trusted pages load in
     * place, except one sign-in path that is sent outside like untrusted links. Outside links open
     * only for https, mailto, sms and tel; any other scheme is swallowed without action.
     */
    boolean route(Uri uri){if(trusted(uri)&&uri.getPath()!=null&&uri.getPath().matches("/api/accounting/authorise/(quickbooks|xero|zoho|sage)")){external(uri);return true;}if(trusted(uri)&&!"/signin-with-chatgpt".equals(uri.getPath()))return false;String scheme=uri.getScheme();if("https".equals(scheme)||"mailto".equals(scheme)||"sms".equals(scheme)||"tel".equals(scheme))external(uri);return true;}
    /**
     * Used for every outside link; a missing handler replaces the till with the error screen.
     */
    void external(Uri uri){try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(ActivityNotFoundException unavailable){showError("No compatible app was found to open this link. Install or update a browser, then retry.");}}
    /**
     * Replaces the whole view with a message, a retry button and a browser button, using 24 dp
     * padding, for example 48 px at density 2.0. Retry clears the padding and rebuilds the WebView
     * from scratch, and it catches a second constructor failure with a different message.
     */
    void showError(String message){dismissOpeningBrand();root.removeAllViews();int pad=(int)(24*getResources().getDisplayMetrics().density);root.setPadding(pad,pad,pad,pad);TextView title=new TextView(this);title.setText("VALVADEX POS");title.setTextColor(Color.rgb(34,46,46));title.setTextSize(28);root.addView(title);TextView body=new TextView(this);body.setText(message);body.setTextColor(Color.rgb(34,46,46));body.setTextSize(17);body.setPadding(0,pad,0,pad);root.addView(body);Button retry=new Button(this);retry.setText("Retry VALVADEX");retry.setOnClickListener(v->{root.setPadding(0,0,0,0);try{openWebView(null);}catch(RuntimeException error){showError("Android System WebView is unavailable. Update it, or open VALVADEX in your browser.");}});root.addView(retry);Button browser=new Button(this);browser.setText("Open VALVADEX in browser");browser.setOnClickListener(v->external(Uri.parse(HOME)));root.addView(browser);}
    /**
     * Untrusted URLs are handed to an outside app. Below API 29, storage permission is requested
     * first and only one download can wait for it; later ones are dropped until the answer. The
     * session cookie for the origin is copied onto the system download so authenticated exports
     * work, and any failure while enqueuing shows the error screen.
     */
    void download(String url,String disposition,String mime){Uri uri=Uri.parse(url);if(!trusted(uri)){external(uri);return;}if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q&&checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){if(pendingLegacyDownload==null){pendingLegacyDownload=new String[]{url,disposition,mime};requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},LEGACY_DOWNLOAD_PERMISSION);}return;}try{DownloadManager.Request request=new DownloadManager.Request(uri);String cookie=CookieManager.getInstance().getCookie(uri.getScheme()+"://"+uri.getAuthority());if(cookie!=null)request.addRequestHeader("Cookie",cookie);request.setMimeType(mime);String name=URLUtil.guessFileName(url,disposition,mime);request.setTitle(name);request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,name);((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request);}catch(RuntimeException error){showError("The download could not start. Retry the original download or use your browser; do not repeat a sale.");}}

    /**
     * Calls from JavaScript arrive off the UI thread, so the settings launch is posted to it.
     */
    class CameraBridge { @JavascriptInterface public void openSettings(){runOnUiThread(MainActivity.this::cameraSettings);} }
    class OfflineBridge {
        /**
         * Version number the page reads to know which bridge methods exist.
         */
        @JavascriptInterface public int protocolVersion(){return 2;}
        /**
         * Pairs the device boot count with milliseconds since boot; neither value follows
         * wall-clock changes. Any failure returns an empty JSON object.
         */
        @JavascriptInterface public String clockEvidence(){try{return new JSONObject().put("boot",String.valueOf(Settings.Global.getInt(getContentResolver(),Settings.Global.BOOT_COUNT))).put("elapsed",SystemClock.elapsedRealtime()).toString();}catch(Exception unavailable){return "{}";}}
        /**
         * Lets a trusted page mark itself as an auth screen so the secure flag stays on;
         * onPageStarted resets the mark on the next navigation.
         */
        @JavascriptInterface public void authScreen(boolean open){runOnUiThread(()->{if(web!=null&&trusted(Uri.parse(web.getUrl()))){authScreenLocked=open;updateAuthPrivacy(web.getUrl());}});}
    }
    class PrintBridge {
        /**
         * Prints the current page as monochrome A4 through the system dialog, and does nothing
         * while locked, on an untrusted page, or while another print job is still open.
         */
        @JavascriptInterface public void printPage(){
            runOnUiThread(() -> {
                if (web == null || nativeLocked || !trusted(Uri.parse(web.getUrl())) || printBusy()) return;
                PrintManager manager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                if (manager != null) activeReceiptPrint = manager.print("VALVADEX receipt", web.createPrintDocumentAdapter("VALVADEX receipt"), new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build());
            });
        }

        /**
         * Validation runs on the calling thread before any UI work. The text limit of 14,000,000
         * characters decodes to at most about 10.5 MB, which is then capped at 10,485,760 bytes,
         * and the data must start with the %PDF- header. Only A4, 58 or 80 are accepted as media
         * widths.
         */
        @JavascriptInterface public void printPdf(String name, String base64, String mediaWidth) {
            if (base64 == null || base64.length() > 14_000_000 || !("A4".equals(mediaWidth) || "58".equals(mediaWidth) || "80".equals(mediaWidth))) return;
            final byte[] pdf;
            try { pdf = Base64.decode(base64, Base64.DEFAULT); } catch (IllegalArgumentException invalid) { return; }
            if (pdf.length < 5 || pdf.length > 10_485_760 || pdf[0] != '%' || pdf[1] != 'P' || pdf[2] != 'D' || pdf[3] != 'F' || pdf[4] != '-') return;
            // Page state is checked again on the UI thread, because the page may have changed
            // since the bridge call.
            runOnUiThread(() -> {
                if (web == null || nativeLocked || !trusted(Uri.parse(web.getUrl()))) return;
                if (printBusy()) { Toast.makeText(MainActivity.this, "Finish the current print dialog before retrying.", Toast.LENGTH_LONG).show(); return; }
                File printable = null;
                try {
                    PrintManager manager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    if (manager == null) throw new IllegalStateException();
                    printable = File.createTempFile("VALVADEX-receipt-print-", ".pdf", getCacheDir());
                    try (FileOutputStream output = new FileOutputStream(printable)) { output.write(pdf); }
                    PrintAttributes.MediaSize requestedSize = PrintAttributes.MediaSize.ISO_A4;
                    // Receipt widths become a custom page size in thousandths of an inch: 58 mm
                    // gives round(58×1000/25.4) = 2283. The height comes from the first page in
                    // points, for example 720 pt gives 10000, with a floor of 1000.
                    if (!"A4".equals(mediaWidth)) {
                        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(printable, ParcelFileDescriptor.MODE_READ_ONLY);
                             PdfRenderer renderer = new PdfRenderer(descriptor);
                             PdfRenderer.Page first = renderer.openPage(0)) {
                            requestedSize = new PrintAttributes.MediaSize("VALVADEX_" + mediaWidth, "Receipt " + mediaWidth + " mm",
                                    Math.round(Integer.parseInt(mediaWidth) * 1000f / 25.4f), Math.max(1000, Math.round(first.getHeight() * 1000f / 72f)));
                        }
                    }
                    // Characters outside letters, digits, dot, underscore, space and hyphen become
                    // underscores, and the title is cut to 100 characters.
                    String title = name == null ? "VALVADEX receipt" : name.replaceAll("[^a-zA-Z0-9._ -]", "_");
                    if (title.length() > 100) title = title.substring(0, 100);
                    // Requests 300 dpi, no margins and monochrome, passing the temp file to
                    // ReceiptPdfAdapter.
                    activeReceiptPrint = manager.print(title, new ReceiptPdfAdapter(MainActivity.this, printable, title), new PrintAttributes.Builder()
                            .setMediaSize(requestedSize).setResolution(new PrintAttributes.Resolution("VALVADEX_RECEIPT", "Receipt", 300, 300))
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build());
                } catch (IOException | RuntimeException error) { if (printable != null) printable.delete(); Toast.makeText(MainActivity.this, "Printing unavailable. Save the PDF and open it in a PDF viewer.", Toast.LENGTH_LONG).show(); }
            });
        }
    }
    /**
     * A job counts as busy until it reports completed, cancelled or failed; a null job is idle.
     */
    boolean printBusy() { return activeReceiptPrint != null && !activeReceiptPrint.isCompleted() && !activeReceiptPrint.isCancelled() && !activeReceiptPrint.isFailed(); }
    /**
     * UNLOCK_DEVICE goes to finishNativeUnlock. For SAVE_FILE the pending bytes are always
     * cleared, and are written on a background thread only when a destination was chosen.
     * PICK_FILE answers the chooser callback once and forgets it; a cancelled pick yields null.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==UNLOCK_DEVICE){finishNativeUnlock(result==RESULT_OK);return;}if(request==SAVE_FILE){byte[] bytes=pendingDownload;pendingDownload=null;if(result==RESULT_OK&&data!=null&&data.getData()!=null&&bytes!=null){Uri output=data.getData();new Thread(()->{try(OutputStream stream=getContentResolver().openOutputStream(output)){if(stream!=null)stream.write(bytes);}catch(IOException failed){runOnUiThread(()->Toast.makeText(this,"Export could not be saved. Retry the export.",Toast.LENGTH_LONG).show());}}).start();}return;}if(request!=PICK_FILE||fileCallback==null)return;fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));fileCallback=null;}
    /**
     * A trusted link arriving while running replaces lastUrl and loads at once if the view exists;
     * push state sees every new intent.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);PushState.opened(this,intent);if(trusted(intent.getData())){lastUrl=intent.getData().toString();if(web!=null)web.loadUrl(lastUrl);}}
    class DownloadBridge {
        /**
         * Applies the same size limits as printing, then sanitises the name and caps it at 120
         * characters. Only one save can wait for a destination: a second call while
         * pendingDownload is set is ignored. A malformed MIME type falls back to octet-stream, and
         * without a document picker the bytes are released and the error screen is shown.
         */
        @JavascriptInterface public void saveFile(String name,String mime,String base64){if(base64==null||base64.length()>14_000_000)return;final byte[] decoded;try{decoded=Base64.decode(base64,Base64.DEFAULT);}catch(IllegalArgumentException invalid){return;}if(decoded.length>10_485_760)return;String safe=name==null?"VALVADEX-export":name.replaceAll("[^a-zA-Z0-9._ -]","_");final String title=safe.substring(0,Math.min(120,safe.length()));runOnUiThread(()->{if(web==null||!trusted(Uri.parse(web.getUrl()))||pendingDownload!=null)return;pendingDownload=decoded;Intent save=new Intent(Intent.ACTION_CREATE_DOCUMENT);save.addCategory(Intent.CATEGORY_OPENABLE);save.setType(mime==null||!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")?"application/octet-stream":mime);save.putExtra(Intent.EXTRA_TITLE,title);try{startActivityForResult(save,SAVE_FILE);}catch(ActivityNotFoundException unavailable){pendingDownload=null;showError("No file-saving app is available. Use VALVADEX in your browser to download this export.");}});}
        /**
         * Accepts only PDFs within the usual limits and writes them to a report-share folder in
         * the cache. It builds a content URI under the package's .files authority and reports path
         * and shares it with a read grant. The ClipData carries the same URI so the grant travels
         * with the chooser intent.
         */
        @JavascriptInterface public void sharePdf(String name,String base64){if(base64==null||base64.length()>14_000_000)return;final byte[] decoded;try{decoded=Base64.decode(base64,Base64.DEFAULT);}catch(IllegalArgumentException invalid){return;}if(decoded.length<5||decoded.length>10_485_760||decoded[0]!='%'||decoded[1]!='P'||decoded[2]!='D'||decoded[3]!='F'||decoded[4]!='-')return;runOnUiThread(()->{if(web==null||!trusted(Uri.parse(web.getUrl())))return;try{File folder=new File(getCacheDir(),"report-share");if(!folder.exists()&&!folder.mkdirs())return;File file=File.createTempFile("VALVADEX-report-",".pdf",folder);try(FileOutputStream output=new FileOutputStream(file)){output.write(decoded);}Uri share=new Uri.Builder().scheme("content").authority(getPackageName()+".files").appendPath("reports").appendPath(file.getName()).build();Intent send=new Intent(Intent.ACTION_SEND);send.setType("application/pdf");send.putExtra(Intent.EXTRA_STREAM,share);send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);send.setClipData(ClipData.newRawUri("VALVADEX report",share));startActivity(Intent.createChooser(send,"Share VALVADEX report"));}catch(IOException|RuntimeException error){Toast.makeText(MainActivity.this,"Report could not be shared. Use Save PDF instead.",Toast.LENGTH_LONG).show();}});}
    }
    /**
     * Lets openWebView restore the history through restoreState after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle outState){if(web!=null)web.saveState(outState);super.onSaveInstanceState(outState);}
    /**
     * Stops camera and biometric work. The background time is recorded only when a screen lock
     * exists and no unlock prompt is running, because that prompt itself stops the activity.
     */
    @Override protected void onStop(){cancelCamera();if(biometricBridge!=null)biometricBridge.cancel();if(!authenticating&&hasDeviceLock())backgroundAt=SystemClock.elapsedRealtime();super.onStop();}
    /**
     * Hides the customer display and, unless a camera permission request is pending, tells the
     * page to pause its camera. The biometric prompt state is read before super.onPause so that
     * the prompt's own pause does not hide the till or start the lock timer.
     */
    @Override protected void onPause() {
        if (customerDisplay != null) customerDisplay.hide();
        if (web != null && cameraRequest == null) web.evaluateJavascript("window.dispatchEvent(new Event('valvadex-camera-pause'));", null);
        boolean systemPromptActive = biometricBridge != null && biometricBridge.isBusy();
        super.onPause(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); CookieManager.getInstance().flush(); if (!authenticating && !systemPromptActive) { backgroundAt = SystemClock.elapsedRealtime(); if (web != null && hasDeviceLock()) web.setVisibility(View.INVISIBLE); }
    }
    /**
     * An absence of 30 s or more with a screen lock present relocks and allows a fresh automatic
     * prompt. For example, returning after 29 s only unhides the view. backgroundAt is then reset
     * so a later resume is not judged by an old pause.
     */
    @Override protected void onResume(){super.onResume();if(backgroundAt>0&&SystemClock.elapsedRealtime()-backgroundAt>=30_000&&hasDeviceLock()){nativeLocked=true;nativePromptShown=false;}backgroundAt=0;if(nativeLocked){showPrivacyCurtain();if(!nativePromptShown)requestNativeUnlock();}else{updateAuthPrivacy(web==null?null:web.getUrl());if(web!=null)web.setVisibility(View.VISIBLE);}}
    /**
     * True only when the device has a PIN, pattern, password or similar lock.
     */
    boolean hasDeviceLock(){KeyguardManager manager=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);return manager!=null&&manager.isDeviceSecure();}
    /**
     * Rebuilds the curtain each time, removing any previous one so only one is ever attached, and
     * hides the WebView completely. Unlock now retries the prompt after a failure.
     */
    void showPrivacyCurtain(){dismissOpeningBrand();if(customerDisplay!=null)customerDisplay.hide();getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);if(web!=null)web.setVisibility(View.GONE);if(privacyCurtain!=null)root.removeView(privacyCurtain);privacyCurtain=new LinearLayout(this);privacyCurtain.setOrientation(LinearLayout.VERTICAL);privacyCurtain.setGravity(Gravity.CENTER);privacyCurtain.setPadding(32,32,32,32);privacyCurtain.setBackgroundColor(Color.rgb(245,240,231));TextView title=new TextView(this);title.setText("VALVADEX POS is locked");title.setTextSize(24);title.setTextColor(Color.rgb(34,46,46));privacyCurtain.addView(title);TextView body=new TextView(this);body.setText("Unlock this device to reopen VALVADEX. Staff PIN and business permissions are checked separately.");body.setTextColor(Color.rgb(34,46,46));body.setPadding(0,24,0,24);privacyCurtain.addView(body);Button unlock=new Button(this);unlock.setText("Unlock now");unlock.setOnClickListener(v->requestNativeUnlock());privacyCurtain.addView(unlock);root.addView(privacyCurtain,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));}
    /**
     * Ignores calls while a prompt is running, when already unlocked, or while finishing. Without
     * a device lock it reports failure, so the curtain stays. API 29 and later use
     * BiometricPrompt, earlier versions use the credential screen, and a thrown error re-enables
     * the button.
     */
    void requestNativeUnlock(){if(authenticating||!nativeLocked||isFinishing())return;if(!hasDeviceLock()){finishNativeUnlock(false);Toast.makeText(this,"Set a device screen lock before using device unlock.",Toast.LENGTH_LONG).show();return;}authenticating=true;nativePromptShown=true;try{if(Build.VERSION.SDK_INT>=29)NativeBiometric.request(this);else confirmDeviceCredential();}catch(RuntimeException unavailable){authenticating=false;Toast.makeText(this,"Device unlock unavailable. Tap Unlock now to retry.",Toast.LENGTH_LONG).show();}}
    /**
     * If no confirm intent is available, authenticating is cleared and the curtain waits for the
     * button.
     */
    void confirmDeviceCredential(){KeyguardManager manager=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);Intent confirm=manager==null?null:manager.createConfirmDeviceCredentialIntent("Unlock VALVADEX POS","Use your device screen lock. This does not change your staff identity.");if(confirm==null){authenticating=false;return;}startActivityForResult(confirm,UNLOCK_DEVICE);}
    /**
     * API 30 allows strong biometrics or the device credential, and API 29 uses the older
     * credential flag. Single failed attempts keep the prompt open; only success or an error ends
     * it, with true or false.
     */
    static class NativeBiometric{static void request(final MainActivity activity){BiometricPrompt.Builder builder=new BiometricPrompt.Builder(activity).setTitle("Unlock VALVADEX POS").setSubtitle("Use your device security to reopen the app");if(Build.VERSION.SDK_INT>=30)builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG|BiometricManager.Authenticators.DEVICE_CREDENTIAL);else builder.setDeviceCredentialAllowed(true);activity.nativeCancellation=new CancellationSignal();builder.build().authenticate(activity.nativeCancellation,activity.getMainExecutor(),new BiometricPrompt.AuthenticationCallback(){public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result){activity.finishNativeUnlock(true);}public void onAuthenticationError(int code,CharSequence message){activity.finishNativeUnlock(false);}});}}
    /**
     * Always clears authenticating, but changes nothing once the activity is finishing. A failure
     * leaves nativeLocked and the curtain in place, and nativePromptShown stays set, so the next
     * resume does not prompt again automatically.
     */
    void finishNativeUnlock(boolean unlocked){authenticating=false;if(isFinishing()||isDestroyed())return;if(unlocked){nativeLocked=false;updateAuthPrivacy(web==null?null:web.getUrl());if(privacyCurtain!=null){root.removeView(privacyCurtain);privacyCurtain=null;}if(web!=null)web.setVisibility(View.VISIBLE);}}
    @Override public void onBackPressed(){navigateBack();}
    /**
     * While locked, back closes the activity. Without a WebView it rebuilds at HOME, and a second
     * constructor failure shows the error screen again. On trusted pages the page's own handlers
     * run first, and only a result of exactly "true" counts as handled.
     */
    void navigateBack(){if(nativeLocked){finish();return;}if(web==null){lastUrl=HOME;try{openWebView(null);}catch(RuntimeException error){showError("Android System WebView is unavailable. Update it, or open VALVADEX in your browser.");}return;}if(!trusted(Uri.parse(web.getUrl()))){fallbackBack();return;}web.evaluateJavascript("(function(){if(window.__valvadexPinBack)return window.__valvadexPinBack();if(window.__valvadexNativeBack)return window.__valvadexNativeBack();return false;})()",result->{if(!"true".equals(result))fallbackBack();});}
    /**
     * Off the main till pages, history goes back first. A trusted page other than /till or the
     * bundled page then jumps to /till; for example, /app has no history step and loads /till. On
     * the till itself a dialog asks before closing.
     */
    void fallbackBack(){Uri page=web==null?null:Uri.parse(web.getUrl());if(!trusted(page)||!"/till".equals(page.getPath())&&!"/app".equals(page.getPath())&&!LOCAL_PATH.equals(page.getPath())){if(web!=null&&web.canGoBack()){web.goBack();return;}}if(trusted(page)&&!"/till".equals(page.getPath())&&!LOCAL_PATH.equals(page.getPath())){web.loadUrl(page.getScheme()+"://"+page.getAuthority()+"/till");return;}new AlertDialog.Builder(this).setTitle("Leave VALVADEX?").setMessage("Your saved records stay on this device.").setNegativeButton("Keep selling",null).setPositiveButton("Close app",(d,w)->{finish();}).show();}
    /**
     * Releases everything that can call back into a dead activity: the pending location prompt,
     * camera, printer, biometric work, the native unlock, and the file chooser callback, which is
     * answered with null. The WebView is destroyed last.
     */
    @Override protected void onDestroy(){dismissOpeningBrand();finishLocation(false);if(customerDisplay!=null)customerDisplay.hide();cancelCamera();if(thermalBridge!=null){thermalBridge.close();thermalBridge=null;}if(biometricBridge!=null)biometricBridge.cancel();if(nativeCancellation!=null)nativeCancellation.cancel();if(fileCallback!=null)fileCallback.onReceiveValue(null);if(web!=null){web.removeJavascriptInterface("ValvadexThermal");web.removeJavascriptInterface("ValvadexPrint");web.removeJavascriptInterface("ValvadexDownload");web.removeJavascriptInterface("ValvadexOffline");web.removeJavascriptInterface("ValvadexBiometric");web.removeJavascriptInterface("ValvadexCamera");if(biometricBridge!=null)biometricBridge.cancel();web.destroy();web=null;}super.onDestroy();}
}
