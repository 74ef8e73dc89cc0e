/*
 * Central store of app-wide literals: API and web base URLs, resource-type and activity-type slugs
 * with enums mapping to and from them, and explore-section slugs. The two nullable URL properties
 * fall back to fixed defaults whenever their backing field is null. Server slugs become
 * EActivityType through getTypeForSlug, which never fails: unknown input is reported to
 * Crashlytics and mapped to a default type.
 */
package com.fennotra.news.mixin

import android.util.Log
import com.crashlytics.android.Crashlytics

// Vars file to control all the application specific literals,constants etc.
object Vars {

    //base urls
    var DEFAULT_URL: String = "https://api.example/"
    private const val DEFAULT_WEB_URL: String = "https://portal.example/"
    private const val DEFAULT_OKTA_AUTH_URL: String = ""
    /**
     *
     * Retrieve the base url of the API
     *
     * @return The base url of the API
     */
    var BASE_URL: String? = null
        get() = field ?: DEFAULT_URL

    /**
     * Like BASE_URL above, a read never yields null despite the nullable type, because the getter
     * substitutes DEFAULT_OKTA_AUTH_URL for a null field; assigning null therefore restores the
     * default.
     */
    var OKTA_AUTH_URL: String? = null
        get() = field ?: DEFAULT_OKTA_AUTH_URL

    /**
     * Appends partialURL to DEFAULT_WEB_URL. A "/" is inserted only when partialURL is non-empty
     * and does not already start with one, so an empty partialURL yields the bare DEFAULT_WEB_URL.
     * A null partialURL returns an empty string rather than any URL.
     */
    fun getInstitutionalWebURL(partialURL: String?) :String{
        if (partialURL == null) return ""
        return "$DEFAULT_WEB_URL${if(partialURL.isEmpty() || partialURL.startsWith("/")) partialURL else "/$partialURL"}"
    }

    const val EVENT_URL = "http://tracking.example"
    const val EVENT_PREV_SCREEN = "previous screen"

    /**
     * Each constant wraps the same string as the matching *_TYPE_SLUG constant below.
     */
    enum class EResourceType constructor(private val value: String) {
        ARTICLE("ArticleResource"),
        MUSIC("MusicResource"),
        POI("POIResource"),
        IMAGE("ImageResource"),
        VIDEO("VideoResource");


        /**
         * Returns the slug, so string templates and other toString callers get "ArticleResource"
         * rather than "ARTICLE".
         */
        override fun toString(): String {
            return value
        }

        companion object {
            /**
             * Matches the five slugs; any other input returns null.
             */
            fun parse(s: String): EResourceType? {
                // Comparison is exact and case-sensitive, so "articleresource" falls through to
                // null.
                if (s == "ArticleResource") {
                    return ARTICLE
                } else if (s == "MusicResource") {
                    return MUSIC
                } else if (s == "POIResource") {
                    return POI
                } else if (s == "ImageResource") {
                    return IMAGE
                } else if (s == "VideoResource") {
                    return VIDEO
                }
                return null
            }
        }
    }

    //resource types
    const val ARTICLE_TYPE_SLUG = "ArticleResource"
    /**
     * These repeat the EResourceType strings; changing one side without the other makes parse
     * disagree with the constants.
     */
    const val MUSIC_TYPE_SLUG = "MusicResource"
    const val POI_TYPE_SLUG = "POIResource"
    const val IMAGE_TYPE_SLUG = "ImageResource"
    const val VIDEO_TYPE_SLUG = "VideoResource"

    //activity types
    const val ACTIVITY_TYPE_SLUG_ARTICLE = "news"
    const val ACTIVITY_TYPE_SLUG_SOUNDDROP = "audiowordmatch"
    const val ACTIVITY_TYPE_SLUG_WORDMATCH = "wordmatch"
    const val ACTIVITY_TYPE_SLUG_VOXYTALKY = "pronunciationpractice"
    const val ACTIVITY_TYPE_SLUG_MISSINGWORDS = "missingwords"
    const val ACTIVITY_TYPE_SLUG_VOCAB = "flashcard"
    const val ACTIVITY_TYPE_SLUG_COMPREHENSION = "quiz"
    const val ACTIVITY_TYPE_SLUG_SENTENCEMIX = "sentencejumble"
    const val ACTIVITY_TYPE_SLUG_WORDSCRAMBLE = "wordscramble"
    const val ACTIVITY_TYPE_SLUG_MEMORYGAME = "memorygame"
    const val ACTIVITY_TYPE_SLUG_POPQUIZ = "popquiz"
    const val ACTIVITY_TYPE_SLUG_LISTENING_COMP = "listeningcomprehension"
    const val ACTIVITY_TYPE_SLUG_IMAGE_TAGGER = "imagetagger"
    const val ACTIVITY_TYPE_SLUG_TIMESTAMP_QUIZ = "timestampquiz"
    const val ACTIVITY_TYPE_SLUG_TIMESTAMP_QUIZ_ADVANCED = "timestampquiz-advanced"
    const val ACTIVITY_TYPE_SLUG_BUBBLE_GAME = "bubblegame"
    const val ACTIVITY_TYPE_SLUG_BUBBLE_GAME_DEF = "bubblegame-def"

