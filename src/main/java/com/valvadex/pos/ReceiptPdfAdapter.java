/*
 * Feeds a saved receipt PDF to the Android print framework. onLayout opens the file with
 * PdfRenderer to report its page count and stores the chosen print attributes, and onWrite reads
 * them, so it needs a prior successful layout. onWrite runs on its own thread and either streams
 * the file through unchanged or rasterizes each requested page and scales it into a new
 * PrintedPdfDocument using ReceiptPrintGeometry. Every write callback is posted back to the UI
 * thread. onFinish sets a volatile flag that stops work in progress and deletes the source file.
 */
package com.valvadex.pos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

final class ReceiptPdfAdapter extends PrintDocumentAdapter {
    private final Activity activity;
    private final File source;
    private final String title;
    private PrintAttributes attributes;
    /**
     * Written by onFinish and read by the worker thread between steps; volatile makes the stop
     * visible there without locking.
     */
    private volatile boolean finished;

    ReceiptPdfAdapter(Activity activity, File source, String title) {
        this.activity = activity;
        this.source = source;
        this.title = title;
    }

    @Override
    public void onLayout(PrintAttributes old, PrintAttributes current, CancellationSignal signal,
                         LayoutResultCallback callback, Bundle extras) {
        // After onFinish the source file may already be deleted, so layout is cancelled instead of
        // reopening it.
        if (finished || signal.isCanceled()) { callback.onLayoutCancelled(); return; }
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int count = renderer.getPageCount();
            // Empty documents and those over 200 pages are thrown into the catch below and
            // reported as a failed layout.
            if (count < 1 || count > 200) throw new IllegalArgumentException();
            // Stored only after the page count passes, so onWrite never sees attributes from a
            // failed layout.
            attributes = current;
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(title)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(count).build(), !current.equals(old));
        } catch (Exception ignored) {
            callback.onLayoutFailed("Receipt PDF unavailable. Save PDF and retry.");
        }
    }

    @Override
    public void onWrite(PageRange[] requested, ParcelFileDescriptor out, CancellationSignal signal,
                        WriteResultCallback callback) {
        // Copied into a local so the worker thread keeps one set of attributes even if a later
        // layout replaces the field.
        PrintAttributes printed = attributes;
        if (printed == null) { callback.onWriteFailed("Choose the receipt paper size first."); return; }
        new Thread(() -> {
            PrintedPdfDocument document = null;
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                document = new PrintedPdfDocument(activity, printed);
                List<PageRange> selected = new ArrayList<>();
                // A straight copy is only considered when the printer reports zero minimum
                // margins; each page below can then only clear this flag.
                boolean vector = PrintAttributes.Margins.NO_MARGINS.equals(printed.getMinMargins());
                // The original file is copied unchanged only when every page is requested
                // and already matches the paper size.
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    vector &= selected(requested, i);
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        // Both sizes are in points; the 2-point tolerance lets rounding
                        // differences pass, e.g. a 226-point page against a 227-point paper width.
                        vector &= Math.abs(page.getWidth() - document.getPageWidth()) <= 2
                                && Math.abs(page.getHeight() - document.getPageHeight()) <= 2;
                    }
                }
                if (finished || signal.isCanceled()) { activity.runOnUiThread(callback::onWriteCancelled); return; }
                if (vector) {
                    try (InputStream input = new FileInputStream(source);
                         OutputStream output = new FileOutputStream(out.getFileDescriptor())) {
                        byte[] buffer = new byte[32_768];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            // Checked before each 32 KB chunk so a cancellation during a large
                            // copy stops promptly.
                            if (finished || signal.isCanceled()) {
                                activity.runOnUiThread(callback::onWriteCancelled);
                                return;
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    // ALL_PAGES tells the framework the output already holds the whole document.
                    selected.add(PageRange.ALL_PAGES);
                    activity.runOnUiThread(() -> callback.onWriteFinished(selected.toArray(new PageRange[0])));
                    return;
                }
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    // Pages outside the requested ranges are skipped; selected collects only the
                    // pages actually drawn, which is what gets reported.
                    if (!selected(requested, i)) continue;
                    if (finished || signal.isCanceled()) { activity.runOnUiThread(callback::onWriteCancelled); return; }
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        int[] pixels = ReceiptPrintGeometry.pixels(page.getWidth(), page.getHeight());
                        Bitmap bitmap = Bitmap.createBitmap(pixels[0], pixels[1], Bitmap.Config.ARGB_8888);
                        try {
                            bitmap.eraseColor(Color.WHITE);
                            // Null clip and transform render the whole page scaled to the bitmap;
                            // the white fill above leaves blank page areas opaque white.
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            // The source index i doubles as the output page number, matching the
                            // PageRange entries reported for it.
                            PdfDocument.Page output = document.startPage(i);
                            Rect area = output.getInfo().getContentRect();
                            // Fitting into the content rect keeps the image inside the printable
                            // area, centered and without distortion.
                            double[] fitted = ReceiptPrintGeometry.fit(area.width(), area.height(), pixels[0], pixels[1]);
                            output.getCanvas().drawColor(Color.WHITE);
                            output.getCanvas().drawBitmap(bitmap, null,
                                    new RectF(area.left + (float) fitted[0],
                                            area.top + (float) fitted[1],
                                            area.left + (float) (fitted[0] + fitted[2]),
                                            area.top + (float) (fitted[1] + fitted[3])),
                                    new Paint(Paint.FILTER_BITMAP_FLAG));
                            document.finishPage(output);
                            selected.add(new PageRange(i, i));
                        } finally {
                            // Recycled in finally so a failed render still frees the pixel buffer
                            // before the next page.
                            bitmap.recycle();
                        }
                    }
                }
                if (finished || signal.isCanceled()) { activity.runOnUiThread(callback::onWriteCancelled); return; }
                // No requested index matched any page, so this fails instead of writing an empty
                // document.
                if (selected.isEmpty()) throw new IllegalArgumentException();
                try (OutputStream output = new FileOutputStream(out.getFileDescriptor())) {
                    document.writeTo(output);
                }
                PageRange[] written = selected.toArray(new PageRange[0]);
                activity.runOnUiThread(() -> callback.onWriteFinished(written));
            } catch (Exception | OutOfMemoryError ignored) {
                activity.runOnUiThread(() -> callback.onWriteFailed("Print could not be prepared. Save the original PDF and retry."));
            } finally {
                // Runs on every exit path, including cancellation and the straight copy, so the
                // document is always released.
                if (document != null) {
                    try {
                        document.close();
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }, "VALVADEX-receipt-print").start();
    }

    @Override
    public void onFinish() {
        finished = true;
        // The flag is set first so any running write stops at its next check instead of reading a
        // deleted file.
        source.delete();
        super.onFinish();
    }

    /**
     * Ranges are inclusive and zero-based: page 3 with ranges 0-1 and 3-5 returns true. A null
     * array selects no page.
     */
    static boolean selected(PageRange[] requested, int page) {
        if (requested == null) return false;
        for (PageRange range : requested) {
            if (page >= range.getStart() && page <= range.getEnd()) return true;
        }
        return false;
    }
}
