/*
 * Keeps two kinds of SQLite data behind one process-wide instance: queued analytics event JSON in
 * vessel_events and in-app campaigns in mkto_inapp. The public methods open the database, do one
 * job and close it again. Each synchronizes on the instance, so calls made through them run one at
 * a time. Events are appended by saveEvent, which trims the queue to 500 rows, read in bulk by
 * getPendingEvents and removed by ID with deleteEvents. Campaigns are written by saveInAppMessage,
 * hidden by the enable and pause flags, and read back per trigger event by getActiveMessages,
 * which keeps only messages whose images are cached.
 */
package com.dorderia.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.ui.InAppViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import support.logging.LogUtils;

/**
 * Provides access to the database.
 */
public final class MessageStore {

    /**
     * A single global {@link DatabaseHelper}
     */
    static DatabaseHelper sharedHelper;

    /**
     * The current Dorderia context
     */
    private Context context;

    /**
     * The database used by the message store
     */
    public SQLiteDatabase database;
    /**
     * Comes from DatabaseHelper.getInstance, so it is the one helper stored in sharedHelper.
     */
    private DatabaseHelper dbHelper;
    /**
     * Column order matters: getPendingEvents reads index 0 as the row ID and index 1 as the event
     * JSON.
     */
    private String[] columns = {DatabaseHelper.MESSAGE_ID, DatabaseHelper.EVENT};

    /**
     * The instance of the message store used internally
     */
    private static MessageStore instance;

