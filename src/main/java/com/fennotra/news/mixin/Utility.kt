/*
 * Gathers app-wide helpers: date and time objects set to the zone stored in the app preferences,
 * mappings from proficiency scores, activity types and appointment statuses to resource IDs or
 * display text, a user-agent builder, a Google Play services check, and URL rewriting and
 * downloading of remote files. The timezone helpers and myTimezone read AppController preferences
 * on every call, so a changed preference affects only objects built afterwards. formatUrl feeds
 * loadToBaseByteArray, which returns the bytes in memory, while loadToFile caches downloads on
 * external storage and reuses them on later calls.
 */
package com.fennotra.news.mixin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.Patterns

import androidx.core.content.ContextCompat

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.common.GoogleApiAvailability
import com.fennotra.news.AppController
import com.fennotra.news.R

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object Utility {
    /**
     * Returns a fresh Calendar for the current moment; when no timezone preference is set it keeps
     * the device default zone.
     */
    fun getCalendar(): Calendar {
        val cal = Calendar.getInstance()
        if (AppController.get().preferences.timezone != null) {
            cal.timeZone = TimeZone.getTimeZone(AppController.get().preferences.timezone)
        }
        return cal
    }

    fun getDateFormat(format: String): SimpleDateFormat {
        // Locale.US keeps month names and digits the same on every device; only the zone follows
        // the preference.
        val dateFormat = SimpleDateFormat(format, Locale.US)
        if (AppController.get().preferences.timezone != null) {
            dateFormat.timeZone = TimeZone.getTimeZone(AppController.get().preferences.timezone)
        }
        return dateFormat
    }

    /**
     * Changes the given formatter in place; with no stored timezone it is left untouched, not
     * reset to the default.
     */
    fun setTimeZone(sdf: SimpleDateFormat) {
        if (AppController.get().preferences.timezone != null) {
            sdf.timeZone = TimeZone.getTimeZone(AppController.get().preferences.timezone)
        }
    }

    /**
     * Scores 2 to 7 each get their own icon; null and any other value, such as 0, 1 or 8, fall
     * back to the beginner icon.
     */
    fun getIconForScore(profScore: Int?): Int {
        return when (profScore) {
            2 -> R.drawable.ic_high_beginner_lg
            3 -> R.drawable.ic_low_intermediate_lg
            4 -> R.drawable.ic_intermediate_lg
            5 -> R.drawable.ic_high_intermediate_lg
            6 -> R.drawable.ic_low_advanced_lg
            7 -> R.drawable.ic_advanced_lg
            else -> R.drawable.ic_beginner_lg
        }
    }

    /**
     * The translate flag picks the onboarding_ variant of each label; the score mapping matches
     * getIconForScore, so null or out-of-range scores read as beginner.
     */
    fun getStringForScore(profScore: Int?, translate: Boolean): Int {
        return when (profScore) {
            2 -> if (translate) R.string.onboarding_profHiBeg else R.string.profHiBeg
            3 -> if (translate) R.string.onboarding_profLowInt else R.string.profLowInt
            4 -> if (translate) R.string.onboarding_profInt else R.string.profInt
            5 -> if (translate) R.string.onboarding_profHiInt else R.string.profHiInt
            6 -> if (translate) R.string.onboarding_profLowAdv else R.string.profLowAdv
            7 -> if (translate) R.string.onboarding_profAdv else R.string.profAdv
            else -> if (translate) R.string.onboarding_profBeg else R.string.profBeg
        }
    }

    /**
     * Same score mapping as getStringForScore, but returns the description string rather than the
     * short label.
     */
    fun getDescriptionForScore(profScore: Int?, translate: Boolean): Int {
        return when (profScore) {
            2 -> if (translate) R.string.onboarding_profHiBegDesc else R.string.profHiBegDesc
            3 -> if (translate) R.string.onboarding_profLowIntDesc else R.string.profLowIntDesc
            4 -> if (translate) R.string.onboarding_profIntDesc else R.string.profIntDesc
            5 -> if (translate) R.string.onboarding_profHiIntDesc else R.string.profHiIntDesc
            6 -> if (translate) R.string.onboarding_profLowAdvDesc else R.string.profLowAdvDesc
            7 -> if (translate) R.string.onboarding_profAdvDesc else R.string.profAdvDesc
            else -> if (translate) R.string.onboarding_profBegDesc else R.string.profBegDesc
        }
    }

    /**
     * Both timestamp quiz types share one title; any type not listed, such as an unknown value,
     * leaves text at 0, which callers must treat as no resource.
     */
    fun getTitleStringIdForActivityType(activityType: Vars.EActivityType): Int {
        var text = 0
        when (activityType) {
            Vars.EActivityType.WORDMATCH -> text = R.string.activity_wordmatch
            Vars.EActivityType.VOXYTALKY -> text = R.string.talky
            Vars.EActivityType.VOCABQUIZ -> text = R.string.activity_vocabquiz
            Vars.EActivityType.MISSINGWORDS -> text = R.string.activity_wordblanks
            Vars.EActivityType.READING_COMPREHENSION -> text = R.string.activity_readingcomp
            Vars.EActivityType.MEMORYGAME -> text = R.string.activity_memorygame
            Vars.EActivityType.SENTENCE_MIX -> text = R.string.activity_sentencemix
            Vars.EActivityType.WORDSCRAMBLE -> text = R.string.activity_wordscramble
            Vars.EActivityType.AUDIO_MATCH -> text = R.string.activity_audiomatch
            Vars.EActivityType.LISTENINGCOMP -> text = R.string.activity_listening_comp
            Vars.EActivityType.IMAGETAGGER -> text = R.string.activity_imagetagger
            Vars.EActivityType.TIMESTAMPQUIZ -> text = R.string.activity_timestamp_quiz
            Vars.EActivityType.TIMESTAMPQUIZ_ADVANCED -> text = R.string.activity_timestamp_quiz
            Vars.EActivityType.BUBBLEGAME -> text = R.string.activity_bubble_game
            Vars.EActivityType.BUBBLEGAMEDEF -> text = R.string.activity_bubble_game_def
            else -> {}
        }
        return text
    }

    /**
     * Several types share a skill background, and any type without a branch, BUBBLEGAMEDEF
     * included, yields 0.
     */
    fun getResIdForActivityType(activityType: Vars.EActivityType): Int {
        return when (activityType) {
            Vars.EActivityType.VOXYTALKY -> R.drawable.ic_skill_speaking_bg
            Vars.EActivityType.WORDMATCH, Vars.EActivityType.READING_COMPREHENSION -> R.drawable.ic_skill_reading_bg
            Vars.EActivityType.MISSINGWORDS, Vars.EActivityType.WORDSCRAMBLE -> R.drawable.ic_skill_writing_bg
            Vars.EActivityType.SENTENCE_MIX -> R.drawable.ic_skill_grammar_bg
            Vars.EActivityType.MEMORYGAME, Vars.EActivityType.VOCABQUIZ -> R.drawable.ic_skill_vocab_bg
            Vars.EActivityType.AUDIO_MATCH -> R.drawable.ic_skill_listening_bg
            Vars.EActivityType.LISTENINGCOMP -> R.drawable.ic_skill_listening_bg
            Vars.EActivityType.IMAGETAGGER -> R.drawable.ic_skill_listening_bg
            Vars.EActivityType.TIMESTAMPQUIZ -> R.drawable.ic_skill_listening_bg
            Vars.EActivityType.TIMESTAMPQUIZ_ADVANCED -> R.drawable.ic_skill_listening_bg
            Vars.EActivityType.BUBBLEGAME -> R.drawable.ic_skill_listening_bg
            else -> 0
        }
    }

    /**
     * The result is the fixed prefix, the installed versionName, a space, then the useragent
     * string resource.
     */
    fun getUAString(context: Context): String {
        val UA = StringBuffer("Voxy Android ")
        try {
            UA.append(context.packageManager.getPackageInfo(context.packageName, 0).versionName)
        } catch (e: Exception) {
            UA.append("4.1.0")
        }
        UA.append(" ").append(context.getString(R.string.useragent))
        return UA.toString()
    }

    /**
     * Integer division by 15 truncates: "60" gives 4 credits and "20" gives 1; a non-numeric
     * string throws NumberFormatException.
     */
    fun convertTutorLengthToCredits(length: String): Int {
        return Integer.parseInt(length) / 15
    }

    /**
     * pending and confirmed must match exactly, while any status containing canceled or declined
     * maps to the canceled label; every other status is returned unchanged and not upper-cased.
     */
    fun getTextForAppointmentStatus(status: String, context: Context): String {
        var color: String = status
        if (status == "pending") {
            color = context.resources.getString(R.string.pending).uppercase(Locale.getDefault())
        } else if (status == "confirmed") {
            color = context.resources.getString(R.string.confirmed).uppercase(Locale.getDefault())
        } else if (status.contains("canceled") || status.contains("declined")) {
            color = context.resources.getString(R.string.canceled).uppercase(Locale.getDefault())
        }
        return color
    }

    /**
     * Only exact pending and confirmed get their own colors; every other status, canceled ones
     * included, uses the incorrect-button color.
     */
    fun getColorForAppointmentStatus(status: String, context: Context): Int {
        val color: Int
        when (status) {
            "pending" -> {
                color = ContextCompat.getColor(context, R.color.secondary)
            }
            "confirmed" -> {
                color = ContextCompat.getColor(context, R.color.btn_correct_default)
            }
            else -> {
                color = ContextCompat.getColor(context, R.color.btn_incorrect_default)
            }
        }
        return color
    }

    /**
     * Returns true only when Play services report success (result 0); a null activity returns
     * false without checking.
     */
    fun checkGooglePlayServices(activity: Activity?): Boolean {
        return if (activity == null) {
            false
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                // The activity theme is switched before any error dialog is built, so the dialog
                // uses the Material alert style on API 21 and above.
                activity.setTheme(android.R.style.Theme_Material_Light_Dialog_Alert)
            }
            val googleAPI = GoogleApiAvailability.getInstance()
            val result = googleAPI.isGooglePlayServicesAvailable(activity)
            if (result != 0) {
                // The dialog and the analytics event happen only for errors the user can resolve;
                // unresolvable errors return false silently.
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(activity, result, 9000).show()
                    val mTracker =
                        AppController.get().tracker
                    mTracker.send(
                        HitBuilders.EventBuilder()
                            .setCategory("Google Play Services")
                            .setAction("Google Play Services - Not supported")
                            .setLabel("Google Play Services - Not supported")
                            .setValue(result.toLong())
                            .build()
                    )
                }
                false
            } else {
                true
            }
        }
    }

    /**
     * Keeps only accounts whose name matches the platform email pattern and returns those names;
     * duplicates across account types are kept.
     */
    fun getAccounts(context: Context): Array<String> {
        val accMgr = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        val result = accMgr.accounts.filter {
            Patterns.EMAIL_ADDRESS.matcher(it.name).matches()
        }.toTypedArray()
        return result.map {
            it.name
        }.toTypedArray()
    }

    /**
     * Null input returns null; otherwise spaces are escaped as %20 before any other step.
     */
    fun formatUrl(startUrl: String?): String? {
        var url: String? = null
        if (startUrl != null) {
            url = startUrl.replace(" ", "%20")
            // Only virtual-hosted S3 URLs are rewritten, where the bucket precedes the S3 domain;
            // URLs already on the bare S3 host pass through.
            if (url.contains("s3.amazonaws.com") && !url.startsWith("http://s3.amazonaws.com") && !url.startsWith(
                    "https://s3.amazonaws.com"
                )
            ) {
                try {
                    val uri = URI(url)
                    val path = uri.path
                    val scheme = uri.scheme
                    // With host media followed by the S3 domain and path /x.mp3, stripping the
                    // scheme and path leaves the host, its first dot-separated label media becomes
                    // the bucket, and the result is the scheme, the S3 host and /media/x.mp3.
                    var domain = url.replace("$scheme://", "")
                    domain = domain.replace(path, "")
                    val bucket =
                        Regex("""\.""").split(domain, 0).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    url = scheme + "://s3.amazonaws.com/" + bucket[0] + path
                } catch (ignored: URISyntaxException) {
                }
            }
        }
        return url
    }

    /**
     * Reads the whole response into memory with a 10 KB buffer, so large files cost their full
     * size in heap.
     */
    fun loadToBaseByteArray(url: String): ByteArray? {
        return try {
            val baseUrl = formatUrl(url)
            val connection = URL(baseUrl).openConnection()
            val inputStream = connection.getInputStream()
            try {
                val byteArrayOutputStream = ByteArrayOutputStream()
                val uri = Uri.parse(url)
                val soundFile =
                    File.createTempFile(uri.getLastPathSegment(), null, AppController.get().cacheDir)
                val fileInputStream = FileInputStream(soundFile)
                val buffer = ByteArray(1024 * 10)
                var len: Int = 0
                while (len != -1) {
                    len = inputStream.read(buffer)
                    if (len != -1) {
                        byteArrayOutputStream.write(buffer, 0, len)
                    }
                }
                byteArrayOutputStream.flush()
                fileInputStream.close()
                byteArrayOutputStream.close()
                byteArrayOutputStream.toByteArray()
            } finally {
                inputStream.close()
            }
        } catch (e: Exception) {
            Log.e("11", url, e)
            null
        }
    }

    /**
     * Returns null for a null URL or when external storage is unavailable; otherwise the file
     * lives in the app external files folder.
     */
    fun loadToFile(url: String?): File? {

        return if (url == null) {
            null
        } else {
            val assetsBase64Folder = AppController.get().getExternalFilesDir("/")

            if (assetsBase64Folder == null) {
                null
            } else {
                val folderPath: String = assetsBase64Folder.toString()
                val assetUri: Uri = Uri.parse(url)
                // The file name is the URL last path segment with colons and percent signs
                // removed, so URLs sharing that segment share one cached file.
                val path: String = (folderPath + "/" + assetUri.getLastPathSegment()).replace(
                    ":",
                    ""
                ).replace("%", "")
                val fileLoaded = File(path)

                // A cached file is reused only if it holds more than 30 bytes; anything smaller is
                // downloaded again over the same path.
                if (fileLoaded.exists() && fileLoaded.length() > 30) {
                    fileLoaded
                } else {
                    try {
                        val connection = URL(url).openConnection()
                        val inputStream = BufferedInputStream(connection.getInputStream())
                        val fileOutputStream = FileOutputStream(fileLoaded)
                        // Streams straight to disk with a 50 KB buffer instead of holding the file
                        // in memory.
                        val buffer = ByteArray(1024 * 50)
                        var len = 0
                        while (len != -1) {
                            len = inputStream.read(buffer)
                            if (len != -1) {
                                fileOutputStream.write(buffer, 0, len)
                            }
                        }
                        fileOutputStream.flush()
                        fileOutputStream.close()
                        inputStream.close()
                        fileLoaded
                    } catch (e: Exception) {
                        Log.e("11", url, e)
                        // Deletes any partially written file so a later call does not treat it as
                        // cached.
                        fileLoaded.delete()
                        null
                    }
                }
            }
        }
    }

    /**
     * Recomputed on each access: the preference zone if set, otherwise the device default.
     */
    val myTimezone: TimeZone get() {
        return if (AppController.get().preferences.timezone != null) {
            TimeZone.getTimeZone(AppController.get().preferences.timezone)
        } else {
            TimeZone.getDefault()
        }
    }
}
