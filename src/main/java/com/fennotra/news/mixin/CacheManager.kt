/*
 * Persists app settings, cached server data and session and user credentials in two private
 * SharedPreferences files, one for server URLs and one for everything else. A single lazily built
 * CacheManager is shared, but the companion reopens both preference files on every getInstance
 * call, so getInstance must run before any property is touched. Typed models are stored as Gson
 * JSON strings under fixed keys and rebuilt on every read, while simple flags and counters use the
 * native boolean, int and string slots. Every write goes through an editor and apply, and
 * clearCache wipes both files at once.
 */
package com.fennotra.news.mixin

import android.content.Context
import android.content.SharedPreferences
import android.util.SparseArray
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fennotra.news.model.ActivityConfigResponse
import com.fennotra.news.model.Features
import com.fennotra.news.model.Fue
import com.fennotra.news.model.Goal
import com.fennotra.news.model.Goals
import com.fennotra.news.model.Preferences
import com.fennotra.news.model.TrackSummary

/**
 * Declared open so that members marked open, such as the first-booking pair, can be overridden.
 */
open class CacheManager {

    companion object {
        /**
         * Name of the preference file holding the server URLs; it is kept apart from CACHE_MISC,
         * which holds everything else.
         */
        private const val CACHE_NONUSER = "non_user_specific_data"
        private const val CACHE_MISC = "misc_data"

        /**
         * Public and lateinit, so reading it before any getInstance call throws
         * UninitializedPropertyAccessException; it backs every key except the two URLs.
         */
        lateinit var miskPrefs: SharedPreferences
        private lateinit var nonuserPrefs: SharedPreferences

        /**
         * Built once on first use, so every getInstance caller gets the same object whatever
         * Context it passes.
         */
        private val instance: CacheManager by lazy { CacheManager() }

        fun getInstance(ctx: Context): CacheManager {
            // Both files are reassigned on each call; the instance holds no state of its own and
            // always reads through these companion fields.
            miskPrefs = ctx.getSharedPreferences(CACHE_MISC, Context.MODE_PRIVATE)
            nonuserPrefs = ctx.getSharedPreferences(CACHE_NONUSER, Context.MODE_PRIVATE)
            return instance
        }
    }

    var url: String
        get() {
            // Falls back to Vars.DEFAULT_URL when no URL has been saved or after clearCache has
            // emptied this file.
            return nonuserPrefs.getString("URL", Vars.DEFAULT_URL)!!
        }
        set(url) {
            val editor = nonuserPrefs.edit()
            editor.putString("URL", url)
            editor.apply()
        }

    /**
     * Stored in the same file as url, with Vars.OKTA_AUTH_URL as the value read back until
     * something is saved.
     */
    var oktaUrl: String
        get() {
            return nonuserPrefs.getString("oktaUrl", Vars.OKTA_AUTH_URL)!!
        }
        set(url) {
            val editor = nonuserPrefs.edit()
            editor.putString("oktaUrl", url)
            editor.apply()
        }

    /**
     * Unlike fue and features, this returns null rather than a fresh object when nothing is
     * stored.
     */
    var preferences: Preferences?
        get() {
            val gson = Gson()
            val json = miskPrefs.getString("prefs", null)
            return if (json != null)
                gson.fromJson(json, Preferences::class.java)
            else
                null
        }
        set(prefs) {

            val gson = Gson()
            val editor = miskPrefs.edit()
            // Passing null writes the JSON text null, which Gson reads back as null, so clearing
            // this way makes the getter return null again.
            editor.putString("prefs", gson.toJson(prefs, Preferences::class.java))
            editor.apply()
        }

    /**
     * The getter never returns null: with no stored JSON it builds a new default Fue, which is not
     * written back until set.
     */
    var fue: Fue
        get() {
            val gson = Gson()
            val json = miskPrefs.getString("fue", null)
            return if (json != null)
                gson.fromJson(json, Fue::class.java)
            else
                Fue()
        }
        set(fue) {

            val gson = Gson()
            val editor = miskPrefs.edit()
            editor.putString("fue", gson.toJson(fue, Fue::class.java))
            editor.apply()
        }

