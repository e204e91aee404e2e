package com.valvadex.pos;

import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends ESC/POS receipts to a network receipt printer over a raw TCP connection. Jobs run one at
 * a time off the UI thread, and each request gets one `valvadex-thermal-result` event on window.
 * `close()` raises `generation`, so replies of earlier requests are dropped.
 */
final class ThermalPrinterBridge {
  private static final int CONNECT_TIMEOUT_MS = 5_000;
  private final MainActivity activity;
  private final ExecutorService jobs = Executors.newSingleThreadExecutor();
  private volatile int generation = 0;
  private volatile Socket connection;

  ThermalPrinterBridge(MainActivity activity) {
    this.activity = activity;
  }

  private boolean active(int ticket) {
    String url = activity.web == null ? null : activity.web.getUrl();
    return generation == ticket && !activity.isFinishing() && !activity.nativeLocked
        && MainActivity.trusted(url == null ? null : Uri.parse(url));
  }

  /**
   * Takes a JSON request: `requestId`, `payload` (the default receipt) and `payload80` (the 80 mm
   * one), each Base64 ESC/POS bytes, `paperMm` (58 or 80), `label`, an optional Base64 JPEG
   * `logo`, and the printer's `host` and `port` (9100 when absent).
   */
  @JavascriptInterface
  public void print(String message) {
    if (message == null || message.length() > 400_000) return;
    activity.runOnUiThread(() -> {
      int ticket = generation;
      if (!active(ticket) || jobs.isShutdown()) return;
      JSONObject request;
      try {
        request = new JSONObject(message);
      } catch (Exception malformed) {
        return;
      }
      String requestId = request.optString("requestId");
      if (!requestId.matches("[a-zA-Z0-9-]{1,80}")) return;
      jobs.execute(() -> {
        String error = null;
        try {
          send(request);
        } catch (IOException | RuntimeException failed) {
          error = failed.getMessage() == null ? "Receipt printer unavailable" : failed.getMessage();
        }
        String failure = error;
        activity.runOnUiThread(() -> reply(requestId, failure, ticket));
      });
    });
  }

  private void send(JSONObject request) throws IOException {
    int paperMm = request.optInt("paperMm");
    String payload = ThermalTextPayload.choose(
        request.optString("payload", null), request.optString("payload80", null), paperMm);
    byte[] receipt;
    try {
      receipt = Base64.decode(payload, Base64.DEFAULT);
    } catch (IllegalArgumentException invalid) {
      throw new IOException("Invalid receipt payload");
    }
    ThermalTextPayload.validate(receipt);
    receipt = ThermalTextPayload.prefix(receipt, request.optString("label", null));
    String logo = request.optString("logo");
    if (!logo.isEmpty()) receipt = ThermalRaster.insert(receipt, ThermalLogo.render(logo, paperMm));
    String host = request.optString("host");
    if (host.isEmpty()) throw new IOException("Receipt printer address missing");
    try (Socket socket = new Socket()) {
      connection = socket;
      socket.connect(new InetSocketAddress(host, request.optInt("port", 9100)), CONNECT_TIMEOUT_MS);
      OutputStream output = socket.getOutputStream();
      output.write(receipt);
      output.flush();
    } finally {
      connection = null;
    }
  }

  private void reply(String requestId, String error, int ticket) {
    if (!active(ticket)) return;
    try {
      JSONObject detail = new JSONObject().put("requestId", requestId);
      if (error == null) detail.put("printed", true);
      else detail.put("error", error);
      activity.web.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('valvadex-thermal-result',{detail:" + detail + "}));",
          null);
    } catch (Exception ignored) {
    }
  }

  void close() {
    generation++;
    jobs.shutdownNow();
    Socket open = connection;
    if (open == null) return;
    try {
      open.close();
    } catch (IOException ignored) {
    }
  }
}
