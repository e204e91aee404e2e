/*
 * Turns a Base64 JPEG logo into printer raster bytes. It limits and decodes the text, checks the
 * JPEG start bytes, and reads the dimensions without allocating pixels. It then picks a
 * power-of-two sample size so the decoded bitmap is at most 512 pixels on each side, passes the
 * ARGB pixels to ThermalRaster.encode and recycles the bitmap in every case.
 */
package com.valvadex.pos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.IOException;

/** Validates a Base64 JPEG logo and renders it as a thermal raster. */
final class ThermalLogo {
    static byte[] render(String base64, int paperMm) throws IOException {
        // 43692 characters is the Base64 length of 32 KiB, the same as the decoded-size limit
        // below, so oversized text is rejected before decoding.
        if (base64 == null || base64.length() > 43692) throw new IOException("Logo is too large");
        byte[] data;
        try { data = Base64.decode(base64, Base64.NO_WRAP); }
        catch (IllegalArgumentException e) { throw new IOException("Invalid logo"); }
        if (data.length > 32 * 1024 || data.length < 12 || (data[0] & 0xff) != 0xff
                || (data[1] & 0xff) != 0xd8) throw new IOException("Invalid JPEG logo");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 1600 || bounds.outHeight > 1600)
            throw new IOException("Invalid logo dimensions");
        int sample = 1;
        // This uses ceiling division: for a 1600-pixel side, sample 2 gives 800 and sample 4 gives
        // 400, so the loop stops at 4.
        while ((bounds.outWidth + sample - 1) / sample > 512
                || (bounds.outHeight + sample - 1) / sample > 512) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) throw new IOException("Logo could not be decoded");
        try {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // This enforces the 512 bound on the bitmap the decoder actually returned, not on the
            // expected size.
            if (width > 512 || height > 512) throw new IOException("Logo decode exceeds bound");
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return ThermalRaster.encode(pixels, width, height, paperMm);
        } finally { bitmap.recycle(); }
    }
}