    /**
     * Same pattern as fue: a missing key yields a default Features instance, and every read parses
     * the stored JSON again.
     */
    var features: Features
        get() {
            val gson = Gson()
            val json = miskPrefs.getString("features", null)
            return if (json != null)
                gson.fromJson(json, Features::class.java)
            else
                Features()
        }
        set(value) {
            val gson = Gson()
            val editor = miskPrefs.edit()
            editor.putString("features", gson.toJson(value, Features::class.java))
            editor.apply()
        }

    /**
     * Defaults to false until a true value is written.
     */
    var isAppRated: Boolean
        get() {
            return miskPrefs.getBoolean("app_rated", false)
        }
        set(rated) {

            val editor = miskPrefs.edit()
            editor.putBoolean("app_rated", rated)
            editor.apply()
        }

    /**
     * A plain stored counter that starts at 0; nothing here increments it, so callers must read,
     * change and write it back.
     */
    var finishedLessons: Int
        get() {
            return miskPrefs.getInt("finished_lessons", 0)
        }
        set(count) {

            val editor = miskPrefs.edit()
            editor.putInt("finished_lessons", count)
            editor.apply()
        }

    /**
     * The getter returns an empty Goals when the key is absent, so the nullable type only matters
     * for the setter.
     */
    var goals: Goals?
        get() {
            val gson = Gson()
            val json = miskPrefs.getString("goals", null)
            return if (json != null)
                gson.fromJson(json, Goals::class.java)
            else
                Goals()
        }
        set(prefs) {


            // A null argument is ignored, so the goals already stored cannot be cleared through
            // this setter; only clearCache removes them.
            if (prefs != null) {

                val gson = Gson()
                val editor = miskPrefs.edit()
                editor.putString("goals", gson.toJson(prefs, Goals::class.java))
                editor.apply()
            }
        }

    /**
     * The list is stored wrapped in a Goals object under its own key, separate from the goals key.
     */
    var startedGoals: List<Goal>
        get() {
            val gson = Gson()
            val json = miskPrefs.getString("startedgoals", null)
            // Reading unwraps the goals field and asserts it is non-null, so a stored wrapper
            // without a goals list throws here.
            return if (json != null)
                (gson.fromJson(json, Goals::class.java)).goals!!
            else
                emptyList()
        }
        set(prefs) {

            val gson = Gson()
            val editor = miskPrefs.edit()
            editor.putString("startedgoals", gson.toJson(Goals(prefs), Goals::class.java))
            editor.apply()
        }

    /**
     * Rebuilds a fresh map on each access from the stored goals, keyed by privateToOrganizationId;
     * changes to the returned lists are never saved.
     */
    val groupedGoals: SparseArray<MutableList<Goal>> get() {
        val groupedGoals = SparseArray<MutableList<Goal>>()
        val cachedGoals = goals
        if (cachedGoals?.goals != null) {
            for (goal in cachedGoals.goals!!) {
                // A list is created only the first time a key appears; for goals with ids 5, 5 and
                // 7 the result is 5 mapped to two goals and 7 to one, in stored order.
                if (groupedGoals.indexOfKey(goal.privateToOrganizationId) < 0) {
                    groupedGoals.put(goal.privateToOrganizationId, ArrayList<Goal>())
                }
                val goals = groupedGoals.get(goal.privateToOrganizationId)
                goals?.add(goal)
            }
        }
        return groupedGoals
    }

    /**
     * Returns an empty ArrayList when nothing is stored, so callers never see null.
     */
    var activeTrackSummaries: List<TrackSummary>
        get() {
            val gson = Gson()
            val json = miskPrefs.getString("activeTrackSummaries", null)
            return if (json != null)
                // The TypeToken carries the generic element type, which a plain class literal
                // would lose through erasure, so Gson can build TrackSummary items instead of raw
                // maps.
                gson.fromJson<ArrayList<TrackSummary>>(
                        json,
                        object : TypeToken<ArrayList<TrackSummary>>() {

                        }.type) as List<TrackSummary>
            else
                ArrayList()
        }
        set(trackSummaries) {

            val gson = Gson()
            val editor = miskPrefs.edit()
            // Serialised with the same ArrayList type the getter reads, so any List passed in is
            // written as a JSON array.
            editor.putString(
                    "activeTrackSummaries",
                    gson.toJson(
                            trackSummaries,
                            object : TypeToken<ArrayList<TrackSummary>>() {

                            }.type))
            editor.apply()
        }

