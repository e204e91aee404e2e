/*
 * STAND-IN for Android's PDF writer (PdfDocument, a native part that Robolectric lacks), registered
 * as a Robolectric shadow of PdfDocument (robolectric.properties), so PrintedPdfDocument works
 * too. Each page's Canvas draws into a bitmap of the page's size in points; writeTo hands the work
 * on to Apache PDFBox, one PDF page of that size per finished page. Only the members that
 * PrintedPdfDocument and ReceiptPdfAdapter reach are here.
 */
package com.valvadex.pos.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class StandInPdfDocument {
  private final List<Bitmap> finished = new ArrayList<>();
  private PdfDocument.Page current;
  private Bitmap currentBitmap;
  private boolean closed;

  @Implementation
  protected void __constructor__() {
  }

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    if (closed) throw new IllegalStateException("document is closed!");
    if (current != null) throw new IllegalStateException("Current page not finished!");
    currentBitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
    current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, new Canvas(currentBitmap)),
        ClassParameter.from(PdfDocument.PageInfo.class, info));
    return current;
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    if (closed) throw new IllegalStateException("document is closed!");
    if (page == null || page != current) throw new IllegalStateException("invalid page");
    finished.add(currentBitmap);
    current = null;
    currentBitmap = null;
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    if (closed) throw new IllegalStateException("document is closed!");
    try (PDDocument document = new PDDocument()) {
      for (Bitmap bitmap : finished) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        PDPage page = new PDPage(new PDRectangle(width, height));
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, width, height);
        }
      }
      document.save(out);
    }
  }

  @Implementation
  protected void close() {
    closed = true;
    finished.clear();
  }
}
