/*
 * STAND-IN for Android's PDF renderer (a native part that Robolectric lacks), registered as
 * Robolectric shadows of PdfRenderer and PdfRenderer.Page (robolectric.properties). It hands the
 * work on to Apache PDFBox: page count, page sizes in points, and rendering a page into a bitmap.
 * Only the members that printPdf and ReceiptPdfAdapter call are here.
 */
package com.valvadex.pos.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class StandInPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The descriptor stays open: its owner closes it.
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() {
    try {
      document.close();
    } catch (IOException failed) {
      throw new UncheckedIOException(failed);
    }
  }

  /** A page of the stand-in renderer; sizes are the crop box in points. */
  @Implements(PdfRenderer.Page.class)
  public static class Page {
    private StandInPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
      this.renderer = Shadow.extract(owner);
      this.index = index;
    }

    private PDRectangle box() {
      return renderer.document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
      return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
      return (int) box().getHeight();
    }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
      BufferedImage image;
      try {
        image = new PDFRenderer(renderer.document)
            .renderImage(index, destination.getWidth() / (float) getWidth());
      } catch (IOException failed) {
        throw new UncheckedIOException(failed);
      }
      int width = Math.min(destination.getWidth(), image.getWidth());
      int height = Math.min(destination.getHeight(), image.getHeight());
      destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
    }
  }
}
