/*
 * Keeps one process-wide tracker that builds event JSON, stores queued events through MessageStore
 * and flushes them on a background thread. createEvent stamps the type, the time and, when there
 * is a context, the device id. queueEvent saves the text, and sendEvents hands flush to the
 * executor. flush posts the pending batch to /events and deletes those rows only after the request
 * returns without throwing.
 */
package com.dorderia.storage;

import android.content.Context;

import com.dorderia.Dorderia;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import support.logging.LogUtils;

/**
 * Queues events in the message store and sends them to the server in batches: a send goes out
 * when BATCH_SIZE events are waiting, or at once when forced. Delivered events are deleted.
 */
public final class EventTracker {

    public static final int BATCH_SIZE = 10;

    /**
     * The instance is replaced only while it has no context and a non-null one arrives, so the
     * first real context is kept from then on.
     */
    private static EventTracker instance;

    private final Context context;
    /**
     * A single thread, so flushes never overlap and each one sees the store after the previous
     * delete.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private EventTracker(Context context) {
        this.context = context;
    }

    /**
     * A null context returns the tracker set up earlier with a real one.
     */
    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null || (instance.context == null && context != null)) {
            // The application context is kept, so the singleton holds no activity.
            instance = new EventTracker(context == null ? null : context.getApplicationContext());
        }
        return instance;
    }

    public JSONObject createEvent(String type) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("event_type", type);
        event.put("timestamp", System.currentTimeMillis());
        if (context != null) {
            event.put("device_id", Dorderia.getDeviceId(context));
        }
        return event;
    }

    public void queueEvent(String event) {
        if (context == null) {
            LogUtils.error("Event dropped: the SDK is not initialized");
            return;
        }
        MessageStore.getInstance(context).saveEvent(event);
    }

    public void sendEvents(final boolean force) {
        if (context == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                flush(force);
            }
        });
    }

    private void flush(boolean force) {
        MessageStore store = MessageStore.getInstance(context);
        PendingEvents pending = store.getPendingEvents();
        if (pending == null || pending.isEmpty()) {
            return;
        }
        // When not forced, 9 waiting events do nothing, while 10 or more go out together. When
        // forced, even one event is sent.
        if (!force && pending.getMessageIds().length < BATCH_SIZE) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("munchkinId", Dorderia.getMunchkinId(context));
            body.put("events", pending.toJsonArray());
            Dorderia.httpRequest(context, "POST", "/events", body.toString());
            // Only the ids read above are deleted, so events queued while the request was in
            // flight stay for the next flush. A throwing request skips this line and keeps every
            // event.
            store.deleteEvents(pending.getMessageIds());
        } catch (Exception e) {
            LogUtils.error("Failed to send events, kept for the next batch: " + e);
        }
    }
}
