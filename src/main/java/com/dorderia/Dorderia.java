/*
 * Connects the app to the campaign server. initializeSDK saves the credentials, registers a
 * lifecycle watcher and queues a fetch that writes campaigns into MessageStore, caches their
 * images and reloads the active map. Store and network work runs on one worker thread in
 * submission order, while showing a dialog happens on the main thread; results pass back through
 * mainHandler and the volatile inAppMessages map. The watcher counts started activities to detect
 * a new session, resets per-session state and then tries maybeShowInApp, which also runs after
 * each fetch and on every resume. Push tokens, received pushes and shown messages become events
 * handed to EventTracker.
 */
package com.dorderia;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.ui.InAppClickListener;
import com.dorderia.inapp.ui.InAppDialog;
import com.dorderia.storage.EventTracker;
import com.dorderia.storage.MessageStore;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import support.logging.LogUtils;

/**
 * Entry point of the SDK. initializeSDK fetches the in-app campaigns from the server into the
 * message store and watches the app's activities: when the app is opened, the active message for
 * the AppOpen trigger is shown once per session. Push tokens are registered through events and push
 * messages are shown as notifications. The server address is the base_url setting (setBaseUrl).
 */
public final class Dorderia {

    /**
     * Every setting of this class lives in one preferences file under this name, and base_url is
     * read back from it for each request.
     */
    public static final String PREFS_NAME = "com.dorderia.prefs";
    public static final String KEY_BASE_URL = "base_url";
    public static final String DEFAULT_BASE_URL = "https://api.dorderia.com";
    public static final String TRIGGER_APP_OPEN = "AppOpen";
    public static final String CHANNEL_ID = "dorderia_push";

    private static final String KEY_MUNCHKIN_ID = "munchkin_id";
    private static final String KEY_SECRET_KEY = "secret_key";
    private static final String KEY_PROJECT_NUMBER = "project_number";
    private static final String KEY_CHANNEL_NAME = "channel_name";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Stored as the end time of a campaign that sends none.
     */
    private static final String NO_END = "4102444800000";

    /**
     * Created once by getInstance and read without a lock by setBaseUrl, which does nothing while
     * this is still null.
     */
    private static Dorderia instance;
    /** Active messages by trigger, as last read from the message store. */
    private static volatile Map<String, InAppMessage> inAppMessages = new HashMap<>();

    /**
     * The application context when there is one, so the singleton does not hold on to an Activity.
     */
    private final Context context;
    /**
     * One worker runs fetches and store updates one at a time in submission order, so a fetch and
     * the bookkeeping after a show never run together.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts work back to the main thread, where fragments may be shown.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak so that a stopped screen can be collected; it is null between a pause and the next
     * resume.
     */
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    /**
     * Started activities that have not yet stopped; 0 means the app is in the background.
     */
    private int startedActivities;
    /**
     * Set when a stop comes from a configuration change, so the restart that follows is not
     * counted as a new session.
     */
    private boolean changingConfiguration;
    /**
     * Limits maybeShowInApp to one dialog per session, whatever the message's frequency; it is
     * read and written only on the main thread.
     */
    private boolean shownThisSession;
    /**
     * Guards the watcher registration and allows setBaseUrl to refetch only after initializeSDK
     * has run.
     */
    private boolean initialized;

    private Dorderia(Context context) {
        // Falls back to the given context when no application context is returned.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        EventTracker.getInstance(this.context);
    }

    /**
     * Synchronized so that concurrent first calls share one instance; later calls ignore their
     * context argument.
     */
    public static synchronized Dorderia getInstance(Context context) {
        if (instance == null) {
            instance = new Dorderia(context);
        }
        return instance;
    }