    /**
     * @param context the context
     */
    private MessageStore(Context context) {
        // fetchInAppMessage passes this context to every InAppMessage it builds.
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * @param context the context
     * @return a singleton instance of {@link MessageStore}
     */
    public static synchronized MessageStore getInstance(Context context) {
        // The first caller's context wins; later calls ignore their argument and get the same
        // store.
        if (MessageStore.instance == null) {
            MessageStore.instance = new MessageStore(context);
        }
        return MessageStore.instance;
    }

    /**
     * Opens the database if it is closed
     */
    public final void open() {
        synchronized (this) {
            if (dbHelper != null) {
                // close() can leave this field pointing at a handle the helper has already closed,
                // so the isOpen check, not only the null check, decides when to ask the helper
                // again.
                if (database == null || !database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
    }

    /**
     * Closes the database if it is open
     */
    public final void close() {
        synchronized (this) {
            if (dbHelper != null) {
                // Closing the helper also closes the handle it gave out, so the check below may
                // find it already closed and leave the field non-null.
                dbHelper.close();
            }
            if (database != null && database.isOpen()) {
                database.close();
                database = null;
            }
        }
    }

    public final void saveEvent(String event) {
        synchronized (this) {
            // Null or empty events are dropped without touching the database.
            if (TextUtils.isEmpty(event)) {
                return;
            }
            open();
            if (database != null) {
                ContentValues cv = new ContentValues();
                cv.put(DatabaseHelper.EVENT, event);
                database.insert(DatabaseHelper.TABLE_VESSEL_EVENTS, null, cv);
                // Trimming runs right after each insert while the lock is held; the synchronized
                // block in trimTable simply re-enters it.
                trimTable(database, DatabaseHelper.TABLE_VESSEL_EVENTS);
            }
            close();
        }
    }

    /**
     * Deletes rows in the order the query returns them until at most 500 remain, skipping
     * protected event types. For example, with 503 rows whose first two are push events, rows
     * three to five are deleted and the loop stops at 500. If too few rows can be deleted, the
     * loop reaches the end of the cursor and the table stays above the limit.
     */
    private void trimTable(SQLiteDatabase database, String tableName) {
        synchronized (this) {
            int diff = 500;
            SQLiteStatement stmt;
            try {
                // All deletes share one transaction, which commits only if
                // setTransactionSuccessful is reached; a row whose text fails to parse as JSON
                // rolls back every delete of this pass.
                database.beginTransaction();
                Cursor cursor = database.query(tableName, new String[]{DatabaseHelper.MESSAGE_ID, DatabaseHelper.EVENT}, null, null, null, null, null);
                int totalEvents = cursor.getCount();
                if (totalEvents > diff) {
                    cursor.moveToFirst();
                    int truncateEventsCount = totalEvents;
                    stmt = database.compileStatement(
                            "DELETE from " + tableName
                                    + " where " + DatabaseHelper.MESSAGE_ID + "= ?"
                    );
                    // Leaving only the max allowed log entries
                    while (truncateEventsCount > diff && !cursor.isAfterLast()) {
                        String eventString = cursor.getString(1);
                        JSONObject jsonObject = new JSONObject(eventString);
                        String eventType = jsonObject.optString("event_type", "");
                        // Events without a type and push, init and user events are kept
                        if (TextUtils.isEmpty(eventType) ||
                                eventType.equalsIgnoreCase("push") ||
                                eventType.equalsIgnoreCase("init") ||
                                eventType.equalsIgnoreCase("user")) {
                            cursor.moveToNext();
                            continue;
                        }
                        long messageId = cursor.getLong(0);
                        stmt.bindLong(1, messageId);
                        stmt.execute();
                        truncateEventsCount--;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                LogUtils.error("Failed to close & save all session");
            } finally {
                // endTransaction commits or rolls back depending on whether
                // setTransactionSuccessful ran.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }


    /**
     * Returns the newest enabled, unpaused campaign for the trigger whose start lies before now
     * and whose end lies after it. Returns null when nothing matches, when parsing fails, or when
     * the database field was never set.
     */
    private synchronized InAppMessage fetchInAppMessage(String trigger) {
        InAppMessage inAppMessage = null;
        Cursor cursor = null;
        boolean wasOpen = database != null && database.isOpen();
        try {
            // The field is null only before the first open; later it may hold a closed handle,
            // which open() below replaces.
            if (database == null) {
                return null;
            }
            open();
            // Start and end hold milliseconds since the epoch as text; dividing by 1000 gives the
            // seconds 'unixepoch' expects, so 90000 becomes 90 seconds. The spaces padding
            // MESSAGE_ID separate "ORDER BY", the column and "DESC", so the highest _id, the
            // latest insert, wins.
            cursor = database.rawQuery("select * from mkto_inapp where mkto_is_enable == 1 AND mkto_is_paused == 0 AND " + DatabaseHelper.MKTO_INAPP_TRIGGER_EVENT + " ==? AND datetime(" + DatabaseHelper.MKTO_INAPP_ENDTIME + " /1000" + ",'unixepoch') > datetime('now') "
                    + " AND datetime(" + DatabaseHelper.MKTO_INAPP_START_AT + " /1000" + ",'unixepoch') < datetime('now') ORDER BY" + DatabaseHelper.MESSAGE_ID + "DESC LIMIT 1", new String[]{trigger});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String inAppString = cursor.getString(cursor.getColumnIndex(DatabaseHelper.INAPP_MSG));
                JSONObject inAppJson = new JSONObject(inAppString);
                inAppMessage = new InAppMessage(inAppJson, context);
                cursor.close();
                cursor = null;
            }

        } catch (Exception ex) {
            LogUtils.error("Failed to fetch the InAppMessage for event " + trigger + " " + ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The shared handle is closed only when this call opened it, so the
            // getActiveMessages cursor loop keeps its handle.
            if (!wasOpen) {
                close();
            }
        }
        return inAppMessage;
    }

    /**
     * Maps each trigger event to its current campaign and keeps a message only if everything it
     * will display is available locally.
     */
    public final synchronized HashMap<String, InAppMessage> getActiveMessages() {
        HashMap<String, InAppMessage> inAppMessageList = new HashMap<String, InAppMessage>();
        open();
        // DISTINCT yields each trigger once, so no key is written twice; triggers whose rows are
        // all disabled, paused or out of their time window fetch null and are left out.
        Cursor cur = database.rawQuery("select DISTINCT " + DatabaseHelper.MKTO_INAPP_TRIGGER_EVENT + " from mkto_inapp", new String[]{});
        if (cur != null) {
            cur.moveToFirst();
            while (cur.isAfterLast() == false) {
                String event = cur.getString(cur.getColumnIndex(DatabaseHelper.MKTO_INAPP_TRIGGER_EVENT));
                // The database is already open here, so the fetch leaves the handle open for this
                // loop.
                InAppMessage inAppMessage = fetchInAppMessage(event);

                boolean isValid = false;


                if ((inAppMessage != null)) {
                    isValid = true;

                    // Layouts 1 to 3 need a header: a cached image when an image URL is set,
                    // otherwise non-empty text.
                    if (inAppMessage.layoutType == InAppViewFactory.LayoutType.LAYOUT_1 || inAppMessage.layoutType == InAppViewFactory.LayoutType.LAYOUT_2 || inAppMessage.layoutType == InAppViewFactory.LayoutType.LAYOUT_3) {
                        if (inAppMessage.header == null) {
                            isValid = false;
                        } else if (!TextUtils.isEmpty(inAppMessage.header.imageUrl)) {
                            isValid = inAppMessage.isResourceCached(inAppMessage.header.imageUrl);
                        } else {
                            isValid = !TextUtils.isEmpty(inAppMessage.header.text);
                        }
                    }

                    // Layouts 1, 2, 4, 5 and 6 need a cached content image, and the && keeps an
                    // earlier header failure, so layouts 1 and 2 need both. Layout 3 has no
                    // content rule.
                    if (inAppMessage.layoutType == InAppViewFactory.LayoutType.LAYOUT_1 || inAppMessage.layoutType == InAppViewFactory.LayoutType.LAYOUT_2 || inAppMessage.layoutType == InAppViewFactory.LayoutType.LAYOUT_4 || inAppMessage.layoutType == InAppViewFactory.LayoutType.LAYOUT_5 || inAppMessage.layoutType == InAppViewFactory.LayoutType.LAYOUT_6) {
                        if (inAppMessage.content == null || TextUtils.isEmpty(inAppMessage.content.imageUrl)) {
                            isValid = false;
                        } else {
                            isValid = isValid && inAppMessage.isResourceCached(inAppMessage.content.imageUrl);
                        }
                    }

                    // Buttons are optional, but any icon URL that is given must already be cached.
                    if ((inAppMessage.primaryButton != null && !TextUtils.isEmpty(inAppMessage.primaryButton.iconUrl)) && !inAppMessage.isResourceCached(inAppMessage.primaryButton.iconUrl)) {
                        isValid = false;
                    }

                    if ((inAppMessage.secondaryButton != null && !TextUtils.isEmpty(inAppMessage.secondaryButton.iconUrl)) && !inAppMessage.isResourceCached(inAppMessage.secondaryButton.iconUrl)) {
                        isValid = false;
                    }

                }

                if (isValid) {
                    inAppMessageList.put(event, inAppMessage);
                }

                cur.moveToNext();

            }
            cur.close();
        }

        close();
        return inAppMessageList;
    }


    /**
     * Joins every queued event into one newline-separated string and lists the row IDs in the same
     * order, so the caller can pass exactly those IDs to deleteEvents. An empty table gives an
     * empty string and an empty array; null is returned when open() leaves the field unset.
     */
    public final synchronized PendingEvents getPendingEvents() {
        open();

        if (database == null) {
            close();
            return null;
        }
        StringBuilder builder = new StringBuilder();
        Cursor cursor = database.query(DatabaseHelper.TABLE_VESSEL_EVENTS, columns, null, null, null, null,
                null);
        cursor.moveToFirst();
        boolean isFirstEvent = true;
        List<String> messageIdList = new ArrayList<String>();
        while (cursor.isAfterLast() == false) {
            if (!isFirstEvent) {
                // Separators go between events and not after the last one, so events a and b give
                // "a\nb".
                builder.append('\n');
            }
            isFirstEvent = false;
            builder.append(cursor.getString(1));
            messageIdList.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        close();
        return new PendingEvents(builder.toString(),
                messageIdList.toArray(new String[messageIdList.size()]));
    }


    public final synchronized void deleteEvents(String[] messageIds) {
        open();
        // The spaces padding MESSAGE_ID keep "where" and the column name apart in this SQL.
        String sql = "delete from " + DatabaseHelper.TABLE_VESSEL_EVENTS + " where"
                + DatabaseHelper.MESSAGE_ID + "=?";
        SQLiteStatement statement = database.compileStatement(sql);
        // One compiled statement is rebound and run for each ID; an ID with no matching row
        // deletes nothing.
        for (String messageId : messageIds) {
            statement.bindString(1, messageId);
            statement.execute();
        }
        close();
    }

    /**
     * Removes the row outright, unlike markCampaignDeleted, disableCampaign and pauseCampaign,
     * which only change flags.
     */
    public final synchronized void deleteCampaign(String campaignId) {
        open();
        database.delete(DatabaseHelper.TABLE_MKTO_INAPP, DatabaseHelper.CAMPAIGN_ID + "=?",
                new String[]{String.valueOf(campaignId)});
        close();
    }

    /**
     * Marks the specified campaign ID as deleted without actually removing it
     * from the store
     * by setting mkto_is_enable to -1.
     *
     * @param notificationId the notification ID to mark as deleted
     */
    public final synchronized void markCampaignDeleted(String notificationId) {
        open();
        ContentValues fields = new ContentValues();
        // Fetch accepts only enable 1, so both this -1 and the 0 set by disableCampaign hide the
        // row.
        fields.put(DatabaseHelper.MKTO_IS_ENABLE, -1);
        database.update(DatabaseHelper.TABLE_MKTO_INAPP, fields, DatabaseHelper.CAMPAIGN_ID + "=?",
                new String[]{String.valueOf(notificationId)});
        close();
    }

    public final synchronized void disableCampaign(String notificationId) {
        open();
        ContentValues fields = new ContentValues();
        fields.put(DatabaseHelper.MKTO_IS_ENABLE, 0);
        database.update(DatabaseHelper.TABLE_MKTO_INAPP, fields, DatabaseHelper.CAMPAIGN_ID + "=?",
                new String[]{String.valueOf(notificationId)});
        close();
    }

    public final synchronized void pauseCampaign(String notificationId) {
        open();
        ContentValues fields = new ContentValues();
        // The enable flag is left alone; fetch needs paused 0, so the row stays hidden while this
        // is 1, and saveInAppMessage resets it to 0.
        fields.put(DatabaseHelper.MKTO_IS_PAUSED, 1);
        database.update(DatabaseHelper.TABLE_MKTO_INAPP, fields, DatabaseHelper.CAMPAIGN_ID + "=?",
                new String[]{String.valueOf(notificationId)});
        close();
    }

    /**
     * Saves a campaign inapp into the local store.
     */
    public final synchronized void saveInAppMessage(String inAppObject, String notificationId, String trigger, String startAt, String endTime, String frequency) {
        // campaignId is unique, so OR REPLACE swaps out any existing row for the same campaign;
        // the new row gets a fresh _id and is enabled and unpaused again.
        String query = "INSERT OR REPLACE INTO mkto_inapp (inapp_msg, campaignId, mkto_inapp_start_at, mkto_inapp_trigger_event, mkto_is_enable, mkto_inapp_endtime, mkto_is_paused, mkto_inapp_frequency) VALUES (?,?,?,?,?,?,?,?);";
        // String.valueOf turns a null argument into the text "null", so these columns never hit
        // their NOT NULL constraint; only a null inAppObject can.
        Object[] args = new Object[]{inAppObject, String.valueOf(notificationId), String.valueOf(startAt), String.valueOf(trigger), 1, String.valueOf(endTime), 0, String.valueOf(frequency)};
        open();
        database.execSQL(query, args);
        close();

    }

    /**
     * A helper class that manages database creation and version management.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Always built from the application context, so the component context passed in is not
         * retained.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {
            if (MessageStore.sharedHelper == null) {
                MessageStore.sharedHelper = new DatabaseHelper(context.getApplicationContext());
            }
            return MessageStore.sharedHelper;
        }

        /**
         * The current database version
         */
        private static final int DATABASE_VERSION = 2;
        /**
         * The name of the database
         */
        private static final String DATABASE_NAME = "dorderia";

        /**
         * The name of the table used for messages that haven't been delivered
         */
        public static final String TABLE_VESSEL_EVENTS = "vessel_events";

        public static final String TABLE_MKTO_INAPP = "mkto_inapp";


        /**
         * An auto-incremented integer that will be used to determine the order of
         * messages
         */
        public static final String MESSAGE_ID = " _id ";

        /**
         * The JSON text of the event
         */
        public static final String EVENT = "event";

        //*********** mkto inapp message model **************//
        public static final String INAPP_MSG = "inapp_msg";

        public static final String CAMPAIGN_ID = "campaignId";

        public static final String MKTO_INAPP_START_AT = "mkto_inapp_start_at";
        public static final String MKTO_INAPP_ENDTIME = "mkto_inapp_endtime";
        public static final String MKTO_INAPP_TRIGGER_EVENT = "mkto_inapp_trigger_event";
        public static final String MKTO_IS_ENABLE = "mkto_is_enable";

        public static final String MKTO_IS_PAUSED = "mkto_is_paused";

        public static final String MKTO_INAPP_FREQUENCY = "mkto_inapp_frequency";

        /**
         * Creates a new instance of DatabaseHelper
         *
         * @param context - the application context
         */
        private DatabaseHelper(Context context) {
            // The name picks the database file; a stored version different from DATABASE_VERSION
            // makes the helper call onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // The spaces padding MESSAGE_ID separate "(" and the column from "INTEGER PRIMARY
            // KEY", giving the events table an integer row ID.
            db.execSQL("create table " + TABLE_VESSEL_EVENTS + "(" + MESSAGE_ID
                    + "INTEGER PRIMARY KEY, " + EVENT + " TEXT NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MKTO_INAPP + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + INAPP_MSG + " TEXT NOT NULL, "
                    + CAMPAIGN_ID + " TEXT NOT NULL unique, "
                    + MKTO_INAPP_START_AT + " TEXT NOT NULL, "
                    + MKTO_INAPP_ENDTIME + " TEXT NOT NULL, "
                    + MKTO_INAPP_TRIGGER_EVENT + " TEXT NOT NULL, "
                    + MKTO_IS_ENABLE + " INTEGER NOT NULL, "
                    + MKTO_IS_PAUSED + " INTEGER NOT NULL, "
                    + MKTO_INAPP_FREQUENCY + " TEXT NOT NULL);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables and recreates them, discarding queued events
            // and stored campaigns.
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_VESSEL_EVENTS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_MKTO_INAPP);
                onCreate(db);
            }
        }
    }

}
