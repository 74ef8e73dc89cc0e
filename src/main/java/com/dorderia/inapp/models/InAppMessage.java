/*
 * Parses one campaign object into final fields once, at construction, and keeps the object itself.
 * The frequency and layout type are mapped from strings, and unknown values fall back. Image files
 * are named by a SHA-1 hex of their URL under the cache directory, so the fetch that downloads
 * them and the layouts that read them reach the same path without any lookup table.
 */
package com.dorderia.inapp.models;

import android.content.Context;

import com.dorderia.inapp.ui.InAppViewFactory;

import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;

/**
 * One in-app campaign as the server sends it and the message store keeps it (the JSON text is
 * stored whole). Images named by the message are cached as files before it may be shown.
 */
public final class InAppMessage {

    /**
     * Read from "frequency" without regard to case. For example, "every_time" gives EVERY_TIME,
     * while "every-time" does not match and gives ONCE.
     */
    public enum Frequency {
        ONCE,
        ONCE_PER_SESSION,
        ONCE_PER_SESSION_UNTIL_ACTION,
        EVERY_TIME,
        EVERY_TIME_UNTIL_ACTION
    }

    /**
     * A header, content, or button part of the message; each uses the fields it has.
     */
    public static final class Element {
        public final String text;
        public final String imageUrl;
        public final String iconUrl;
        public final String url;
        public final String textColor;
        public final String backgroundColor;

        /**
         * Every field is null when its key is absent.
         */
        Element(JSONObject json) {
            text = string(json, "text");
            imageUrl = string(json, "imageUrl");
            iconUrl = string(json, "iconUrl");
            url = string(json, "url");
            textColor = string(json, "textColor");
            backgroundColor = string(json, "backgroundColor");
        }
    }

    public final Context context;
    /**
     * The same object whose text the fetch saves to the store.
     */
    public final JSONObject json;
    public final String campaignId;
    public final String trigger;
    /**
     * Kept as sent. When start or end is absent, the fetch stores "0" or NO_END in its place.
     */
    public final String startAt;
    public final String endTime;
    public final Frequency frequency;
    public final InAppViewFactory.LayoutType layoutType;
    public final String backgroundColor;
    public final Element header;
    public final Element content;
    public final Element primaryButton;
    public final Element secondaryButton;

    public InAppMessage(JSONObject json, Context context) {
        this.json = json;
        this.context = context;
        campaignId = string(json, "campaignId");
        trigger = string(json, "trigger");
        startAt = string(json, "startAt");
        endTime = string(json, "endTime");
        Frequency f = Frequency.ONCE;
        try {
            f = Frequency.valueOf(json.optString("frequency", "ONCE").toUpperCase());
        } catch (IllegalArgumentException ignored) {
            // unknown frequencies are shown once
        }
        frequency = f;
        InAppViewFactory.LayoutType type = null;
        try {
            type = InAppViewFactory.LayoutType.valueOf(json.optString("layoutType", "").toUpperCase());
        } catch (IllegalArgumentException ignored) {
            // left null: the view factory then renders nothing
        }
        layoutType = type;
        backgroundColor = string(json, "backgroundColor");
        header = element(json, "header");
        content = element(json, "content");
        primaryButton = element(json, "primaryButton");
        secondaryButton = element(json, "secondaryButton");
    }

    /**
     * True when the image at the URL has been downloaded into the cache.
     */
    public boolean isResourceCached(String url) {
        // A missing file has length 0, so both absent and empty files count as not cached; a null
        // context also gives false.
        return context != null && url != null && cacheFile(context, url).length() > 0;
    }

    /**
     * The file that holds (or will hold) the cached copy of the URL.
     */
    public static File cacheFile(Context context, String url) {
        String name;
        try {
            StringBuilder sb = new StringBuilder();
            // The 20-byte digest becomes 40 lowercase hex characters: a fixed-length name with no
            // path separators, always the same for the same URL.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            name = sb.toString();
        } catch (Exception e) {
            // Used only if SHA-1 or UTF-8 is unavailable: the hex of String.hashCode, for example
            // "a" hashes to 97, giving "61".
            name = Integer.toHexString(url.hashCode());
        }
        // Under the app cache directory, which the system may clear; images are then missing until
        // the next fetch downloads them again.
        return new File(new File(context.getCacheDir(), "dorderia_inapp"), name);
    }

    private static Element element(JSONObject json, String key) {
        // Null when the key is absent or is not an object, so every part is optional.
        JSONObject part = json.optJSONObject(key);
        return part == null ? null : new Element(part);
    }

    static String string(JSONObject json, String key) {
        // isNull is true for a missing key and for JSON null, so {"text":null} gives null rather
        // than "null". A number comes back as its text, for example 5 gives "5".
        return json.isNull(key) ? null : json.optString(key);
    }
}
