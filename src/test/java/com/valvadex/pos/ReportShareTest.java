package com.valvadex.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ReportShareTest extends TillTestBase {
  static final byte[] PDF = "%PDF-1.4\nreport\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

  /** Shares the report from a trusted page and returns the URI that the chooser hands on. */
  Uri share() {
    start(TILL);
    MainActivity.DownloadBridge download = bridge("ValvadexDownload");
    download.sharePdf("Z report", base64(PDF));
    idle();
    Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    return send.getParcelableExtra(Intent.EXTRA_STREAM);
  }

  @Test
  public void sharedReportCanBeQueriedAndRead() throws Exception {
    Uri shared = share();
    assertEquals("content://com.valvadex.pos.files/reports/", shared.toString().replaceAll("[^/]+$", ""));
    ContentResolver resolver = activity.getContentResolver();
    try (Cursor cursor = resolver.query(shared, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals("VALVADEX-report.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(PDF.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (InputStream input = resolver.openInputStream(shared)) {
      assertArrayEquals(PDF, input.readAllBytes());
    }
  }

  @Test
  public void reportsAreReadOnlyPdfsFromTheShareFolder() throws Exception {
    Uri shared = share();
    ContentResolver resolver = activity.getContentResolver();
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(shared, "w"));

    File outside = new File(activity.getCacheDir(), "VALVADEX-report-1.pdf");
    Files.write(outside.toPath(), PDF);
    assertNull(resolver.query(Uri.parse("content://com.valvadex.pos.files/reports/VALVADEX-report-1.pdf"), null, null, null, null));
    assertNull(resolver.query(Uri.parse("content://com.valvadex.pos.files/reports/..%2FVALVADEX-report-1.pdf"), null, null, null, null));

    MainActivity.DownloadBridge download = bridge("ValvadexDownload");
    download.sharePdf("Z report", base64("<html>not a pdf</html>".getBytes(StandardCharsets.US_ASCII)));
    idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
