/*
 * Stand-in for the in-app messaging SDK's server (com.dorderia.Dorderia talks to it; not part of the
 * app, and not the real service). Served by BackendStub's loopback server: GET /inapp?munchkinId=...
 * answers {"campaigns": [...]} with the campaigns set for that account, POST /events stores the
 * batch of events it carries. Campaigns are set and events read by tests only.
 */
package com.fennotra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessagingStub implements HttpHandler {
    private final Map<String, JsonArray> campaigns = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();

    @Override
    public void handle(HttpExchange hx) throws IOException {
        int status;
        JsonObject out = new JsonObject();
        String munchkin = String.valueOf(hx.getRequestHeaders().getFirst("X-Munchkin-Id"));
        String path = hx.getRequestURI().getPath();
        synchronized (this) {
            if (path.equals("/inapp") && hx.getRequestMethod().equals("GET")) {
                String query = String.valueOf(hx.getRequestURI().getRawQuery());
                String id = query.startsWith("munchkinId=") ? URLDecoder.decode(query.substring(11), StandardCharsets.UTF_8.name()) : "";
                status = id.isEmpty() || !id.equals(munchkin) ? 400 : 200;
                out.add("campaigns", status == 200 ? campaigns.getOrDefault(id, new JsonArray()).deepCopy() : new JsonArray());
            } else if (path.equals("/events") && hx.getRequestMethod().equals("POST")) {
                JsonElement body;
                try {
                    body = JsonParser.parseString(new String(hx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    body = null;
                }
                JsonObject batch = body != null && body.isJsonObject() ? body.getAsJsonObject() : null;
                status = batch == null || !batch.has("events") || !batch.get("events").isJsonArray() || !munchkin.equals(batch.has("munchkinId") ? batch.get("munchkinId").getAsString() : "") ? 400 : 200;
                if (status == 200) for (JsonElement e : batch.getAsJsonArray("events")) if (e.isJsonObject()) events.add(e.getAsJsonObject());
                out.addProperty("received", status == 200 ? batch.getAsJsonArray("events").size() : 0);
            } else {
                status = 404;
            }
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        hx.getResponseHeaders().set("Content-Type", "application/json");
        hx.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = hx.getResponseBody()) { os.write(bytes); }
        hx.close();
    }

    /** Forgets every campaign and event. */
    public synchronized void reset() { campaigns.clear(); events.clear(); }

    /** Adds (or replaces, by campaignId) a campaign served to the account [munchkinId]. */
    public synchronized void putCampaign(String munchkinId, JsonObject campaign) {
        JsonArray list = campaigns.computeIfAbsent(munchkinId, k -> new JsonArray());
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).getAsJsonObject().get("campaignId").equals(campaign.get("campaignId"))) list.remove(i);
        list.add(campaign.deepCopy());
    }

    /** The events received so far, oldest first. */
    public synchronized List<JsonObject> events() { return new ArrayList<>(events); }
}
