/*
 * Builds printer raster bytes and splices them into a receipt. encode shrinks the image to fit 288
 * by 128 dots, thresholds its luminance into bits centred on a full-width line, and wraps the
 * result between a length-prefixed header and a trailing command. insert first checks the receipt
 * envelope, then places the logo right after the receipt's first two bytes.
 */
package com.valvadex.pos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Scales and thresholds an ARGB bitmap into a centred 1-bit raster for the paper width. */
final class ThermalRaster {
    static byte[] encode(int[] pixels, int width, int height, int paperMm) throws IOException {
        if ((paperMm != 58 && paperMm != 80) || width < 1 || height < 1
                || width > 512 || height > 512 || pixels == null || pixels.length != width * height)
            throw new IOException("Invalid logo geometry");
        int maxWidth = paperMm == 58 ? 384 : 576;
        // The image is only ever shrunk: 512 by 512 gives scale min(1, 0.5625, 0.25) = 0.25, so
        // the output is 128 by 128.
        double scale = Math.min(1.0, Math.min(288.0 / width, 128.0 / height));
        int outWidth = Math.max(1, (int) (width * scale));
        int outHeight = Math.max(1, (int) (height * scale));
        // On 58 mm paper that 128-dot image starts at x = (384 - 128) / 2 = 128, which is byte 16
        // of each 48-byte line.
        int xOffset = (maxWidth - outWidth) / 2;
        int bytesPerLine = maxWidth / 8;
        byte[] bitmap = new byte[bytesPerLine * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                // Nearest-neighbour sampling; the min keeps rounding from stepping past the last
                // column or row.
                int sx = Math.min(width - 1, (int) (x / scale));
                int sy = Math.min(height - 1, (int) (y / scale));
                int argb = pixels[sy * width + sx];
                int alpha = (argb >>> 24) & 0xff;
                double gray = 0.2126 * ((argb >>> 16) & 0xff) + 0.7152 * ((argb >>> 8) & 0xff)
                        + 0.0722 * (argb & 0xff);
                // Transparency blends the pixel toward white, so a fully transparent pixel becomes
                // 255 and never prints; anything darker than 160 sets a bit, with the leftmost dot
                // in the most significant bit.
                gray = (gray * (alpha / 255.0)) + (255 * (1 - (alpha / 255.0)));
                int xx = x + xOffset;
                if (gray < 160) bitmap[y * bytesPerLine + (xx >> 3)] |=
                        (byte) (0x80 >> (xx & 7));
            }
        }
        ByteArrayOutputStream raster = new ByteArrayOutputStream();
        // The length, width and height fields are written least-significant byte first.
        int rasterLength = bytesPerLine * outHeight + 10;
        raster.write(new byte[]{0x1d, 0x38, 0x4c, (byte) rasterLength, (byte) (rasterLength >> 8),
                (byte) (rasterLength >> 16), (byte) (rasterLength >> 24), 48, 112, 48, 1, 1, 49,
                (byte) maxWidth, (byte) (maxWidth >> 8), (byte) outHeight, (byte) (outHeight >> 8)});
        raster.write(bitmap);
        raster.write(new byte[]{0x1d, 0x28, 0x4c, 2, 0, 48, 50});
        return raster.toByteArray();
    }

    static byte[] insert(byte[] receipt, byte[] logo) throws IOException {
        ThermalTextPayload.envelope(receipt);
        if (logo == null || logo.length > 10000 || receipt.length + logo.length > 110000)
            throw new IOException("Logo output exceeds profile");
        byte[] result = new byte[receipt.length + logo.length];
        // The two bytes kept in front are the ones envelope requires to be 0x1b 0x40.
        System.arraycopy(receipt, 0, result, 0, 2);
        System.arraycopy(logo, 0, result, 2, logo.length);
        System.arraycopy(receipt, 2, result, 2 + logo.length, receipt.length - 2);
        return result;
    }
}
