/*
 * Handles WebView camera permission requests, granting only a lone video-capture resource from an
 * origin the Host reports active. One request is held at a time: request stores it and asks the
 * Host unless permission is already given, then result or cancel settles it, and finish re-checks
 * permission and origin before granting.
 */
package com.valvadex.pos;

final class CameraAccess {
  static final String VIDEO = "android.webkit.resource.VIDEO_CAPTURE";

  interface Request { String origin(); String[] resources(); void grant(String[] resources); void deny(); }
  interface Host { boolean active(String origin); boolean allowed(); void ask(); void denied(); }

  private final Host host;
  private Request pending;
  private boolean asking;

  CameraAccess(Host host) { this.host = host; }

  void request(Request next) {
    String[] requested = next.resources();
    // A second request while one is pending, or a request for audio or several resources, is
    // denied at once.
    if (asking || pending != null || requested == null || requested.length != 1
        || !VIDEO.equals(requested[0]) || !host.active(next.origin())) {
      next.deny();
      return;
    }
    pending = next;
    if (host.allowed()) { finish(true); return; }
    asking = true;
    try { host.ask(); } catch (RuntimeException ignored) {
      asking = false;
      finish(false);
    }
  }

  void result(boolean allowed) {
    if (!asking) return;
    asking = false;
    finish(allowed);
  }

  void cancel() {
    Request request = pending;
    pending = null;
    if (request != null) request.deny();
  }

  private void finish(boolean allowed) {
    Request request = pending;
    pending = null;
    if (request == null) return;
    if (allowed && host.allowed() && host.active(request.origin())) {
      request.grant(new String[]{VIDEO});
      return;
    }
    request.deny();
    if (host.active(request.origin())) host.denied();
  }
}
