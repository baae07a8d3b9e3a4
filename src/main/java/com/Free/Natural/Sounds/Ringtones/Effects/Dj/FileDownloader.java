/*
 * Runs one download per request on the service's worker thread, streaming the HTTP body into the
 * target file and checking the stopped flag between chunks. The status and type checks run before
 * the file is opened. Any failure or stop deletes whatever is at the target path. Each broadcast
 * carries the request's extras, so listeners can tell downloads apart.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, sending EXTRA_ACCEPT_HEADER and refusing a
 * response whose type is in EXTRA_UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS with
 * the bytes so far and the total, then DOWNLOADED; ERROR with EXTRA_ERROR_MESSAGE, or CANCELLED.
 */
public class FileDownloader extends AudioCacheHelperService {
    /**
     * The least gap between two throttled PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        send(result("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Opens the connection; any code but 200, other 2xx codes included, fails with a
            // message such as "HTTP 404 Not Found".
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Compares only the media type before any ';', trimmed and lower-cased: "Audio/MPEG;
            // charset=x" matches an entry "audio/mpeg", so entries must be lower case to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable type " + type);
            }
            // -1 when the server sends no length; it is passed on as is.
            final long total = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first chunk always report progress.
            long lastProgress = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                // Because stopped is checked before each read, a stop takes effect between chunks.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        sendProgress(intent, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                file.delete();
                send(result("CANCELLED", intent));
                return;
            }
            // Sent unthrottled so the final byte count always arrives before DOWNLOADED.
            sendProgress(intent, bytes, total);
            send(result("DOWNLOADED", intent));
        } catch (IOException e) {
            // Any I/O failure, including a malformed URL or a refused response, deletes the target
            // and reports e.toString(), e.g. "java.io.IOException: HTTP 404 Not Found".
            file.delete();
            send(result("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            // Runs on every path, the CANCELLED return included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(final Intent request, final long bytes, final long total) {
        send(result("PROGRESS", request)
                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes)
                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
    }
}
