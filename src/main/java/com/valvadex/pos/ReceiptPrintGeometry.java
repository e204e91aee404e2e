/*
 * Computes receipt print scaling: fit centers content inside a target area without distortion, and
 * pixels sizes the bitmap a page is rasterized into under memory limits.
 */
package com.valvadex.pos;

/** Preserves the original PDF aspect ratio. */
final class ReceiptPrintGeometry {
    static double[] fit(double pageWidth, double pageHeight,
                        double contentWidth, double contentHeight) {
        // Negated comparisons also reject NaN, and the sum check rejects infinite inputs.
        if (!(pageWidth > 0) || !(pageHeight > 0) || !(contentWidth > 0)
                || !(contentHeight > 0)
                || !Double.isFinite(pageWidth + pageHeight + contentWidth + contentHeight)) {
            throw new IllegalArgumentException();
        }
        // The smaller ratio keeps both sides inside; e.g. area 200x400, content 100x100 gives
        // scale 2, size 200x200, offsets 0 and 100.
        double scale = Math.min(pageWidth / contentWidth, pageHeight / contentHeight);
        double width = contentWidth * scale;
        double height = contentHeight * scale;
        return new double[]{(pageWidth - width) / 2, (pageHeight - height) / 2, width, height};
    }

    /** Limits one page to 4,000,000 pixels, 8,192 pixels per side and 200 dpi while retaining its aspect ratio. */
    static int[] pixels(int pageWidth, int pageHeight) {
        if (pageWidth <= 0 || pageHeight <= 0) throw new IllegalArgumentException();
        // 200/72 converts points to 200 dpi. For a 226x800 page: 2.78, sqrt(4e6/180800)=4.70,
        // 8192/800=10.24, so 2.78 wins, giving 627x2222 pixels.
        double scale = Math.min(200d / 72d, Math.min(
                Math.sqrt(4_000_000d / ((double) pageWidth * pageHeight)),
                8_192d / Math.max(pageWidth, pageHeight)));
        return new int[]{Math.max(1, (int) Math.floor(pageWidth * scale)),
                Math.max(1, (int) Math.floor(pageHeight * scale))};
    }
}
