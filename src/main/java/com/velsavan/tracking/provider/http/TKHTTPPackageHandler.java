/*
 * One queue guarded by the handler's lock. Each addPackage appends a package and schedules a full
 * pass over the queue on a single worker thread, so passes run one after another and never
 * overlap. initHandler must run before the first addPackage, because the executor is created only
 * there.
 */
package com.velsavan.tracking.provider.http;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process-wide queue of HTTP packages and its one background sender. A package leaves the
 * queue only when the server answers it with 2xx; the others are tried again on the next
 * addPackage.
 */
public class TKHTTPPackageHandler {
    private static final String TAG = "TKHTTPPackageHandler";
    private static final TKHTTPPackageHandler instance = new TKHTTPPackageHandler();

    private final List<TKHTTPPackage> queue = new ArrayList<>();
    private ExecutorService sender;

    public static TKHTTPPackageHandler getInstance() {
        return instance;
    }

    public synchronized void initHandler() {
        if (sender == null) {
            sender = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void addPackage(TKHTTPPackage aPackage) {
        queue.add(aPackage);
        sender.execute(this::sendQueue);
    }

    public synchronized List<TKHTTPPackage> getPackages() {
        // Returns a copy, so callers and the sender can iterate without holding the lock while
        // packages are added or removed.
        return new ArrayList<>(queue);
    }

    private void sendQueue() {
        // Works on a snapshot so network calls happen outside the lock; a package added mid-pass
        // is sent by the pass its own addPackage scheduled.
        for (TKHTTPPackage aPackage : getPackages()) {
            if (send(aPackage)) {
                synchronized (this) {
                    // Removed by identity, since TKHTTPPackage keeps Object's equals.
                    queue.remove(aPackage);
                }
            }
        }
    }

    private boolean send(TKHTTPPackage aPackage) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(aPackage.url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(aPackage.toJson().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Example: 204 / 100 is 2, so it counts as sent; a 3xx, 4xx or 5xx leaves the package
            // queued.
            if (code / 100 == 2) {
                return true;
            }
            Log.w(TAG, "send " + aPackage.eventName + " failed: HTTP " + code);
        } catch (Exception ex) {
            Log.w(TAG, "send " + aPackage.eventName + " failed: " + ex);
        }
        return false;
    }
}