    //Session
    var cookieSession: String
        get() {
            // An empty string, not null, means no session is stored.
            return miskPrefs.getString("sessionid", "")!!
        }
        set(sessionId) {

            val editor = miskPrefs.edit()
            editor.putString("sessionid", sessionId)
            editor.apply()
        }

    /**
     * Read-only here; the value is written by setLanguagePref and is empty until that runs.
     */
    val localePref: String
        get() {
            return miskPrefs.getString("localeprefs", "")!!
        }

    /**
     * Every read parses JSON; when nothing has been saved the large inline JSON below is parsed
     * instead, so the getter always yields a configuration.
     */
    var activityConfig: ActivityConfigResponse
        get() {
            val gson = Gson()
            // This inline default is used only while the activity_configuration key is absent, so
            // a saved configuration fully replaces it rather than being merged with it.
            val json = miskPrefs.getString("activity_configuration",
                    "{\"sentencejumble\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {\"distractorCount\": 4,\"stringsToShow\": 7},\"hard\": {\"distractorCount\": 4,\"stringsToShow\": 9},\"easy\": {\"disctractorCriteria\": [\"distractorItem\", \"syntactic\"],\"distractorCount\": 3,\"stringsToShow\": 5},\"defaults\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"syntactic\"],\"strikes\": 2,\"stringPOSCriteria\": [\"VB\", \"VBD\", \"VBG\", \"VBN\", \"VBP\", \"VBZ\"],\"answerWordLength\": 6},\"diagnostic\": {\"distractorCriteria\": [\"syntactic\", \"syntactic\", \"syntactic\"],\"distractorCount\": 3,\"strikes\": 1}}},\"quizzes\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {},\"defaults\": {\"answersVisible\": true,\"strikes\": 2,\"continueWhenReady\": false,\"blurPassage\": false,\"transcriptDisplayMode\": \"transcript\",\"questionVisible\": true},\"hard\": {\"strikes\": 1},\"diagnostic\": {\"disableAudioOnStart\": false,\"playAudioOnStart\": true,\"strikes\": 1},\"vpa\": {},\"easy\": {}}},\"wordmatch\": {\"disabledPanes\": [\"words\", \"translate\"],\"difficultyLevels\": {\"medium\": {\"stringsToShow\": 9},\"defaults\": {\"distractorCriteria\": [\"random\", \"distractorItem\", \"syntactic\"],\"shuffleSegments\": true,\"mediaModeInActivity\": \"segment-locked\",\"transcriptDisplayMode\": \"transcript\",\"stringsSource\": \"text\",\"strikes\": 2,\"stringsToShow\": 9},\"hard\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"syntactic\", \"syntactic\"],\"stringsToShow\": 12},\"diagnostic\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"distractorItem\"],\"strikes\": 1},\"vpa\": {\"distractorCriteria\": [\"default\", \"default\", \"default\"],\"strikes\": 1,\"shuffleSegments\": false,\"stringsToShow\": 1000},\"easy\": {\"distractorCriteria\": [\"random\", \"random\", \"random\"],\"stringsToShow\": 7}}},\"audiowordmatch\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {\"stringsToShow\": 9},\"defaults\": {\"distractorCriteria\": [\"random\", \"distractorItem\", \"syntactic\"],\"mediaModeInActivity\": \"segment-locked\",\"strikes\": 2,\"stringsToShow\": 9,\"transcriptDisplayMode\": \"transcript\"},\"hard\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"syntactic\", \"syntactic\"],\"stringsToShow\": 12},\"diagnostic\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"distractorItem\"],\"strikes\": 1},\"vpa\": {\"strikes\": 1,\"shuffleSegments\": false},\"easy\": {\"distractorCriteria\": [\"random\", \"random\", \"random\"],\"stringsToShow\": 7}}},\"wordscramble\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {\"distractorCharacters\": 3,\"stringsToShow\": 8},\"easy\": {\"preFilled\": 30},\"defaults\": {\"mediaModeInActivity\": \"segment-locked\",\"strikes\": 2,\"stringsToShow\": 6,\"transcriptDisplayMode\": \"transcript\"},\"diagnostic\": {\"strikes\": 1}}},\"flashcard\": {\"disabledPanes\": [\"words\", \"translate\"],\"difficultyLevels\": {\"medium\": {\"distractorCriteria\": [\"antonym\", \"random\", \"distractorItem\"],\"distractorCount\": 3,\"stringsToShow\": 7},\"hard\": {\"distractorCount\": 4,\"stringsToShow\": 9},\"easy\": {\"distractorCriteria\": [\"antonym\", \"random\"],\"distractorCount\": 2,\"stringsToShow\": 5},\"defaults\": {\"transcriptDisplayMode\": \"transcript\",\"distractorCriteria\": [\"antonym\", \"random\", \"distractorItem\", \"distractorItem\"],\"strikes\": 2,\"requireDefinition\": true},\"diagnostic\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"distractorItem\"],\"distractorCount\": 3,\"strikes\": 1,\"stringsToShow\": 5}}},\"imagetagger\": {\"disabledPanes\": [\"words\", \"summary\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {},\"easy\": {},\"defaults\": {\"transcriptDisplayMode\": \"transcript\",\"stringsSource\": \"image\",\"strikes\": 2,\"hints\": 0},\"diagnostic\": {\"strikes\": 1}}},\"missingwords\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {\"simpleVocabStrings\": true,\"stringsToShow\": 8},\"easy\": {\"preFilled\": 30,\"stringsToShow\": 4},\"defaults\": {\"requireAllSegments\": true,\"mediaModeInActivity\": \"segment-locked\",\"strikes\": 2,\"stringsToShow\": 6,\"transcriptDisplayMode\": \"transcript\"},\"diagnostic\": {\"strikes\": 1}}},\"memorygame\": {\"disabledPanes\": [\"words\", \"translate\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {\"strikes\": 0,\"stringsToShow\": 12},\"easy\": {\"strikes\": 0,\"stringsToShow\": 8},\"defaults\": {\"stringsToShow\": 12,\"previewDuration\": 10,\"transcriptDisplayMode\": \"transcript\",\"strikes\": 1,\"requireDefinition\": true},\"diagnostic\": {\"strikes\": 1}}},\"timestampquiz\": {\"disabledPanes\": [\"words\", \"summary\"],\"difficultyLevels\": {\"medium\": {},\"easy\": {},\"defaults\": {\"mediaModeInActivity\": \"timestamp-quiz\",\"hideAudioOnQuestionShow\": false,\"answersVisible\": false,\"strikes\": 2,\"hideResourceBody\": true,\"continueWhenReady\": false,\"hideResourceInstructions\": true,\"disableAudioOnStart\": false,\"blurPassage\": true,\"questionVisible\": false,\"transcriptDisplayMode\": \"subtitle\",\"hideVideoPreActivity\": true}}},\"timestampquiz-advanced\": {\"disabledPanes\": [\"words\", \"summary\"],\"difficultyLevels\": {\"medium\": {},\"easy\": {},\"defaults\": {\"mediaModeInActivity\": \"timestamp-quiz\",\"hideAudioOnQuestionShow\": false,\"answersVisible\": false,\"strikes\": 2,\"hideResourceBody\": true,\"continueWhenReady\": false,\"hideResourceInstructions\": true,\"disableAudioOnStart\": false,\"blurPassage\": true,\"questionVisible\": false,\"transcriptDisplayMode\": \"no-subtitles\",\"hideVideoPreActivity\": true}}},\"quiz\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {\"strikes\": 1},\"easy\": {},\"defaults\": {\"answersVisible\": true,\"strikes\": 2,\"continueWhenReady\": false,\"blurPassage\": false,\"transcriptDisplayMode\": \"transcript\",\"questionVisible\": true},\"diagnostic\": {\"disableAudioOnStart\": false,\"playAudioOnStart\": true,\"strikes\": 1}}},\"listeningcomprehension\": {\"disabledPanes\": [\"words\", \"summary\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {\"hideAudioOnQuestionShow\": true,\"strikes\": 1},\"easy\": {},\"defaults\": {\"disableAudioOnStart\": false,\"continueWhenReady\": false,\"strikes\": 2,\"hideAudioOnQuestionShow\": false,\"answersVisible\": true,\"transcriptDisplayMode\": \"transcript\",\"blurPassage\": true,\"questionVisible\": true},\"diagnostic\": {\"strikes\": 1}}}}")
            return gson.fromJson(json, ActivityConfigResponse::class.java)
        }
        set(activityConfig) {

            val gson = Gson()
            val editor = miskPrefs.edit()
            editor.putString("activity_configuration", gson.toJson(activityConfig, ActivityConfigResponse::class.java))
            editor.apply()
        }