    /**
     * Each stringValue equals one ACTIVITY_TYPE_SLUG constant, and toString returns it, so
     * toString followed by getTypeForSlug returns the same constant.
     */
    enum class EActivityType constructor(private val stringValue: String) {
        AUDIO_MATCH("audiowordmatch"),
        ARTICLE("news"),
        WORDMATCH("wordmatch"),
        VOXYTALKY("pronunciationpractice"),
        MISSINGWORDS("missingwords"),
        VOCABQUIZ("flashcard"),
        READING_COMPREHENSION("quiz"),
        SENTENCE_MIX("sentencejumble"),
        WORDSCRAMBLE("wordscramble"),
        MEMORYGAME("memorygame"),
        POPQUIZ("popquiz"),
        LISTENINGCOMP("listeningcomprehension"),
        IMAGETAGGER("imagetagger"),
        TIMESTAMPQUIZ("timestampquiz"),
        TIMESTAMPQUIZ_ADVANCED("timestampquiz-advanced"),
        BUBBLEGAME("bubblegame"),
        BUBBLEGAMEDEF("bubblegame-def");


        override fun toString(): String {
            return stringValue
        }

        companion object {

            /**
             * Resolves through the slug constants rather than stringValue. For example, "quiz"
             * gives READING_COMPREHENSION. Any unmatched slug, including one differing only in
             * case such as "Quiz", is logged and recorded as a non-fatal exception in Crashlytics,
             * then mapped to VOCABQUIZ, so callers always receive a non-null type.
             */
            fun getTypeForSlug(slug: String): EActivityType {
                return when (slug) {
                    ACTIVITY_TYPE_SLUG_SOUNDDROP -> AUDIO_MATCH
                    ACTIVITY_TYPE_SLUG_WORDMATCH -> WORDMATCH
                    ACTIVITY_TYPE_SLUG_VOXYTALKY -> VOXYTALKY
                    ACTIVITY_TYPE_SLUG_MISSINGWORDS -> MISSINGWORDS
                    ACTIVITY_TYPE_SLUG_VOCAB -> VOCABQUIZ
                    ACTIVITY_TYPE_SLUG_COMPREHENSION -> READING_COMPREHENSION
                    ACTIVITY_TYPE_SLUG_SENTENCEMIX -> SENTENCE_MIX
                    ACTIVITY_TYPE_SLUG_WORDSCRAMBLE -> WORDSCRAMBLE
                    ACTIVITY_TYPE_SLUG_MEMORYGAME -> MEMORYGAME
                    ACTIVITY_TYPE_SLUG_POPQUIZ -> POPQUIZ
                    ACTIVITY_TYPE_SLUG_LISTENING_COMP -> LISTENINGCOMP
                    ACTIVITY_TYPE_SLUG_IMAGE_TAGGER -> IMAGETAGGER
                    ACTIVITY_TYPE_SLUG_TIMESTAMP_QUIZ -> TIMESTAMPQUIZ
                    ACTIVITY_TYPE_SLUG_TIMESTAMP_QUIZ_ADVANCED -> TIMESTAMPQUIZ_ADVANCED
                    ACTIVITY_TYPE_SLUG_BUBBLE_GAME -> BUBBLEGAME
                    ACTIVITY_TYPE_SLUG_BUBBLE_GAME_DEF -> BUBBLEGAMEDEF
                    ACTIVITY_TYPE_SLUG_ARTICLE -> ARTICLE
                    else -> {
                        Crashlytics.log(Log.ERROR, "applog", "unknown slug: $slug")
                        Crashlytics.logException(Exception("unknown slug: $slug"))
                        VOCABQUIZ
                    }
                }
            }
        }
    }


    //explore sections types
    const val EXPLORE_TYPE_SLUG_POPULAR= "popular"
    /**
     * Slugs identifying explore sections; several differ from their constant names, e.g.
     * EXPLORE_TYPE_SLUG_IMAGES is "view".
     */
    const val EXPLORE_TYPE_SLUG_ALL_LESSONS = "all"
    const val EXPLORE_TYPE_SLUG_IMAGES  = "view"
    const val EXPLORE_TYPE_SLUG_CONVERSE   = "converse"
    const val EXPLORE_TYPE_SLUG_READ   = "read"
    const val EXPLORE_TYPE_SLUG_LISTEN   = "listen"
    const val EXPLORE_TYPE_SLUG_VIDEO   = "watch"
    const val EXPLORE_TYPE_SLUG_DOWNLOADED= "cached"
    const val GA_DEBUG = "development"
}
