/*
 * STAND-IN for the device's biometric sensor and its system prompt, registered as a Robolectric
 * shadow of BiometricPrompt (robolectric.properties). Robolectric's own shadow drops the
 * CryptoObject; this one keeps the prompt that is showing with its CryptoObject and hands it back
 * in the successful result. What the user does at the prompt is played by succeed() or
 * fail(code); cancelling the prompt's CancellationSignal reports BIOMETRIC_ERROR_CANCELED as
 * Android does. The device unlock's prompt, with no CryptoObject, runs through it too.
 */
package com.valvadex.pos.host;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class StandInBiometricPrompt {
  private static Session showing;

  private static final class Session {
    final BiometricPrompt.CryptoObject crypto;
    final Executor executor;
    final BiometricPrompt.AuthenticationCallback callback;

    Session(BiometricPrompt.CryptoObject crypto, Executor executor,
        BiometricPrompt.AuthenticationCallback callback) {
      this.crypto = crypto;
      this.executor = executor;
      this.callback = callback;
    }
  }

  public static void reset() {
    showing = null;
  }

  public static boolean isShowing() {
    return showing != null;
  }

  /** The user passes the prompt. */
  public static void succeed() {
    Session session = take();
    session.executor.execute(() -> session.callback.onAuthenticationSucceeded(
        new BiometricPrompt.AuthenticationResult(session.crypto,
            BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
  }

  /** The prompt ends with an error such as BIOMETRIC_ERROR_USER_CANCELED. */
  public static void fail(int code) {
    Session session = take();
    session.executor.execute(() -> session.callback.onAuthenticationError(code, "Authentication ended"));
  }

  private static Session take() {
    Session session = showing;
    if (session == null) throw new IllegalStateException("No biometric prompt is showing");
    showing = null;
    return session;
  }

  @Implementation
  protected void authenticate(CancellationSignal cancel, Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    authenticate(null, cancel, executor, callback);
  }

  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    Session session = new Session(crypto, executor, callback);
    showing = session;
    cancel.setOnCancelListener(() -> {
      if (showing != session) return;
      showing = null;
      executor.execute(() -> callback.onAuthenticationError(
          BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled"));
    });
  }
}
