/*
 * Fetches one HTTP GET response body on a background thread. fetch waits, polling every 50 ms,
 * until any earlier request has finished, clears the previous result and starts a worker running
 * this object's run method; callers then poll isBusy and isFailed and read body. closeConnection,
 * guarded by the aborted flag so it acts once per request, closes the connection, clears busy and
 * drops the worker. The worker checks aborted between reads, so a reset from another thread stops
 * it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {
   private Thread worker = null;
   private String url;
   private HttpConnection connection = null;
   private InputStream input = null;
   private OutputStream output = null;
   public String body;
   private byte[] bodyBytes;
   private boolean pendingStop = false;
   private boolean busy = false;
   private boolean aborted = false;
   public boolean failed = false;
   private static String lastRequest = null;

   public final boolean isBusy() {
      return this.busy;
   }

   public final boolean isFailed() {
      return this.failed;
   }

   /**
    * Synchronized so the worker's finally block and a reset from the caller cannot both tear down
    * the same connection.
    */
   private synchronized void closeConnection() {
      if (!this.aborted) {
         this.aborted = true;
         if (this.connection != null) {
            try {
               synchronized (this.connection) {
                  this.input.close();
               }
            } catch (Exception ignored) {
            }

            try {
               synchronized (this.connection) {
                  this.connection.close();
               }
            } catch (Exception ignored2) {
            }

            try {
               synchronized (this.output) {
                  this.output.close();
               }
            } catch (Exception ignored3) {
            }

            this.output = null;
         }

         this.input = null;
         this.connection = null;
         this.busy = false;
         this.worker = null;
         System.gc();
      }
   }

   /**
    * Calling this mid-request sets aborted, which the worker sees before its next read, and it
    * then stops.
    */
   public final void reset() {
      this.closeConnection();
      this.body = null;
      this.bodyBytes = null;
   }

   public final void fetch(String baseUrl, String param) {
      this.pendingStop = false;
      System.gc();

      while (this.busy) {
         try {
            synchronized (this) {
               this.wait(50L);
            }
         } catch (Exception ignored) {
         }
      }

      this.reset();
      this.busy = true;
      this.aborted = false;
      // The parameter is appended as-is, with no encoding applied.
      this.url = baseUrl + param;

      if (this.worker != null) {
         try {
            this.worker.join();
         } catch (Exception ignored2) {
         }
      }

      this.failed = false;
      this.worker = new Thread(this);
      this.worker.start();
   }

   public final void run() {
      if (this.url == null) {
         this.closeConnection();
         this.failed = true;
         this.busy = false;
      } else {
         try {
            this.failed = false;
            if (this.aborted) {
               this.busy = false;
               return;
            }

            this.connection = (HttpConnection)Connector.open(this.url, Connector.READ_WRITE);
            this.connection.setRequestMethod("GET");
            this.connection.setRequestProperty("Connection", "close");
            // Any status other than 200 counts as failure, and no body is read.
            if (this.connection.getResponseCode() != 200) {
               this.closeConnection();
               this.failed = true;
               this.busy = false;
               return;
            }

            if (this.aborted) {
               this.busy = false;
               return;
            }

            synchronized (this.connection) {
               this.input = this.connection.openInputStream();
            }

            Thread.yield();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16];
            int bytesRead = 0;

            // Reads 16 bytes at a time into a growing buffer, zeroing the chunk before each read.
            // At end of stream it stores the whole body as text in the platform default encoding
            // and as bytes, and the finally block then closes the connection and clears busy.
            while (true) {
               if (bytesRead == -1) {
                  this.body = buffer.toString();
                  this.bodyBytes = buffer.toByteArray();
                  return;
               }

               if (this.aborted) {
                  this.busy = false;
                  return;
               }

               int i = 0;

               while (true) {
                  if (i >= 16) {
                     bytesRead = this.input.read(chunk, 0, 16);
                     if (bytesRead == -1) {
                        break;
                     }

                     buffer.write(chunk, 0, bytesRead);
                     break;
                  }

                  chunk[i] = 0;
                  ++i;
               }
            }
         } catch (Exception ignored) {
            // Any connection or read error marks the request failed, and body stays null.
            this.failed = true;
            this.busy = false;
         } finally {
            this.closeConnection();
         }
      }
   }
}
