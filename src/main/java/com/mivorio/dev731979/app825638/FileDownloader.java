/*
 * Runs file downloads one request at a time on an IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the URL, target path and options from the
 * request's extras. downloadFile then holds a Wi-Fi lock while FileFetcher.fetch writes the file,
 * and a DownloadCallback relays progress and carries a cancel flag. Cancel requests arrive on the
 * main thread through onStartCommand and set volatile fields that the worker reads, so fromUri,
 * timestamp, listener and cancelled are shared by both threads. Each broadcast copies the
 * request's extras when present and adds the source URL.
 */
package com.mivorio.dev731979.app825638;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  /**
   * Handed to FileFetcher.fetch for one download; it turns progress reports into broadcasts and
   * returns its cancel flag to the fetcher on each report.
   */
  private final class DownloadCallback implements FileFetcher.TransferListener {
    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
     * hence volatile.
     */
    volatile boolean cancelled;
    private long totalBytes;
    private String fromUri;
    private Intent requestIntent;

    DownloadCallback(String fromUrl, Intent requestIntent) {
      this.fromUri = fromUrl;
      this.requestIntent = requestIntent;
    }

    @Override
    public final int getChunkSize() {
      // Asks for chunks of 5% of the total, never below 2,097,152 bytes: a 100,000,000-byte total
      // gives 5,000,000, while 10,000,000 gives 500,000, so the floor is used. Before
      // setTotalBytes is called the total is 0 and the floor applies.
      return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
    }

    @Override
    public final boolean onProgress(long bytesRead) {
      // Once cancelled, no more progress broadcasts are sent.
      if (cancelled) {
        return cancelled;
      }
      FileDownloader.this.sendProgressBroadcast(fromUri, bytesRead, totalBytes, requestIntent);
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }
  }

  /**
   * Callback of the download now running, replaced for each new download so that a cancel reaches
   * the current one.
   */
  volatile DownloadCallback listener;
  LocalBroadcastManager broadcastManager;
  /**
   * Checked by onHandleIntent after downloadFile returns; nothing sets it back to false, so it
   * stays set for the life of this service instance.
   */
  private volatile boolean cancelled;

  /**
   * URL and timestamp of the request being handled, kept so onStartCommand can match cancel
   * requests against them.
   */
  private volatile String fromUri;

  private volatile long timestamp;

  public FileDownloader() {
    super("FileDownloader");
  }

  private File downloadFile(final String fromUrl,
                            final String toFile,
                            final String acceptHeader,
                            final Collection<String> unacceptableMimeTypes,
                            final boolean overwriteIfExists,
                            final Intent requestIntent) {
    // A missing URL or path gives null with no broadcast; onHandleIntent has already rejected this
    // case.
    if (fromUrl == null || toFile == null) {
      return null;
    }
    File targetFile = new File(toFile);
    // If the target is a directory, URLUtil guesses a file name from the URL and the file is
    // placed inside that directory.
    if (targetFile.isDirectory()) {
      String assumedFilename = URLUtil.guessFileName(fromUrl, null, null);
      if (assumedFilename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      targetFile = new File(targetFile, assumedFilename);
    }
    // With overwrite off and the file already present, nothing is fetched and the existing file is
    // returned as the result.
    if (overwriteIfExists || !targetFile.exists()) {
      final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      final WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
      try {
        if (wifiLock != null) {
          // Not reference counted, so the single release in finally frees it; a device that
          // rejects acquire only logs, and the download goes on without the lock.
          wifiLock.setReferenceCounted(false);
          try {
            wifiLock.acquire();
          } catch (UnsupportedOperationException uoe) {
            uoe.printStackTrace();
          }
        }
        final String toPath = targetFile.getAbsolutePath();
        // The DOWNLOADING broadcast announces the start with the resolved absolute path, which
        // differs from the requested path when a directory was given.
        final Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev731979.app825638.FileDownloader.broadcast.DOWNLOADING");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) progressIntent.putExtras(requestIntent.getExtras());
        progressIntent.putExtra("com.mivorio.dev731979.app825638.extra.FROM_URI", fromUrl);
        progressIntent.putExtra("com.mivorio.dev731979.app825638.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(progressIntent);
        // The callback gets its own copy of the request intent, and listener is set before fetch
        // so that a cancel arriving mid-download can reach it.
        listener = new DownloadCallback(fromUrl, new Intent(requestIntent));
        FileFetcher.fetch(fromUrl, targetFile, acceptHeader, unacceptableMimeTypes, listener);
      } catch (final IOException e) {
        e.printStackTrace();
        sendErrorBroadcast(fromUrl, e.getMessage(), requestIntent);
        return null;
      } finally {
        // Released in finally so the lock is freed whether the fetch returned or threw.
        if (wifiLock != null && wifiLock.isHeld()) {
          wifiLock.release();
        }
      }
    }
    return targetFile;
  }

  /**
   * CANCELLED carries the request extras and the URL, but no path.
   */
  private void sendCancelledBroadcast(final String fromUrl, final Intent requestIntent) {
    final Intent cancelledIntent = new Intent();
    cancelledIntent.setAction("com.mivorio.dev731979.app825638.FileDownloader.broadcast.CANCELLED");
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) cancelledIntent.putExtras(requestIntent.getExtras());
    cancelledIntent.putExtra("com.mivorio.dev731979.app825638.extra.FROM_URI", fromUrl);
    broadcastManager.sendBroadcast(cancelledIntent);
  }

  /**
   * fromUrl can be null here when the request had no FROM_URI extra.
   */
  private void sendErrorBroadcast(final String fromUrl, final String errorMessage, final Intent requestIntent) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev731979.app825638.FileDownloader.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) errorIntent.putExtras(requestIntent.getExtras());
    errorIntent.putExtra("com.mivorio.dev731979.app825638.extra.FROM_URI", fromUrl);
    errorIntent.putExtra("com.mivorio.dev731979.app825638.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, since every send method uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stopping the service mid-download marks it cancelled, so the callback's next onProgress
    // returns true to the fetcher.
    cancelled = true;
    if (listener != null) {
      listener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    fromUri = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FROM_URI");
    // 0 means no timestamp and turns off the age check in onStartCommand.
    timestamp = intent.getLongExtra("com.mivorio.dev731979.app825638.extra.TIMESTAMP", 0);
    final String toPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.TO_PATH");
    final String acceptHeader = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.ACCEPT_HEADER");
    final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev731979.app825638.extra.UNACCEPTABLE_MIME_TYPES");
    // Overwriting is the default when the extra is absent.
    final boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev731979.app825638.extra.OVERWRITE", true);
    if (fromUri == null || toPath == null) {
      sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
    // Checked before the success case, so a download that was cancelled sends CANCELLED even if a
    // file came back.
    if (cancelled) {
      sendCancelledBroadcast(fromUri, intent);
      return;
    }

    if (downloadedFile != null) {
      sendDownloadedBroadcast(fromUri, downloadedFile.getAbsolutePath(), intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (action != null
          && action.equals("com.mivorio.dev731979.app825638.FileDownloader.action.CANCEL")) {
        final String fromUrlToCancel = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FROM_URI");
        final long timestampToCancel = intent.getLongExtra("com.mivorio.dev731979.app825638.extra.TIMESTAMP", 0);
        // A cancel request older than the current download is ignored
        final boolean legitstamp = (timestampToCancel == 0 || timestamp == 0 || (timestampToCancel >= timestamp));

        // A null URL cancels whatever is running; otherwise the URL must be non-empty, equal the
        // current one and pass the timestamp test. With a current timestamp of 500, a cancel
        // stamped 400 is ignored, while one stamped 0 or 600 applies.
        if (fromUrlToCancel == null || fromUrlToCancel.length() > 0 && fromUrlToCancel.equals(fromUri) && legitstamp) {
          cancelled = true;
          if (listener != null) {
            listener.cancelled = true;
          }
          // The download's worker reports the cancellation, with the download's own extras.
          stopSelf();
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * TO_PATH is set after the request extras are copied, so the final absolute path replaces the
   * requested one.
   */
  private void sendDownloadedBroadcast(final String fromUrl, final String localPath, final Intent requestIntent) {
    final Intent downloadedIntent = new Intent();
    downloadedIntent.setAction("com.mivorio.dev731979.app825638.FileDownloader.broadcast.DOWNLOADED");
    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) downloadedIntent.putExtras(requestIntent.getExtras());
    downloadedIntent.putExtra("com.mivorio.dev731979.app825638.extra.FROM_URI", fromUrl);
    downloadedIntent.putExtra("com.mivorio.dev731979.app825638.extra.TO_PATH", localPath);
    broadcastManager.sendBroadcast(downloadedIntent);
  }

  /**
   * Sent from the worker thread through DownloadCallback.onProgress; the total is the value last
   * given to setTotalBytes, or 0 if that was never called.
   */
  private void sendProgressBroadcast(final String fromUrl, long bytesDownloaded, long bytesTotal, final Intent requestIntent) {
    final Intent progressIntent = new Intent();
    progressIntent.setAction("com.mivorio.dev731979.app825638.FileDownloader.broadcast.PROGRESS");
    progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) progressIntent.putExtras(requestIntent.getExtras());
    progressIntent.putExtra("com.mivorio.dev731979.app825638.extra.FROM_URI", fromUrl);
    progressIntent.putExtra("com.mivorio.dev731979.app825638.extra.PROGRESS_BYTES", bytesDownloaded);
    progressIntent.putExtra("com.mivorio.dev731979.app825638.extra.TOTAL_BYTES", bytesTotal);
    broadcastManager.sendBroadcast(progressIntent);
  }
}
