/*
 * STAND-IN for a network ESC/POS receipt printer (a device). It listens on this machine's loopback
 * address, takes one job per connection, and appends the bytes it receives to a file. Run it on
 * its own with:
 *   java stubs/host/java/com/valvadex/pos/host/StandInReceiptPrinter.java [port] [file]
 * (port 9100 and receipts.bin when absent), and point the page's print request at 127.0.0.1.
 */
package com.valvadex.pos.host;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public final class StandInReceiptPrinter implements Closeable {
  private final ServerSocket server;
  private final File output;
  private int jobs;

  public StandInReceiptPrinter(int port, File output) throws IOException {
    this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.output = output;
  }

  public int port() {
    return server.getLocalPort();
  }

  /** Takes jobs until the listener is closed. */
  public void serve() {
    while (!server.isClosed()) {
      try (Socket client = server.accept(); InputStream input = client.getInputStream()) {
        byte[] job = input.readAllBytes();
        synchronized (this) {
          try (OutputStream file = new FileOutputStream(output, true)) {
            file.write(job);
          }
          jobs++;
          notifyAll();
        }
      } catch (IOException closed) {
        if (server.isClosed()) return;
      }
    }
  }

  /** Waits until the count of jobs is reached, and returns all that the file holds. */
  public synchronized byte[] await(int count, long timeoutMs) throws IOException, InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (jobs < count && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
    return output.exists() ? Files.readAllBytes(output.toPath()) : new byte[0];
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
    File file = new File(args.length > 1 ? args[1] : "receipts.bin");
    StandInReceiptPrinter printer = new StandInReceiptPrinter(port, file);
    System.out.println("Stand-in receipt printer on 127.0.0.1:" + printer.port() + ", saving to " + file);
    printer.serve();
  }
}
