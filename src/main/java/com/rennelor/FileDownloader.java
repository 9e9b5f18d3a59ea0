/*
 * Turns start commands into download jobs on one worker thread, so downloads run in the order they
 * arrive. A CANCEL only marks its uri in a shared set, which the job checks before it starts,
 * between buffer reads and at the end. Each outcome goes out as a local broadcast named by the
 * prefix plus the event and carrying all of the request's extras. Each job stops the service with
 * its own start id.
 */
package com.rennelor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a uri over HTTP to a path, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL for a uri stops its queued or
 * running download. A response of an unacceptable MIME type is an error and is not saved.
 */
public class FileDownloader extends Service {
    /**
     * Extra names are this prefix plus a key such as FROM_URI or TO_PATH, and receivers must use
     * the same full names.
     */
    private static final String EXTRA = "com.rennelor.extra.";
    private static final String BROADCAST = "com.rennelor.FileDownloader.broadcast.";

    /**
     * One thread makes the downloads run one at a time, so a queued job waits for the running one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The uris whose jobs should stop; the worker thread reads this set while the main thread adds
     * to it, so it is a concurrent set.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * The uris that have a queued or running job; a CANCEL counts only for these, so a CANCEL that
     * arrives before its request is dropped.
     */
    private final Set<String> requested = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.rennelor.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (requested.contains(uri)) {
                cancelled.add(uri);
            }
        } else {
            requested.add(uri);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // Clearing both marks after the job ends lets a later request for the same uri
                    // start afresh.
                    requested.remove(uri);
                    cancelled.remove(uri);
                    // stopSelf with this job's start id stops the service only if no newer command
                    // has arrived since.
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (cancelled.contains(uri)) {
            report(request, "CANCELLED");
            return;
        }
        // An existing target counts as done unless OVERWRITE is set, and then no DOWNLOADING is
        // sent.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            report(request, "DOWNLOADED");
            return;
        }
        report(request, "DOWNLOADING");
        // Bytes go to a .part file beside the target, and only a complete copy is renamed onto it,
        // so this code never writes the target directly.
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                fail(request, "HTTP " + connection.getResponseCode() + " for " + uri);
                return;
            }
            String mime = connection.getContentType();
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg".
            mime = mime == null ? "" : mime.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mime)) {
                fail(request, "Not audio (" + mime + "): " + uri);
                return;
            }
            // A missing length of -1 becomes 0, and the progress reports then send max(total,
            // done), so TOTAL_BYTES is never below PROGRESS_BYTES.
            long total = Math.max(connection.getContentLength(), 0), done = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel stops the copy within one read of at
                    // most 16384 bytes.
                    if (cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, done));
                    report(progress.putExtras(request), "PROGRESS");
                }
            }
            // Also catches a cancel that came after the last read, and the finished file is then
            // thrown away.
            if (cancelled.contains(uri)) {
                partial.delete();
                report(request, "CANCELLED");
            } else if (partial.renameTo(target)) {
                report(request, "DOWNLOADED");
            } else {
                fail(request, "Cannot write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure, a malformed URL included, deletes the partial file and
            // reports ERROR with the exception's message, or with its toString when there is no
            // message.
            partial.delete();
            fail(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(Intent request, String message) {
        report(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
    }

    /** Sends the event with every extra of the request. */
    private void report(Intent request, String event) {
        Intent broadcast = new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops the queued jobs and interrupts the running one, and a dropped job
        // sends no broadcast.
        worker.shutdownNow();
        super.onDestroy();
    }
}