    /**
     * Can be called again: the credentials are overwritten, another init event is sent and
     * campaigns are fetched again, but the watcher is registered only once. Without an Application
     * context no activity is ever recorded, so no AppOpen message can be shown.
     */
    public void initializeSDK(String munchkinId, String secretKey) {
        // Saved first because the init event and the fetch read the munchkin id and key back from
        // preferences.
        prefs(context).edit().putString(KEY_MUNCHKIN_ID, munchkinId).putString(KEY_SECRET_KEY, secretKey).apply();
        if (!initialized && context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new SessionWatcher());
        }
        initialized = true;
        trackEvent("init", null);
        fetchInAppMessages();
    }

    /**
     * Saves the project number that token registrations carry and creates the channel. It then
     * re-registers any token saved earlier, so a token set before this call is sent again, this
     * time with the project number.
     */
    public void initializeDorderiaPush(String projectNumber, String channelName) {
        prefs(context).edit().putString(KEY_PROJECT_NUMBER, projectNumber).putString(KEY_CHANNEL_NAME, channelName).apply();
        ensureChannel();
        String token = prefs(context).getString(KEY_PUSH_TOKEN, null);
        if (token != null) {
            registerToken(token);
        }
    }

    /**
     * Null or empty tokens are ignored. The token is kept so that initializeDorderiaPush can
     * register it again later.
     */
    public void setPushNotificaitonToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        prefs(context).edit().putString(KEY_PUSH_TOKEN, token).apply();
        registerToken(token);
    }

    /**
     * Shows the push message as a notification: title and text from the data ("title",
     * "message" or "body") or the notification part; tapping opens the "url" if given, else the app.
     */
    public void showPushNotificaiton(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        // A "message" key wins over "body" even when its value is empty. For example, data
        // {"body":"Hi"} with no notification part gives the body "Hi" and the app label as the
        // title.
        String body = data.containsKey("message") ? data.get("message") : data.get("body");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            if (title == null) title = notification.getTitle();
            if (body == null) body = notification.getBody();
        }
        // Either text alone is enough; only when both are missing is nothing posted.
        if (title == null && body == null) {
            LogUtils.log("Push message without text, nothing shown");
            return;
        }
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        String link = data.get("url");
        // A "url" opens in whatever handles that link. Otherwise the app's launch intent is used,
        // or an empty intent if the app has none.
        Intent intent = !TextUtils.isEmpty(link) ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        // Required because the activity is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same message id, or the same title and text, gives the same id, so a repeated push
        // replaces the earlier notification instead of adding one. The id is also the
        // PendingIntent request code, so FLAG_UPDATE_CURRENT updates only this notification's
        // intent.
        String key = remoteMessage.getMessageId() != null ? remoteMessage.getMessageId() : title + body;
        int id = key.hashCode();
        // The immutability flag is added from API 23, the level where it exists; newer Android
        // versions demand a mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Uses a system icon when the app declares none.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        // From API 26 a notification is not shown without an existing channel, so the channel is
        // made before notify.
        ensureChannel();
        NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, flags))
                .build());
        // Tracked after posting; cid is copied from the data and may be null.
        Map<String, String> details = new HashMap<>();
        details.put("subtype", "received");
        details.put("cid", data.get("cid"));
        trackEvent("push", details);
    }

    /**
     * Re-reads the active messages from the message store.
     */
    public static void updateInAppList(Context context) {
        // Keeps the previous map when there is no context or when reading fails.
        if (context == null) {
            return;
        }
        try {
            // The reference is swapped in one volatile write, so readers on the main thread see
            // the new map at once.
            inAppMessages = MessageStore.getInstance(context).getActiveMessages();
        } catch (Exception e) {
            LogUtils.error("Failed to read the In-App Messages: " + e);
        }
    }

    /**
     * Points the SDK at another server, then fetches campaigns and sends queued events there.
     */
    public static void setBaseUrl(Context context, String baseUrl) {
        // Saved before the refetch, so the fetch, which reads the base URL on the worker thread,
        // already uses the new address. Before initializeSDK the value is only stored.
        prefs(context).edit().putString(KEY_BASE_URL, baseUrl).apply();
        Dorderia sdk = instance;
        if (sdk != null && sdk.initialized) {
            sdk.fetchInAppMessages();
            EventTracker.getInstance(context).sendEvents(true);
        }
    }

    public static String getBaseUrl(Context context) {
        // Drops one trailing slash so that paths starting with "/" don't double it. For example, a
        // stored "host/v1/" plus "/inapp" gives "host/v1/inapp".
        String url = prefs(context).getString(KEY_BASE_URL, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getMunchkinId(Context context) {
        // Empty until initializeSDK stores an id.
        return prefs(context).getString(KEY_MUNCHKIN_ID, "");
    }

    /**
     * Synchronized so that two first callers cannot create and store two different ids; once an id
     * is stored, the same random UUID is returned every time.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * One request to the server (a path below the base URL, or a full URL); returns the body of a
     * 2xx answer and throws otherwise.
     */
    public static String httpRequest(Context context, String method, String path, String body) throws IOException {
        // connect has already rejected non-2xx codes, so only a successful body is read here.
        HttpURLConnection connection = connect(context, method, path, body);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs whether reading succeeds or throws.
            connection.disconnect();
        }
    }

    private static HttpURLConnection connect(Context context, String method, String path, String body) throws IOException {
        URL url = new URL(path.startsWith("http://") || path.startsWith("https://") ? path : getBaseUrl(context) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // 15-second limits on connecting and on each read; a timeout reaches the caller as an
        // IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Credentials are attached only when the URL lies under the base URL. The extra slash on
        // both sides makes base "host/api" match "host/api" and "host/api/inapp" but not
        // "host/api2".
        if ((url + "/").startsWith(getBaseUrl(context) + "/")) {
            connection.setRequestProperty("X-Munchkin-Id", getMunchkinId(context));
            connection.setRequestProperty("X-Secret-Key", prefs(context).getString(KEY_SECRET_KEY, ""));
        }
        // A null body sends no payload. JSON is written as UTF-8 before the response code is read.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // getResponseCode completes the request. A failing code disconnects and throws here, so
        // callers only receive connections worth reading.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return connection;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies to end of stream in 8 KiB steps; neither stream is closed here, because callers
        // own them.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Fetches the campaigns: each one is stored (an unchanged campaign keeps its local state),
     * deleted or paused as its status says, and its images are cached.
     */
    private void fetchInAppMessages() {
        // The whole fetch runs on the worker. A failure at any step ends the loop, but the list is
        // still reloaded and a show is still tried.
        executor.execute(() -> {
            try {
                // The id is URL-encoded so that characters such as "&" cannot split the query.
                String answer = httpRequest(context, "GET", "/inapp?munchkinId=" + URLEncoder.encode(getMunchkinId(context), "UTF-8"), null);
                // With no "campaigns" array the loop's null check ends it at once and nothing is
                // stored.
                JSONArray campaigns = new JSONObject(answer).optJSONArray("campaigns");
                MessageStore store = MessageStore.getInstance(context);
                for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
                    JSONObject campaign = campaigns.getJSONObject(i);
                    InAppMessage message = new InAppMessage(campaign, context);
                    // A campaign without an id cannot be stored, deleted or paused, so it is
                    // skipped.
                    if (message.campaignId == null) {
                        continue;
                    }
                    // A missing status counts as active.
                    String status = campaign.optString("status", "active");
                    if ("deleted".equalsIgnoreCase(status)) {
                        store.deleteCampaign(message.campaignId);
                        continue;
                    }
                    // The stored JSON text is compared exactly. A new campaign has no row, so it
                    // always differs and is saved; any change in key order or spacing also causes
                    // a save.
                    if (!campaign.toString().equals(storedCampaign(store, message.campaignId))) {
                        // A missing start is stored as "0" and a missing end as NO_END.
                        store.saveInAppMessage(campaign.toString(), message.campaignId, message.trigger,
                                message.startAt != null ? message.startAt : "0",
                                message.endTime != null ? message.endTime : NO_END, message.frequency.name());
                    }
                    // Pausing is applied on every fetch, whether or not the text changed.
                    if ("paused".equalsIgnoreCase(status)) {
                        store.pauseCampaign(message.campaignId);
                    }
                    // Images are downloaded on this same thread before the list is reloaded, so an
                    // active message has its images ready unless a download failed.
                    cacheImages(message);
                }
            } catch (Exception e) {
                LogUtils.error("Failed to fetch In-App Messages: " + e);
            }
            // Outside the try, so this runs even after a failed request and reloads whatever the
            // store already holds.
            updateInAppList(context);
            // The dialog can only be shown from the main thread.
            mainHandler.post(this::maybeShowInApp);
        });
    }

    /**
     * Returns the stored JSON text of the campaign, or null when there is no row. It holds the
     * store's monitor while the database is opened, queried and closed.
     */
    private static String storedCampaign(MessageStore store, String campaignId) {
        synchronized (store) {
            store.open();
            try (Cursor cursor = store.database.rawQuery("select inapp_msg from mkto_inapp where campaignId = ?", new String[]{campaignId})) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                store.close();
            }
        }
    }

    private void cacheImages(InAppMessage message) {
        // The header and content images and both button icons; parts that are absent give null and
        // are skipped below.
        String[] urls = {
                message.header == null ? null : message.header.imageUrl,
                message.content == null ? null : message.content.imageUrl,
                message.primaryButton == null ? null : message.primaryButton.iconUrl,
                message.secondaryButton == null ? null : message.secondaryButton.iconUrl};
        for (String url : urls) {
            // Cached means a non-empty file exists, so each image is fetched once until the cache
            // is cleared.
            if (TextUtils.isEmpty(url) || message.isResourceCached(url)) {
                continue;
            }
            File file = InAppMessage.cacheFile(context, url);
            // Downloads go to a ".part" file that is renamed only when complete, so an interrupted
            // download never leaves a non-empty file under the final name for isResourceCached to
            // accept.
            File part = new File(file.getPath() + ".part");
            // Creates the cache directory on first use. The result is not checked; a failure shows
            // up when the part file is opened, as an IOException caught below.
            file.getParentFile().mkdirs();
            try {
                HttpURLConnection connection = connect(context, "GET", url, null);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    copy(in, out);
                } finally {
                    connection.disconnect();
                }
                // If the rename fails, the part is removed and the image is tried again on the
                // next fetch.
                if (!part.renameTo(file)) {
                    part.delete();
                }
            } catch (IOException e) {
                // Non-2xx answers also throw from connect. One failed image does not stop the
                // others.
                part.delete();
                LogUtils.error("Failed to cache " + url + ": " + e);
            }
        }
    }

    /**
     * Shows the AppOpen message over the resumed activity, once per session, then applies its
     * frequency: ONCE is finished, the per-session kinds rest until the next session.
     */
    private void maybeShowInApp() {
        // Runs only on the main thread: on resume, and from the posts after a fetch and a session
        // start. It shows nothing when a message was already shown this session, no AppOpen
        // message is active, the resumed activity is not a FragmentActivity, or that activity is
        // finishing.
        Activity activity = resumedActivity.get();
        final InAppMessage message = inAppMessages.get(TRIGGER_APP_OPEN);
        if (shownThisSession || message == null || !(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        // After the state is saved, a fragment transaction would throw, and a fragment under the
        // tag means a dialog is already showing; in both cases the show waits for a later call.
        if (manager.isStateSaved() || manager.findFragmentByTag(InAppDialog.TAG) != null) {
            return;
        }
        // Set before the show on the main thread; it is reset only when a new session starts.
        shownThisSession = true;
        InAppDialog.newInstance(message).show(manager, InAppDialog.TAG);
        // Store updates go to the worker. The EVERY_TIME kinds are left unchanged in the store,
        // yet still appear only once per session because of shownThisSession.
        executor.execute(() -> {
            MessageStore store = MessageStore.getInstance(context);
            if (message.frequency == InAppMessage.Frequency.ONCE) {
                // ONCE: the campaign is marked deleted in the store.
                store.markCampaignDeleted(message.campaignId);
            } else if (message.frequency == InAppMessage.Frequency.ONCE_PER_SESSION
                    || message.frequency == InAppMessage.Frequency.ONCE_PER_SESSION_UNTIL_ACTION) {
                // The per-session kinds are disabled; the next session start calls
                // InAppClickListener.resetSessionMessages before reloading.
                store.disableCampaign(message.campaignId);
            }
            // Reloads so that the map stops offering the campaign just disabled or deleted.
            updateInAppList(context);
            Map<String, String> details = new HashMap<>();
            details.put("subtype", "shown");
            details.put("cid", message.campaignId);
            trackEvent("inapp", details);
        });
    }

    /**
     * The project number is null if initializeDorderiaPush has not run yet; the register event is
     * sent anyway.
     */
    private void registerToken(String token) {
        Map<String, String> details = new HashMap<>();
        details.put("subtype", "register");
        details.put("token", token);
        details.put("projectNumber", prefs(context).getString(KEY_PROJECT_NUMBER, null));
        trackEvent("push", details);
    }

    /** Queues an event (details go under the event's type) and sends the queue. */
    private void trackEvent(String type, Map<String, String> details) {
        // Called on the caller's thread and on the worker thread. Each event is queued, then a
        // send is requested at once.
        EventTracker tracker = EventTracker.getInstance(context);
        try {
            JSONObject event = tracker.createEvent(type);
            event.put("munchkinId", getMunchkinId(context));
            if (details != null) {
                // For example, type "push" with subtype "register" yields {"munchkinId":…,
                // "push":{"subtype":"register","token":…,"projectNumber":…}} plus whatever
                // createEvent adds.
                event.put(type, new JSONObject(details));
            }
            tracker.queueEvent(event.toString());
            tracker.sendEvents(true);
        } catch (Exception e) {
            LogUtils.error("Failed to queue " + type + " event: " + e);
        }
    }

    private void ensureChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so a channel name passed later does not rename it.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        String name = prefs(context).getString(KEY_CHANNEL_NAME, null);
        if (TextUtils.isEmpty(name)) {
            // Without a stored name, the fcm_fallback_notification_channel_label string is used.
            name = context.getString(R.string.fcm_fallback_notification_channel_label);
        }
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Counts started activities: the first start after none is a new session. */
    private final class SessionWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            // Example: A starts (0 to 1), so a new session begins. Going from A to B, B starts (1
            // to 2) before A stops (2 to 1), so no new session. Leaving the app stops everything
            // (0), and the next start is a new session. A rotation sets changingConfiguration in
            // onActivityStopped, so its restart at 0 is skipped.
            if (startedActivities++ == 0 && !changingConfiguration) {
                shownThisSession = false;
                // The session reset and the reload read the store, so they run on the worker; the
                // show is then posted back to the main thread.
                executor.execute(() -> {
                    InAppClickListener.resetSessionMessages(context);
                    updateInAppList(context);
                    mainHandler.post(Dorderia.this::maybeShowInApp);
                });
            }
            // Cleared after every start, so only the start right after a configuration stop is
            // excused.
            changingConfiguration = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Tries to show straight away in case the list is already loaded.
            resumedActivity = new WeakReference<>(activity);
            maybeShowInApp();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared only if this is still the recorded activity, so a screen resumed later is
            // not forgotten.
            if (resumedActivity.get() == activity) {
                resumedActivity = new WeakReference<>(null);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Read before the decrement, so a stop during a configuration change flags the start
            // that follows.
            changingConfiguration = activity.isChangingConfigurations();
            // Never drops below 0, for example for activities started before the watcher was
            // registered.
            if (startedActivities > 0) {
                startedActivities--;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
