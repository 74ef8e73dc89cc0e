/*
 * toJsonArray turns the joined text back into the array sent as a batch, while the ids alone
 * decide whether there is anything to send or delete.
 */
package com.dorderia.storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A batch of queued events: their JSON texts joined by newlines, and the row ids to delete once
 * the batch has been delivered.
 */
public final class PendingEvents {

    private final String events;
    private final String[] messageIds;

    public PendingEvents(String events, String[] messageIds) {
        this.events = events;
        this.messageIds = messageIds;
    }

    public String getEvents() {
        return events;
    }

    public String[] getMessageIds() {
        return messageIds;
    }

    /**
     * Emptiness is judged by the ids only, since they are what gets deleted after delivery.
     */
    public boolean isEmpty() {
        return messageIds == null || messageIds.length == 0;
    }

    /**
     * The events as a JSON array; lines that are not JSON objects are left out.
     */
    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        if (events == null) {
            return array;
        }
        // An empty events string splits into one empty line, which fails to parse, so the result
        // is an empty array.
        for (String line : events.split("\n")) {
            try {
                array.put(new JSONObject(line));
            } catch (JSONException ignored) {
                // skipped: not an event
            }
        }
        return array;
    }
}
