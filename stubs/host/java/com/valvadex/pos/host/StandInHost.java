/*
 * STAND-IN for the part of the device that Robolectric doesn't play: before each run it installs
 * the stand-in Android keystore (StandInKeyStore) as the "AndroidKeyStore" security provider, as
 * Android's runtime installs its own at start, and starts the print system, the biometric prompt
 * and the service worker controller stand-ins afresh. Registered through META-INF/services.
 */
package com.valvadex.pos.host;

import java.security.Security;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class StandInHost implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new StandInKeyStore());
    StandInPrintManager.reset();
    StandInBiometricPrompt.reset();
    StandInServiceWorkerController.reset();
  }
}
