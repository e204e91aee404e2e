/*
 * STAND-IN for the WebView provider's service worker controller (Chromium's, which Robolectric
 * lacks: WebViewFactory.getProvider throws), registered as a Robolectric shadow of
 * ServiceWorkerController (robolectric.properties). getInstance gives one controller per run that
 * keeps the client it is given, as the service workers of the page would ask it; StandInHost
 * starts it afresh before each run.
 */
package com.valvadex.pos.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class StandInServiceWorkerController {
  /** The one controller: it keeps the client that service worker requests go to. */
  public static final class Controller extends ServiceWorkerController {
    private ServiceWorkerClient client;

    public ServiceWorkerClient client() {
      return client;
    }

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  }

  private static Controller instance = new Controller();

  public static void reset() {
    instance = new Controller();
  }

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return instance;
  }
}
