/*
 * Runs HTTP downloads queued through startService one at a time, writing each response body to a
 * file and reporting every stage as a local broadcast. A url enters pending in onStartCommand
 * before IntentService queues its intent, and enters cancelled only while it is still pending. The
 * worker reads cancelled inside download, and onHandleIntent clears both sets when the request
 * ends. Every broadcast is built by result, which copies all of the request's extras, so receivers
 * can tell requests apart by FROM_URI.
 */
package com.nordeto.skilletalbummusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER as Accept
 * and refusing a response whose type is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR, each carrying the request's extras.
 *
 * IntentService hands each intent to onHandleIntent one at a time on a worker thread, so CANCEL is
 * acted on in onStartCommand, on the main thread, where it can reach a queued or running download;
 * the worker checks for it before the request and between reads.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.nordeto.skilletalbummusic.FileDownloader.";
    private static final String EXTRA = "com.nordeto.skilletalbummusic.extra.";
    /**
     * Bytes that must be written after the last PROGRESS broadcast before the next one is sent;
     * with reads of at most 8192 bytes, at least eight reads come between reports.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Urls queued or running, and those of them asked to cancel.
     */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The main thread in onStartCommand and the worker thread both use these sets, hence the
     * synchronized wrappers.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without FROM_URI still goes on to super and so reaches onHandleIntent, but it
        // is never tracked in the sets.
        if (intent != null) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null) {
                if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
                    // a cancel for a url that is neither queued nor running is dropped
                    if (pending.contains(from)) {
                        cancelled.add(from);
                    }
                } else {
                    pending.add(from);
                }
            }
        }
        // Cancels are passed on too, so IntentService queues them as well; onHandleIntent then
        // drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        try {
            download(intent, from, intent.getStringExtra(EXTRA + "TO_PATH"));
        } finally {
            // Clearing both sets in finally means a later request for the same url starts
            // uncancelled, even when download threw an unchecked exception.
            pending.remove(from);
            cancelled.remove(from);
        }
    }

    private void download(Intent request, String from, String to) {
        // A cancel that arrived while the request waited in the queue ends it here, with
        // CANCELLED, no DOWNLOADING before it and no connection opened.
        if (cancelled.contains(from)) {
            send(result(request, "CANCELLED"));
            return;
        }
        // Sent before any check, so an ERROR for a missing url or path still comes after a
        // DOWNLOADING.
        send(result(request, "DOWNLOADING"));
        File file = (to != null ? new File(to) : null);
        HttpURLConnection connection = null;
        try {
            if (from == null || file == null) {
                // The catch below turns this into an ERROR broadcast carrying the message.
                throw new IOException("nothing to download from " + from + " to " + to);
            }
            // A malformed url throws MalformedURLException, which is an IOException, so it also
            // ends as ERROR.
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // line.
            int code = connection.getResponseCode();
            // Only 200 counts; 204 or 206 also end as ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + from);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Keeps only the media type, lower-cased: "text/html; charset=utf-8" becomes
                // "text/html". The refused list is matched with equals, so its entries must be
                // lower-case and carry no parameters.
                String mimeType = type.split(";", 2)[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    throw new IOException("unacceptable type " + mimeType + " from " + from);
                }
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after a read and before that read is written, so its bytes are
                    // dropped; a cancel that comes after the last read is not seen, and the
                    // download completes.
                    if (cancelled.contains(from)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Example with every read a full 8192 bytes: reports go out at 65536 and
                    // 131072 bytes, and a 153600-byte body gets its last report after the loop.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        send(progress(request, done, total));
                    }
                }
            } finally {
                // Both streams are closed before the file is deleted or reported, so the file is
                // complete when DOWNLOADED is sent.
                out.close();
                in.close();
            }
            if (stopped) {
                file.delete();
                send(result(request, "CANCELLED"));
                return;
            }
            // Skipped when the last report already had the final count; an empty body sends no
            // PROGRESS at all.
            if (done != reported) {
                send(progress(request, done, total));
            }
            send(result(request, "DOWNLOADED"));
        } catch (IOException e) {
            if (file != null) {
                // Runs for every failure once a path was given, including failures before anything
                // was written to it.
                file.delete();
            }
            Intent error = result(request, "ERROR");
            // getMessage can be null, so ERROR_MESSAGE may be missing its text.
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                // Runs on every path: success, cancel and error.
                connection.disconnect();
            }
        }
    }

    private Intent progress(Intent request, long done, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        return intent;
    }

    private Intent result(Intent request, String event) {
        // The action is the prefix, then "broadcast.", then the event, e.g. DOWNLOADED.
        // CATEGORY_DEFAULT is added so that filters listing it match.
        Intent intent = new Intent(PREFIX + "broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so each broadcast carries FROM_URI, TO_PATH and anything
        // else the caller added.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
