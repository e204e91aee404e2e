/*
 * STAND-IN for the Android print system and its printer, registered as a Robolectric shadow of
 * PrintManager (robolectric.properties). Robolectric's own print() returns null and drives no
 * adapter. This one records each job (name and attributes) and, when there is a document adapter,
 * plays the printer: layout with the requested attributes, write all pages into a PDF file that a
 * run can read (in the folder of the system property valvadex.printer.dir, else the temp folder),
 * then finish. WebView's own adapter is Chromium's and is null here: that job is only recorded.
 */
package com.valvadex.pos.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class StandInPrintManager {
  /** One print job: its name, attributes, state and, with an adapter, the printed file. */
  public static final class Job {
    public final String name;
    public final PrintAttributes attributes;
    public final File output;
    final PrintJobInfo info = new PrintJobInfo();

    Job(String name, PrintAttributes attributes, File output) {
      this.name = name;
      this.attributes = attributes;
      this.output = output;
    }

    public int state() {
      return info.getState();
    }
  }

  private static final List<Job> jobs = new ArrayList<>();
  @RealObject private PrintManager realManager;

  public static List<Job> jobs() {
    return jobs;
  }

  public static void reset() {
    jobs.clear();
  }

  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    File folder = new File(System.getProperty("valvadex.printer.dir", System.getProperty("java.io.tmpdir")));
    Job job = new Job(name, attributes, adapter == null ? null
        : new File(folder, "valvadex-print-" + System.nanoTime() + ".pdf"));
    job.info.setId(new PrintJobId());
    job.info.setLabel(name);
    job.info.setAttributes(attributes);
    job.info.setState(PrintJobInfo.STATE_CREATED);
    jobs.add(job);
    if (adapter != null) play(job, adapter);
    return ReflectionHelpers.callConstructor(PrintJob.class,
        ClassParameter.from(PrintJobInfo.class, job.info),
        ClassParameter.from(PrintManager.class, realManager));
  }

  @Implementation
  protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
    for (Job job : jobs) if (job.info.getId().equals(id)) return job.info;
    return null;
  }

  private static void play(Job job, PrintDocumentAdapter adapter) {
    adapter.onStart();
    adapter.onLayout(null, job.attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { write(job, adapter); }
      @Override public void onLayoutFailed(CharSequence error) { finish(job, adapter, PrintJobInfo.STATE_FAILED); }
      @Override public void onLayoutCancelled() { finish(job, adapter, PrintJobInfo.STATE_CANCELED); }
    }, new Bundle());
  }

  private static void write(Job job, PrintDocumentAdapter adapter) {
    final ParcelFileDescriptor out;
    try {
      out = ParcelFileDescriptor.open(job.output, ParcelFileDescriptor.MODE_CREATE
          | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
    } catch (IOException unavailable) {
      finish(job, adapter, PrintJobInfo.STATE_FAILED);
      return;
    }
    job.info.setState(PrintJobInfo.STATE_STARTED);
    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
      @Override public void onWriteFinished(PageRange[] pages) { close(out); finish(job, adapter, PrintJobInfo.STATE_COMPLETED); }
      @Override public void onWriteFailed(CharSequence error) { close(out); finish(job, adapter, PrintJobInfo.STATE_FAILED); }
      @Override public void onWriteCancelled() { close(out); finish(job, adapter, PrintJobInfo.STATE_CANCELED); }
    });
  }

  private static void close(ParcelFileDescriptor out) {
    try {
      out.close();
    } catch (IOException ignored) {
    }
  }

  private static void finish(Job job, PrintDocumentAdapter adapter, int state) {
    adapter.onFinish();
    job.info.setState(state);
  }
}
