/*
 * Holds the app-wide state for the news app and starts its services. onCreate sets the static
 * instance, then initializes Realm, the cache, crash reporting, the API client and the locale, in
 * that order. Most getters derive account status from the lazily loaded preferences: expiration
 * dates go through isExpired, which parses with the stored locale. Setting preferences tags
 * analytics and crash reports, may switch the app language, and persists the result through
 * cacheManager.
 */
package com.fennotra.news

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.multidex.MultiDex
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.facebook.login.LoginManager
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.gson.Gson
import com.dorderia.Dorderia
import com.fennotra.news.api.VoxyApi
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.api.VoxyApiService
import com.fennotra.news.datalayer.DataHelper
import com.fennotra.news.mixin.CacheManager
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.Vars
import com.fennotra.news.mixin.getLocale
import com.fennotra.news.model.Cobranding
import com.fennotra.news.model.Group
import com.fennotra.news.model.Preferences
import com.fennotra.news.model.VoxyProduct
import io.fabric.sdk.android.Fabric
import io.realm.Realm
import io.realm.RealmConfiguration
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class AppController : Application() {

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AppController

        fun get(): AppController = instance

        /**
         * A null date, an unparsable date, or a date not after now all count as expired. Dates
         * parse to local midnight, so "2030-05-01" is already expired at any time on that day.
         */
        fun isExpired(date: String?): Boolean {
            return try {
                date == null || !SimpleDateFormat("yyyy-MM-dd", instance.locale).parse(date).after(Date())
            } catch (e: ParseException) {
                true
            }
        }
    }

    /**
     * These call the base Application methods directly and skip this class's overrides, so no
     * instance, Realm or SDK setup runs.
     */
    fun create() = super.onCreate()
    fun terminate() = super.onTerminate()

    lateinit var cacheManager: CacheManager
    lateinit var dataHelper: DataHelper

    lateinit var client: VoxyApiService

    lateinit var realm: Realm

    private var userAgentString: String? = null

    var locale: Locale? = null

    var latestLesson: String? = null
    var deepLink: String? = null

    internal var prefs: Preferences? = null

    /**
     * Read lazily: the first access loads from cacheManager and falls back to a new Preferences,
     * so the getter never returns null.
     */
    open var preferences: Preferences
        get() {
            if (prefs == null)
                prefs = cacheManager.preferences ?: Preferences()

            return prefs!!
        }
        set(_prefs) {
            // Assigned first so that every later read of preferences in this setter sees the new
            // value.
            this.prefs = _prefs

            try {
                // Failures while sending analytics are swallowed so that the preferences are still
                // stored.
                tracker.send(HitBuilders.ScreenViewBuilder().setCustomDimension(3, "level_" + preferences.proficiencyLevel).build())
            } catch (ignore: Exception) {
            }

            Crashlytics.setUserIdentifier("${preferences.userId}")
            Crashlytics.setUserEmail(preferences.email)

            try {
                val res = baseContext.resources
                var conf = res.configuration
                var lang = preferences.lang["native"] as String?

                if (lang != null) {
                    // An empty native language is ignored. The locale is changed only when it
                    // differs from the current configuration.
                    if ("" != lang) {
                        if (conf.getLocale().language != lang) {
                            cacheManager.setLanguagePref(lang)
                            conf.setLocale(Locale(lang!!))
                            locale = Locale(lang!!)
                            Locale.setDefault(locale)
                            res.updateConfiguration(conf, res.displayMetrics)
                        }
                    }
                }
            } catch (ignore: Exception) {
            }

            // Persisted last, after any language switch has been applied.
            cacheManager.preferences = preferences
        }

    /**
     * A new product is built on each access. The credits and code depend only on isSamsungFlavor.
     */
    val subscriptionProduct: VoxyProduct
        get() {
            val product = VoxyProduct()

            if (isSamsungFlavor) {
                product.tutoringCredits = 0
                product.productCode = "voxyrecurring_samsung_01"
            } else {
                product.tutoringCredits = 2
                product.productCode = "voxyrecurring_google_201709"
            }

            return product
        }

    open val tracker: Tracker
        /**
         * Each access asks GoogleAnalytics for a new tracker and tags custom dimension 4 with the
         * app scheme.
         */
        @Synchronized get() {
            val analytics = GoogleAnalytics.getInstance(this)
            val tracker = analytics.newTracker(R.xml.google_analytics)
            tracker.set("&cd4", getString(R.string.appScheme))

            return tracker
        }

    val currentGroup: Group
        get() {
            val group: Group

            try {
                // A missing group list or an empty one throws here, and a blank Group is returned
                // instead.
                group = preferences!!.groups!![0]
            } catch (e: Exception) {
                return Group()
            }

            return group
        }

    val isPremium: Boolean
        get() = !isExpired(preferences.premiumExpiration) || !isExpired(preferences.premiumTrialExpiration)

    val compareBan: Boolean
        get() {
            var res: Boolean

            try {
                // A ban applies when the "compare_page" feature is disabled or when the build
                // disallows upgrades. Any exception yields false.
                res = preferences!!.disabledFeatures.contains("compare_page") || !BuildConfig.allowUpgrade
            } catch (e: Exception) {
                res = false
            }

            return res
        }

    val isActiveTrial: Boolean
        get() {
            val date = preferences!!.trialExpiration
            return !isExpired(date)
        }

    val canAccessLessons: Boolean
        get() = isActiveTrial || isPremium

    val nativeLanguageString: String
        get() {
            val lang = preferences.lang["native"] as String?
            return lang ?: ""
        }

    val userAgent: String
        get() {
            if (userAgentString != null) {
                // Recomputed whenever the cached value is null or empty, so an empty result is
                // retried on the next read.
                if (userAgentString!!.isEmpty())
                    userAgentString = Utility.getUAString(this)
            } else
                userAgentString = Utility.getUAString(this)

            return userAgentString!!
        }

    val gaStatus: String
        get() {
            val mDefaultPreferences = Preferences()
            when {
                // A user counts as unregistered when the serialized preferences equal those of a
                // fresh Preferences. The order of the branches matters: a premium user who is also
                // on trial reports "subscriber".
                Gson().toJson(preferences) == Gson().toJson(mDefaultPreferences) -> return "not registered"
                isPremium -> return "subscriber"
                isActiveTrial -> return "on-trial"
                else -> return "outside-trial"
            }
        }

    val daysRemaining: Int
        get() {
            val trialExpiration = preferences.trialExpiration
            val now = Date()

            // Missing or unparsable dates give 0 days.
            if (trialExpiration.isNullOrEmpty())
                return 0

            val format = SimpleDateFormat("yyyy-MM-dd", instance.locale)
            val expiration: Date

            try {
                expiration = format.parse(trialExpiration)
            } catch (e: ParseException) {
                return 0
            }

            // whole days left, rounded up
            val days = Math.ceil((expiration.time - now.time) / 8.64E7).toInt()
            // Negative values come from past dates and are clamped to 0. For example, an
            // expiration 36 hours ahead gives 1.5, which rounds up to 2.
            return if (days < 0) 0 else days
        }

    val isCobranded: Boolean
        get() {
            var res = false

            try {
                // Cobranded means the group's cobranding differs from a default Cobranding by
                // equals. A NullPointerException leaves the result false.
                res = currentGroup.cobranding != Cobranding()
            } catch (e: NullPointerException) {
            }

            return res
        }

    // the build flavor name compared against the Samsung flavor
    val isSamsungFlavor: Boolean
        get() = "digienglish".equals("samsung", ignoreCase = true)

    override fun onCreate() {
        super.onCreate()
        // Set immediately after super so that companion get() and isExpired work for everything
        // initialized below.
        instance = this

        // init Dorderia SDK
        val dorderia = Dorderia.getInstance(applicationContext)
        dorderia.initializeSDK("YOUR_MUNCHKIN_ID", "YOUR_DORDERIA_SECRET_KEY")
        dorderia.initializeDorderiaPush(resources.getString(R.string.push_google_project_number), "voxy general")

        // Realm setup
        val context = this
        // Realm must be initialized and given its default configuration before getDefaultInstance.
        // When the schema changes, the local database is deleted rather than migrated.
        Realm.init(context)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
            .name("voxy-realm")
            .deleteRealmIfMigrationNeeded()
            .build())

        // The cache is created before the URL and locale reads below, which depend on it.
        cacheManager = CacheManager.getInstance(context)
        realm = Realm.getDefaultInstance()
        dataHelper = DataHelper()

        val core = CrashlyticsCore.Builder().disabled(false).build()
        val crashlyticsKit = Crashlytics.Builder().core(core).build()
        Fabric.with(context, crashlyticsKit)

        // The base and auth URLs come from the cache and are assigned before the API client is
        // obtained.
        Vars.BASE_URL = cacheManager.url
        Vars.OKTA_AUTH_URL = cacheManager.oktaUrl
        client = VoxyApi.getVoxyApi()

        val res = baseContext.resources
        var conf = res.configuration
        val lang_code = cacheManager.localePref

        // A stored non-empty language that differs from the configuration is applied. Otherwise
        // locale mirrors the configuration's current language, so it is non-null after onCreate.
        if ("" != lang_code && conf.getLocale().language != lang_code) {
            locale = Locale(lang_code)
            Locale.setDefault(locale)
            conf.setLocale(locale)
            res.updateConfiguration(conf, res.displayMetrics)
        } else {
            locale = Locale(conf.getLocale().language)
        }

        NetworkHelper.subscribeOnNetworkChanges()
        VoxyApiHelper.subscribeEvents()
    }

    override fun onTerminate() {
        // Closes a default Realm instance when the app terminates.
        Realm.getDefaultInstance().close()
        super.onTerminate()
    }

    fun logout() {
        // Local data is cleared first, then the cache. The Facebook logout runs only on Lollipop
        // and later.
        dataHelper!!.clearDB()
        cacheManager.clearCache()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            LoginManager.getInstance().logOut()
    }

    fun setLanguage(languageCode: String) {
        val res = baseContext.resources
        var conf = res.configuration

        // Does the same as the setter's language switch. The preference is saved only when the
        // locale actually changes, and an empty code is a no-op.
        if ("" != languageCode) {
            if (conf.getLocale().language != languageCode) {
                locale = Locale(languageCode)
                Locale.setDefault(locale)
                conf.setLocale(locale)
                res.updateConfiguration(conf, res.displayMetrics)
                cacheManager.setLanguagePref(languageCode)
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed here so that secondary dex classes are loadable before onCreate
        // runs.
        MultiDex.install(this)
    }

}
