package com.valvadex.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.net.Uri;
import android.os.Looper;

import com.valvadex.pos.host.StandInBiometricPrompt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends TillTestBase {
  static boolean trusted(String url) {
    return MainActivity.trusted(Uri.parse(url));
  }

  @Test
  public void onlyTheTwoHttpsHostsAreTrustedAndRoutesFollowThem() {
    assertTrue(trusted("https://web.shop-till.example:443/till"));
    assertTrue(trusted("https://older-till.example/app"));
    assertFalse(trusted("http://web.shop-till.example/till"));
    assertFalse(trusted("https://web.shop-till.example:8443/till"));
    assertFalse(trusted("https://clerk@web.shop-till.example/till"));
    assertFalse(trusted("https://web.shop-till.example.evil.example/till"));
    assertFalse(MainActivity.trusted(null));

    start(TILL);
    assertFalse(activity.route(Uri.parse("https://web.shop-till.example/api/accounting/authorise/other")));
    assertTrue(activity.route(Uri.parse("https://web.shop-till.example/signin-with-chatgpt")));
    assertEquals("/signin-with-chatgpt", shadowOf(activity).getNextStartedActivity().getData().getPath());
    assertTrue(activity.route(Uri.parse("https://elsewhere.example/help")));
    assertEquals("elsewhere.example", shadowOf(activity).getNextStartedActivity().getData().getHost());
    assertTrue(activity.route(Uri.parse("javascript:alert(1)")));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /** Records what CameraAccess did, for a host whose answers a test sets. */
  static final class Camera implements CameraAccess.Host {
    final List<String> events = new ArrayList<>();
    boolean active = true, allowed, askFails;

    CameraAccess.Request request(String... resources) {
      return new CameraAccess.Request() {
        @Override public String origin() { return MainActivity.ORIGIN; }
        @Override public String[] resources() { return resources; }
        @Override public void grant(String[] granted) { events.add("grant " + String.join(",", granted)); }
        @Override public void deny() { events.add("deny"); }
      };
    }

    @Override public boolean active(String origin) { return active; }
    @Override public boolean allowed() { return allowed; }
    @Override public void ask() { events.add("ask"); if (askFails) throw new IllegalStateException(); }
    @Override public void denied() { events.add("denied"); }
  }

  @Test
  public void cameraAccessGrantsOnlyVideoToOneActiveRequest() {
    Camera host = new Camera();
    CameraAccess access = new CameraAccess(host);
    access.request(host.request(CameraAccess.VIDEO, "android.webkit.resource.AUDIO_CAPTURE"));
    access.request(host.request(CameraAccess.VIDEO));
    access.request(host.request(CameraAccess.VIDEO));
    assertEquals(List.of("deny", "ask", "deny"), host.events);
    host.allowed = true;
    host.active = false;
    access.result(true);
    assertEquals("deny", host.events.get(3));
    assertEquals(4, host.events.size());

    host.events.clear();
    host.allowed = false;
    host.active = true;
    host.askFails = true;
    access.request(host.request(CameraAccess.VIDEO));
    assertEquals(List.of("ask", "deny", "denied"), host.events);
    host.events.clear();
    host.allowed = true;
    access.request(host.request(CameraAccess.VIDEO));
    assertEquals(List.of("grant " + CameraAccess.VIDEO), host.events);
  }

  @Test
  public void customerDisplayTextFollowsTheStage() {
    assertEquals("Duka Moja\nKaribu!\n\n", new CustomerDisplayText("Duka\nMoja", "cart", 0).finish(null));
    assertTrue(new CustomerDisplayText("Duka", "saved", 1, true).finish(null).contains("\nPayment received\n"));
    assertTrue(new CustomerDisplayText("Duka", "saved", 1).finish(null).contains("\nSale recorded\n"));
    assertThrows(IllegalArgumentException.class, () -> new CustomerDisplayText("Duka", "refund", 1));
    CustomerDisplayText cart = new CustomerDisplayText("Duka", "cart", 1);
    cart.add("Tea", 2, 25000, 12500L, 0L);
    cart.payment("M-Pesa", 30000L, null);
    cart.change(5000L);
    String text = cart.finish(25000L);
    assertTrue(text.contains("\nYour cart\n"));
    assertTrue(text.contains("Tea × 2.0 @ "));
    assertTrue(text.contains("125.00    "));
    assertFalse(text.contains("Discount"));
    assertTrue(text.contains("M-Pesa · Tendered "));
    assertTrue(text.contains("\nChange "));
    assertTrue(text.endsWith("250.00"));
    assertEquals(160 + "Karibu!\n\n".length() + 1, new CustomerDisplayText("x".repeat(300), "cart", 0).finish(null).length());
  }

  @Test
  public void receiptGeometryKeepsTheAspectAndTheLimits() {
    assertArrayEquals(new double[]{0, 50, 200, 200}, ReceiptPrintGeometry.fit(200, 300, 100, 100), 0);
    assertThrows(IllegalArgumentException.class, () -> ReceiptPrintGeometry.fit(200, Double.NaN, 100, 100));
    assertThrows(IllegalArgumentException.class, () -> ReceiptPrintGeometry.fit(200, 300, Double.POSITIVE_INFINITY, 100));
    assertArrayEquals(new int[]{1700, 2200}, ReceiptPrintGeometry.pixels(612, 792));
    assertArrayEquals(new int[]{2000, 2000}, ReceiptPrintGeometry.pixels(10_000, 10_000));
    assertArrayEquals(new int[]{8192, 1}, ReceiptPrintGeometry.pixels(100_000, 10));
    assertThrows(IllegalArgumentException.class, () -> ReceiptPrintGeometry.pixels(0, 10));
  }

  @Test
  public void biometricKeysServeOnlyTheListedTrustedPages() {
    assertTrue(BiometricKeyBridge.allowedPage("https://web.shop-till.example/till?sale=1#pay"));
    assertTrue(BiometricKeyBridge.allowedPage("https://older-till.example/platform/security"));
    assertFalse(BiometricKeyBridge.allowedPage("https://web.shop-till.example/shop"));
    assertFalse(BiometricKeyBridge.allowedPage("http://web.shop-till.example/till"));
    assertFalse(BiometricKeyBridge.allowedPage(null));
    assertFalse(BiometricKeyBridge.validTag("AB".repeat(32)));
  }

  @Test
  public void thirtySecondsAwayLocksTheTillAgain() {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    start(TILL);
    StandInBiometricPrompt.succeed();
    idle();
    assertFalse(activity.nativeLocked);
    controller.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    controller.restart().resume();
    assertFalse(activity.nativeLocked);
    controller.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    controller.restart().resume();
    assertTrue(activity.nativeLocked);
    assertTrue(StandInBiometricPrompt.isShowing());
  }
}
