/*
 * Exposes a JavaScript bridge that lets pages on a fixed set of trusted paths create, delete and
 * use a per-tag EC signing key in the Android keystore, where each signature needs a
 * strong-biometric prompt. Web calls are reposted to the UI thread, where handle validates the
 * JSON request and dispatches on its action. A generation counter works as a ticket: each request
 * captures it, cancel bumps it, and a reply is sent only while the ticket still matches and the
 * WebView still shows the same allowed URL. The busy flag and cancellation signal are shared by
 * handle, cancel and the prompt callbacks.
 */
package com.valvadex.pos;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONObject;

final class BiometricKeyBridge {
  private final MainActivity activity;
  private int generation = 0;
  private boolean busy = false;
  private CancellationSignal cancellation;

  BiometricKeyBridge(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * A null URL becomes a null Uri, and the path checks run only if MainActivity.trusted accepts
   * it. Paths must match exactly, so "/app/" or "/till/x" is refused, while a query or fragment
   * does not change getPath.
   */
  static boolean allowedPage(String url) {
    Uri uri = url == null ? null : Uri.parse(url);
    return MainActivity.trusted(uri)
        && ("/access".equals(uri.getPath())
            || "/entry".equals(uri.getPath())
            || "/app".equals(uri.getPath())
            || "/till".equals(uri.getPath())
            || "/platform/login".equals(uri.getPath())
            || "/platform/security".equals(uri.getPath()));
  }

  static boolean validTag(String tag) {
    // matches needs the whole string to fit, so uppercase hex or 63 characters fail.
    return tag != null && tag.matches("[a-f0-9]{64}");
  }

  @JavascriptInterface
  public String capability() {
    try {
      // Support needs API 30 or later and a strong biometric that can authenticate now; the SDK
      // check comes first, so Api30 is not called on older releases.
      return new JSONObject()
          .put("supported", Build.VERSION.SDK_INT >= 30 && Api30.available(activity))
          .put("policy", "strong-biometric-key-proof")
          .put("minimumApi", 30)
          .toString();
    } catch (Exception ignored) {
      // Fixed fallback used if building the JSON throws.
      return "{\"supported\":false}";
    }
  }

  @JavascriptInterface
  public void perform(String message) {
    // Null or oversized messages get no reply at all; the rest run on the UI thread, in order with
    // cancel and the prompt callbacks, which also run there.
    if (message != null && message.length() <= 8192) {
      activity.runOnUiThread(() -> handle(message));
    }
  }

  @JavascriptInterface
  public void cancelProof() {
    activity.runOnUiThread(this::cancel);
  }

  boolean isBusy() {
    return busy;
  }

  void cancel() {
    // Bumping generation voids every ticket taken so far, so late callbacks and replies for older
    // requests are dropped; the signal then dismisses an open prompt.
    generation++;
    busy = false;
    if (cancellation != null) {
      cancellation.cancel();
      cancellation = null;
    }
  }

  /**
   * A reply needs a current ticket, a live, not natively locked activity, and the WebView still on
   * the exact URL the request came from, so navigating away silences it.
   */
  private boolean active(String originalUrl, int ticket) {
    return generation == ticket
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && !activity.nativeLocked
        && activity.web != null
        && allowedPage(activity.web.getUrl())
        && originalUrl.equals(activity.web.getUrl());
  }

  private void emit(String requestId, JSONObject value, String originalUrl, int ticket) {
    if (!active(originalUrl, ticket)) return;
    try {
      // The JSON text becomes the event's detail object literal, and requestId lets the page match
      // the result to its call.
      value.put("requestId", requestId);
      activity.web.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('valvadex-biometric-result',{detail:"
              + value.toString()
              + "}));",
          null);
    } catch (Exception ignored) {
    }
  }

  private void error(String requestId, String code, String originalUrl, int ticket) {
    try {
      emit(requestId, new JSONObject().put("error", code), originalUrl, ticket);
    } catch (Exception ignored) {
    }
  }

  private void handle(String message) {
    if (activity.web == null || activity.nativeLocked || !allowedPage(activity.web.getUrl())) return;
    String originalUrl = activity.web.getUrl();
    // Set before parsing so the catch block can still send an error, with an empty id if the JSON
    // itself was bad.
    String requestId = "";
    // Captured before any work so a cancel during the request voids its reply.
    int ticket = generation;
    try {
      JSONObject request = new JSONObject(message);
      requestId = request.optString("requestId");
      String keyTag = request.optString("keyTag");
      String action = request.optString("action");
      // Malformed ids or tags are dropped without a reply.
      if (!requestId.matches("[a-zA-Z0-9-]{1,80}") || !validTag(keyTag)) {
        return;
      }
      // Only one proof runs at a time, and remove and prepare are refused too while a prompt is
      // open.
      if (busy) {
        error(requestId, "BUSY", originalUrl, ticket);
        return;
      }
      if (Build.VERSION.SDK_INT < 30) {
        error(requestId, "UNSUPPORTED", originalUrl, ticket);
        return;
      }
      // Each key tag maps to its own keystore alias, so tags never share a key.
      String alias = "valvadex.biometric.v1." + keyTag;
      // Removal needs no biometric, so it is handled before the availability check.
      if ("remove".equals(action)) {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        store.deleteEntry(alias);
        emit(requestId, new JSONObject().put("removed", true), originalUrl, ticket);
        return;
      }
      if (!Api30.available(activity)) {
        error(requestId, "UNAVAILABLE", originalUrl, ticket);
        return;
      }
      // An existing key is reused, so repeating prepare for a tag returns the same public key.
      if ("prepare".equals(action)) {
        emit(
            requestId,
            new JSONObject().put("publicKey", Api30.prepare(alias)),
            originalUrl,
            ticket);
        return;
      }
      if (!"prove".equals(action)) {
        error(requestId, "INVALID_REQUEST", originalUrl, ticket);
        return;
      }
      String payload = request.optString("payload");
      // Bounds the raw payload text before parsing; this exact string is what gets signed later.
      if (payload.length() < 20 || payload.length() > 4096) {
        error(requestId, "INVALID_REQUEST", originalUrl, ticket);
        return;
      }
      JSONObject proof = new JSONObject(payload);
      // The payload must be a version-1 proof with a trusted origin, a 64-hex nonce and purpose
      // enrol or unlock; a missing v reads as 0 and fails.
      if (proof.optInt("v") != 1
          || !MainActivity.trusted(Uri.parse(proof.optString("origin")))
          || !proof.optString("nonce").matches("[a-f0-9]{64}")
          || !("enrol".equals(proof.optString("purpose"))
              || "unlock".equals(proof.optString("purpose")))) {
        error(requestId, "INVALID_REQUEST", originalUrl, ticket);
        return;
      }
      // busy and the signal are set before the prompt so later requests and cancel see them; if
      // prove throws, the catch below clears busy.
      busy = true;
      cancellation = new CancellationSignal();
      Api30.prove(this, alias, payload, requestId, originalUrl, ticket);
    } catch (Exception ignored) {
      busy = false;
      // Any exception, from bad JSON to keystore failure, is reported with this one code.
      error(requestId, "KEY_INVALID_SIGN_IN", originalUrl, ticket);
    }
  }

  /**
   * Keeps the API-30 calls apart so they run only after the version check.
   */
  private static final class Api30 {
    static boolean available(MainActivity activity) {
      // Only BIOMETRIC_STRONG counts, and a missing manager means unavailable.
      BiometricManager manager = activity.getSystemService(BiometricManager.class);
      return manager != null
          && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
              == BiometricManager.BIOMETRIC_SUCCESS;
    }

    static String prepare(String alias) throws Exception {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      // A key is generated only when the alias is missing, so an existing key is kept.
      if (!store.containsAlias(alias)) {
        KeyPairGenerator generator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // P-256 ECDSA with SHA-256; a timeout of 0 means every use needs its own strong-biometric
        // authentication through a CryptoObject, and enrolling a new biometric invalidates the
        // key.
        generator.initialize(
            new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG)
                .setInvalidatedByBiometricEnrollment(true)
                .build());
        generator.generateKeyPair();
      }
      // Returned as Base64 of the public key's X.509 encoding, read from the keystore certificate.
      return Base64.encodeToString(
          store.getCertificate(alias).getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    static void prove(
        BiometricKeyBridge bridge,
        String alias,
        String payload,
        String requestId,
        String originalUrl,
        int ticket)
        throws Exception {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      // A missing key throws, so handle replies KEY_INVALID_SIGN_IN and clears busy.
      if (!store.containsAlias(alias)) throw new InvalidKeyException();
      Signature signature = Signature.getInstance("SHA256withECDSA");
      // The Signature is initialised before the prompt; the keystore lets it sign only once the
      // prompt authenticates it.
      signature.initSign((PrivateKey) store.getKey(alias, null));
      BiometricPrompt.Builder builder =
          new BiometricPrompt.Builder(bridge.activity)
              .setTitle("Unlock SHOPFRONT securely")
              .setSubtitle("Confirm this device. Staff identity is checked separately.")
              .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
              .setNegativeButton(
                  "Use POS PIN",
                  bridge.activity.getMainExecutor(),
                  (dialog, button) -> {
                    // A changed generation means cancel already ran and reset busy, so nothing is
                    // sent.
                    if (bridge.generation != ticket) return;
                    bridge.busy = false;
                    bridge.error(requestId, "CANCELLED", originalUrl, ticket);
                  });
      builder.build().authenticate(
          new BiometricPrompt.CryptoObject(signature),
          bridge.cancellation,
          bridge.activity.getMainExecutor(),
          new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
              // busy is cleared before the active check so a page that navigated away does not
              // leave the bridge stuck busy.
              if (bridge.generation != ticket) return;
              bridge.busy = false;
              if (!bridge.active(originalUrl, ticket)) return;
              try {
                BiometricPrompt.CryptoObject resultObject = result.getCryptoObject();
                // The result must carry back the same Signature that was authorised; anything else
                // counts as a failed signature.
                if (resultObject == null || resultObject.getSignature() != signature) {
                  throw new SignatureException();
                }
                // The UTF-8 bytes of the payload text, exactly as received, are what get signed.
                signature.update(payload.getBytes(StandardCharsets.UTF_8));
                bridge.emit(
                    requestId,
                    new JSONObject()
                        .put(
                            "signature",
                            Base64.encodeToString(signature.sign(), Base64.NO_WRAP)),
                    originalUrl,
                    ticket);
              } catch (Exception ignored) {
                bridge.error(requestId, "KEY_INVALID_SIGN_IN", originalUrl, ticket);
              }
            }

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
              // Any prompt error code is reported to the page as CANCELLED.
              if (bridge.generation != ticket) return;
              bridge.busy = false;
              bridge.error(requestId, "CANCELLED", originalUrl, ticket);
            }
          });
    }
  }
}