    /**
     * Clears both files, so afterwards url and oktaUrl fall back to their Vars defaults and
     * getUserData returns null.
     */
    fun clearCache() {
        var editor = miskPrefs.edit()
        editor.clear()
        editor.apply()
        // The editor is reassigned because each editor is tied to the one file it came from.
        editor = nonuserPrefs.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * The flag is written as true only; nothing in this class sets it back to false except
     * clearCache.
     */
    fun setFinishedFue() {

        val editor = miskPrefs.edit()
        editor.putBoolean("finishednewfue", true)
        editor.apply()
    }

    /**
     * Reads the flag set by setFinishedFue, false until that has run.
     */
    fun getfinishedNewFue(): Boolean {
        return miskPrefs.getBoolean("finishednewfue", false)
    }

    /**
     * Writes the key that localePref reads.
     */
    fun setLanguagePref(languageCode: String) {

        val editor = miskPrefs.edit()
        editor.putString("localeprefs", languageCode)
        editor.apply()
    }

    /**
     * The key is the lowercased code, so USD and usd both read the key usd; an unknown code
     * returns an empty string.
     */
    fun getPrice(code: String): String {
        return miskPrefs.getString(code.toLowerCase(), "")!!
    }

    /**
     * Returns true until setFirstBooking has stored false.
     */
    open fun isBookingFirstTime() = miskPrefs.getBoolean("isBookingFirstTime", true)

    /**
     * Open so that a subclass can replace it together with isBookingFirstTime.
     */
    open fun setFirstBooking() {
        val editor = miskPrefs.edit()
        editor.putBoolean("isBookingFirstTime", false)
        editor.apply()
    }

    /**
     * All five values go into one editor and one apply, so they are committed together; a null
     * string argument removes that key.
     */
    fun setUserData(email: String?, pass: String?, authKey: String, authToken: String, fToken: String?) {

        val editor = miskPrefs.edit()
        editor.putString("email", email)
        editor.putString("pass", pass)
        editor.putString("authKey", authKey)
        editor.putString("authToken", authToken)
        editor.putString("fToken", fToken)
        editor.apply()
    }

    /**
     * Each missing key reads as an empty string, so the returned AuthData never holds nulls.
     */
    fun getUserData(): AuthData? {
        val email = miskPrefs.getString("email", "")!!
        val pass = miskPrefs.getString("pass", "")!!
        val authKey = miskPrefs.getString("authKey", "")!!
        val authToken = miskPrefs.getString("authToken", "")!!
        val fToken = miskPrefs.getString("fToken", "")!!

        // Nothing stored for the user
        if (email.isEmpty() && pass.isEmpty() && authToken.isEmpty() && fToken.isEmpty()) {
            // authKey is not part of this check, so if only authKey is stored the method still
            // returns null.
            return null
        }

        return AuthData(email, pass, authKey, authToken, fToken)
    }

    /**
     * Empty until setUserToken is called.
     */
    val userToken: String get() {
        return miskPrefs.getString("userToken", "")!!
    }

    /**
     * Writes the key read by userToken.
     */
    fun setUserToken(value: String) {
        val editor = miskPrefs.edit()
        editor.putString("userToken", value)
        editor.apply()
    }

    /**
     * Writes the key read by userId.
     */
    fun setUserId(id: Int) {
        val editor = miskPrefs.edit()
        editor.putInt("userId", id)
        editor.apply()
    }

    /**
     * A missing id reads as 0.
     */
    val userId: Int get() {
        return miskPrefs.getInt("userId", 0)
    }

    /**
     * The getter never yields null: when the key is missing it returns 0.
     */
    var needsAnalysisId: Int?
        get() {
        return miskPrefs.getInt("analysisId", 0);
    }
        set(value) {
        // Null removes the key, so later reads fall back to 0; any other value is stored as an
        // int.
        if (value == null)
            miskPrefs.edit().remove("analysisId").apply()
        else
            miskPrefs.edit().putInt("analysisId", value).apply()
    }

    /**
     * Value holder returned by getUserData, with empty strings as defaults for every field.
     */
    class AuthData(
            val email: String = "",
            val pass: String = "",
            val authKey: String = "",
            val authToken: String = "",
            val fToken: String = "")
}
