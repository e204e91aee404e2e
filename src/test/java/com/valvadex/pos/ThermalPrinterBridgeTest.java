package com.valvadex.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valvadex.pos.host.StandInReceiptPrinter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

public class ThermalPrinterBridgeTest extends TillTestBase {
  static byte[] receipt(String text) {
    byte[] body = text.getBytes(StandardCharsets.US_ASCII);
    byte[] receipt = new byte[body.length + 5];
    receipt[0] = 0x1b;
    receipt[1] = 0x40;
    System.arraycopy(body, 0, receipt, 2, body.length);
    receipt[receipt.length - 3] = 0x1d;
    receipt[receipt.length - 2] = 0x56;
    return receipt;
  }

  static String jpeg(int width, int height) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
    return base64(out.toByteArray());
  }

  static int indexOf(byte[] data, byte[] part) {
    for (int i = 0; i + part.length <= data.length; i++) {
      if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
    }
    return -1;
  }

  @Test
  public void receiptWithLabelAndLogoReachesThePrinter() throws Exception {
    File saved = File.createTempFile("receipts", ".bin");
    saved.delete();
    try (StandInReceiptPrinter printer = new StandInReceiptPrinter(0, saved)) {
      new Thread(printer::serve).start();
      start(TILL);
      ThermalPrinterBridge thermal = bridge("ValvadexThermal");
      thermal.print(new JSONObject().put("requestId", "sale-1")
          .put("payload", base64(receipt("Total 10.00\n")))
          .put("payload80", base64(receipt("Wide total 10.00\n"))).put("paperMm", 58)
          .put("label", "R-0001\n").put("logo", jpeg(40, 20))
          .put("host", "127.0.0.1").put("port", printer.port()).toString());
      idle();
      byte[] printed = printer.await(1, 10_000);
      assertEquals(0x1b, printed[0]);
      assertEquals(0x40, printed[1]);
      assertTrue(indexOf(printed, "R-0001\nTotal 10.00\n".getBytes(StandardCharsets.US_ASCII)) > 0);
      assertTrue(indexOf(printed, new byte[]{0x1d, 0x38, 0x4c}) == 2);
      assertArrayEquals(new byte[]{0x1d, 0x56, 0x00}, Arrays.copyOfRange(printed, printed.length - 3, printed.length));
      await(() -> lastScript() != null && lastScript().contains("sale-1"));
      assertTrue(lastDetail().getBoolean("printed"));
    }
  }

  @Test
  public void receiptRulesRefuseWhatThePrinterCannotTake() throws Exception {
    // Paper width picks the payload; the 80 mm one only on 80 mm paper.
    assertEquals("wide", ThermalTextPayload.choose("plain", "wide", 80));
    assertEquals("plain", ThermalTextPayload.choose("plain", "wide", 58));
    assertEquals("plain", ThermalTextPayload.choose("plain", "", 80));
    assertThrows(java.io.IOException.class, () -> ThermalTextPayload.choose("plain", "wide", 76));
    assertThrows(java.io.IOException.class, () -> ThermalTextPayload.choose(null, "wide", 58));
    // Envelope and text.
    byte[] noCut = Arrays.copyOf(receipt("Total\n"), 8);
    assertThrows(java.io.IOException.class, () -> ThermalTextPayload.validate(noCut));
    assertThrows(java.io.IOException.class, () -> ThermalTextPayload.validate(receipt("Bell\u0007\n")));
    // Labels: one printable line ending in its line feed.
    assertThrows(java.io.IOException.class, () -> ThermalTextPayload.prefix(receipt("T\n"), "R-0001"));
    assertThrows(java.io.IOException.class, () -> ThermalTextPayload.prefix(receipt("T\n"), "R\u001b-1\n"));
    // Logo limits.
    assertThrows(java.io.IOException.class, () -> ThermalLogo.render(base64(new byte[64]), 58));
    assertThrows(java.io.IOException.class, () -> ThermalLogo.render(jpeg(1700, 10), 58));
    assertThrows(java.io.IOException.class, () -> ThermalRaster.insert(receipt("T\n"), new byte[10_001]));
    // The raster header stores width and height in dots: 384 dots on 58 mm, 8 lines here.
    byte[] raster = ThermalRaster.encode(new int[64], 8, 8, 58);
    assertArrayEquals(new byte[]{0x1d, 0x38, 0x4c, (byte) 0x8a, 1, 0, 0, 48, 112, 48, 1, 1, 49,
        (byte) 0x80, 1, 8, 0}, Arrays.copyOf(raster, 17));
    assertEquals(17 + 48 * 8 + 7, raster.length);
  }
}
