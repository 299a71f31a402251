/*
 * Runs as a queued background service. onStartCommand sees every intent on the main thread as it
 * arrives, while onHandleIntent takes them one by one. The data goes into a ".part" file next to
 * the target and is renamed to the target only after the whole body has been read. Every broadcast
 * carries the request's source URI, target path and autoplay flag.
 */
package com.lanrenex.deen;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a URL into a file, one request at a time, reporting DOWNLOADING (with the progress in
 * percent), DOWNLOADED, CANCELLED or ERROR by broadcast. A CANCEL action stops the download of its
 * URL.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.lanrenex.deen.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.lanrenex.deen.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lanrenex.deen.extra.";

    /** The URL whose download is to stop; set on the main thread, read by the download. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set at once, before the queue reaches this intent, so a download already running
            // sees it on its next read.
            cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        // The cancel intent is queued as well; onHandleIntent then clears a cancel that no
        // download consumed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // Clears the mark only if it still names this URI; a download that saw it has already
            // reset it to null.
            if (intent != null && cancelledUri != null && cancelledUri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                cancelledUri = null;
            }
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(path);
        // An existing file counts as finished without any network request unless OVERWRITE is
        // true.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        File part = new File(path + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (intent.hasExtra(EXTRA + "ACCEPT_HEADER")) {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": HTTP " + connection.getResponseCode());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared: "audio/mpeg; charset=x"
                // is checked as "audio/mpeg".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException(uri + ": " + type);
                }
                long length = connection.getContentLengthLong();
                // The first DOWNLOADING broadcast has no PROGRESS extra.
                broadcast("DOWNLOADING", intent);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int reported = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (uri.equals(cancelledUri)) {
                            // Closed before deleting, so the partial file is removed; returning
                            // here still runs the finally that disconnects.
                            out.close();
                            part.delete();
                            cancelledUri = null;
                            broadcast("CANCELLED", intent);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // With an unknown length (-1) this stays 0, so no progress follows the
                        // first broadcast. Example: length 200000, done 24576 gives 12.
                        int percent = length > 0 ? (int) (done * 100 / length) : 0;
                        // Progress is sent in steps of at least 10 points: after 12 is reported,
                        // the next goes out at 22 or more.
                        if (percent >= reported + 10) {
                            reported = percent;
                            sendBroadcast(newBroadcast("DOWNLOADING", intent).putExtra(EXTRA + "PROGRESS", percent));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The target appears only once the download is complete.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + path);
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Any failure, including a refused type or a non-200 status, removes the partial file;
            // a null message is sent as "null".
            part.delete();
            sendBroadcast(newBroadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
    }

    private Intent newBroadcast(String what, Intent request) {
        // The action is the broadcast prefix plus the event name, such as "DOWNLOADED".
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    }

    private void broadcast(String what, Intent request) {
        sendBroadcast(newBroadcast(what, request));
    }
}
