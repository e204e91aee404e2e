package com.valvadex.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.print.PrintAttributes;
import android.util.Base64;

import com.valvadex.pos.host.StandInBiometricPrompt;
import com.valvadex.pos.host.StandInPrintManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public class HostJobsTest extends TillTestBase {
  static final String TAG = "ab".repeat(32);
  static final String PAYLOAD = "{\"v\":1,\"origin\":\"https://web.shop-till.example\",\"nonce\":\""
      + "0f".repeat(32) + "\",\"purpose\":\"unlock\"}";

  /** A PDF with a page of each width and height given, each with a black square in its middle. */
  static byte[] pdf(float... sizes) throws Exception {
    try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      for (int i = 0; i < sizes.length; i += 2) {
        PDPage page = new PDPage(new PDRectangle(sizes[i], sizes[i + 1]));
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.addRect(sizes[i] / 2 - 40, sizes[i + 1] / 2 - 40, 80, 80);
          content.fill();
        }
      }
      document.save(out);
      return out.toByteArray();
    }
  }

  void perform(String action, String requestId, String payload) throws Exception {
    BiometricKeyBridge keys = bridge("ValvadexBiometric");
    keys.perform(new JSONObject().put("requestId", requestId).put("keyTag", TAG)
        .put("action", action).putOpt("payload", payload).toString());
    idle();
  }

  void startWithStrongBiometric() {
    start(TILL);
    ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
    sensor.setCanAuthenticate(true);
    sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  @Test
  public void printPageIsAMonochromeA4Job() {
    start(TILL);
    MainActivity.PrintBridge print = bridge("ValvadexPrint");
    print.printPage();
    idle();
    StandInPrintManager.Job job = StandInPrintManager.jobs().get(0);
    assertEquals("VALVADEX receipt", job.name);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes.getMediaSize());
    assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, job.attributes.getColorMode());
    print.printPage();
    idle();
    assertEquals(1, StandInPrintManager.jobs().size());
  }

  @Test
  public void receiptPdfPrintsAt58mmAndItsTemporaryFileGoes() throws Exception {
    byte[] receipt = pdf(164, 720);
    start(TILL);
    MainActivity.PrintBridge print = bridge("ValvadexPrint");
    print.printPdf("Receipt #12", base64(receipt), "58");
    await(() -> activity.activeReceiptPrint != null && activity.activeReceiptPrint.isCompleted());
    StandInPrintManager.Job job = StandInPrintManager.jobs().get(0);
    assertEquals("Receipt _12", job.name);
    assertEquals(2283, job.attributes.getMediaSize().getWidthMils());
    assertEquals(10000, job.attributes.getMediaSize().getHeightMils());
    assertArrayEquals(receipt, Files.readAllBytes(job.output.toPath()));
    assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("VALVADEX-receipt-print-")).length);

    // Pages that differ from the paper are drawn page by page, fitted to the paper.
    print.printPdf("Long receipt", base64(pdf(164, 300, 164, 500)), "58");
    await(() -> StandInPrintManager.jobs().size() == 2 && activity.activeReceiptPrint.isCompleted());
    job = StandInPrintManager.jobs().get(1);
    assertEquals(4167, job.attributes.getMediaSize().getHeightMils());
    try (PDDocument printed = Loader.loadPDF(job.output)) {
      assertEquals(2, printed.getNumberOfPages());
      for (int i = 0; i < 2; i++) {
        assertEquals(164, printed.getPage(i).getMediaBox().getWidth(), 0.5);
        assertEquals(300, printed.getPage(i).getMediaBox().getHeight(), 0.5);
        BufferedImage image = new PDFRenderer(printed).renderImage(i);
        assertEquals(0xff000000, image.getRGB(82, 150));
        assertEquals(0xffffffff, image.getRGB(82, 10));
      }
    }
  }

  @Test
  public void keyIsPreparedProvesThePayloadAndIsRemoved() throws Exception {
    startWithStrongBiometric();
    perform("prepare", "p-1", null);
    String publicKey = lastDetail().getString("publicKey");
    perform("prepare", "p-2", null);
    assertEquals(publicKey, lastDetail().getString("publicKey"));

    perform("prove", "p-3", PAYLOAD);
    StandInBiometricPrompt.succeed();
    idle();
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
    verifier.initVerify(key);
    verifier.update(PAYLOAD.getBytes(StandardCharsets.UTF_8));
    assertTrue(verifier.verify(Base64.decode(lastDetail().getString("signature"), Base64.NO_WRAP)));

    perform("remove", "p-4", null);
    assertTrue(lastDetail().getBoolean("removed"));
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    assertFalse(store.containsAlias("valvadex.biometric.v1." + TAG));
  }

  @Test
  public void proofsAreRefusedWhenMalformedBusyOrCancelled() throws Exception {
    startWithStrongBiometric();
    perform("prepare", "p-1", null);
    perform("prove", "p-2", PAYLOAD.replace("\"v\":1", "\"v\":2"));
    assertEquals("INVALID_REQUEST", lastDetail().getString("error"));

    perform("prove", "p-3", PAYLOAD);
    perform("prove", "p-4", PAYLOAD);
    assertEquals("BUSY", lastDetail().getString("error"));
    assertEquals("p-4", lastDetail().getString("requestId"));

    StandInBiometricPrompt.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
    idle();
    assertEquals("CANCELLED", lastDetail().getString("error"));
    assertEquals("p-3", lastDetail().getString("requestId"));
  }
}
