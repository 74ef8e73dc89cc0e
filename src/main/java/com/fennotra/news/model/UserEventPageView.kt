/*
 * Builds the page-view payload that Gson serializes. Every constructor sets the event type to
 * "page_view" and the platform to "Android". Each also records the screen name, takes the user
 * agent from Utility.getUAString, and reads the user id from the application's preferences. The
 * second constructor adds a product code, and the third adds both a product code and a page.
 * Optional fields a constructor does not set stay null.
 */
package com.fennotra.news.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.fennotra.news.AppController
import com.fennotra.news.mixin.Utility

class UserEventPageView {

    @SerializedName("event_type")
    private var eventType: String

    @SerializedName("screen_viewed")
    private var screenViewed: String

    /**
     * This is the only public field, so the user id can be changed after construction.
     */
    @SerializedName("user_id")
    var userId: Int

    @SerializedName("user_agent")
    private var userAgent: String

    @SerializedName("platform")
    private var platform: String

    @SerializedName("product_code")
    private var productCode: String? = null

    @SerializedName("page_viewed")
    private var pageViewed: String? = null

    constructor(context: Context, screenName: String) {
        this.eventType = "page_view"
        this.platform = "Android"
        this.screenViewed = screenName
        this.userAgent = Utility.getUAString(context)

        // The application context must be an AppController, or this cast throws
        // ClassCastException.
        val appController = context.applicationContext as AppController
        userId = appController.preferences.userId
    }

    constructor(context: Context, product_code: String, screenName: String) {
        this.eventType = "page_view"
        this.platform = "Android"
        this.screenViewed = screenName
        this.userAgent = Utility.getUAString(context)

        val appController = context.applicationContext as AppController
        userId = appController.preferences.userId
        this.productCode = product_code
    }

    /**
     * page_viewed comes before product_code, and both are Strings, so swapped arguments still
     * compile.
     */
    constructor(context: Context, page_viewed: String, product_code: String, screenName: String) {
        this.eventType = "page_view"
        this.platform = "Android"
        this.screenViewed = screenName
        this.userAgent = Utility.getUAString(context)

        val appController = context.applicationContext as AppController
        userId = appController.preferences.userId
        this.pageViewed = page_viewed
        this.productCode = product_code
    }

}
