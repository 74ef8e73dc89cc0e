/*
 * Wraps an unsuccessful OkHttp response as an exception holding its status code, body text and
 * request URL, and can report itself to Crashlytics.
 */
package com.fennotra.news.api

import com.crashlytics.android.Crashlytics
import java.io.IOException
import okhttp3.Response

class Exceptions(response: Response): Exception(response.message()) {
    override var message: String = ""
    internal var code: Int
    internal var url: String

    init {
        this.code = response.code()
        // Reading the body consumes it; if there is no body or reading fails, the status message
        // is used.
        this.message = try {
            response.body()!!.string()
        } catch (e: IOException) {
            response.message()
        } catch (e: NullPointerException) {
            response.message()
        }
        this.url = response.request().url().toString()

    }

    fun logToCrashlytics(){
        Crashlytics.setInt("code", this.code)
        Crashlytics.setString("url", this.url)
        Crashlytics.logException(this)
    }
}
