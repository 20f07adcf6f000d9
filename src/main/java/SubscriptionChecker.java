/**
 * Runs one subscription check on its own thread. It fetches the Subscription-URL from the JAD and
 * polls the fetcher every 50 ms until it is no longer busy. A failed fetch or a null body sets
 * resultCode to -2; otherwise resultCode is 0 and allowed is true only when the trimmed body is
 * exactly "subscribed". It then raises the result flag and calls the MIDlet's onValidationResult;
 * clearResult lowers only that flag.
 */
public final class SubscriptionChecker implements Runnable {
   private static final int CODE_NETWORK = -2;
   private GloftSKBL midlet;
   private String url;
   private HttpFetcher fetcher = new HttpFetcher();
   private boolean allowed = false;
   private boolean result = false;
   private int resultCode = 0;

   public SubscriptionChecker(GloftSKBL midlet) {
      this.midlet = midlet;
      this.url = midlet.getAppProperty("Subscription-URL");
   }

   public final boolean isAllowed() {
      return this.allowed;
   }

   public final void startCheck() {
      new Thread(this).start();
   }

   public final void run() {
      this.fetcher.fetch(this.url, "");

      while (this.fetcher.isBusy()) {
         try {
            Thread.sleep(50L);
         } catch (Exception ignored) {
         }
      }

      if (this.fetcher.isFailed() || this.fetcher.body == null) {
         this.resultCode = CODE_NETWORK;
      } else {
         this.resultCode = 0;
         this.allowed = this.fetcher.body.trim().equals("subscribed");
      }

      this.result = true;
      this.midlet.onValidationResult();
   }

   public final boolean hasResult() {
      return this.result;
   }

   public final int getResultCode() {
      return this.resultCode;
   }

   public final void clearResult() {
      this.result = false;
   }
}
