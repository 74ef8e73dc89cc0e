/*
 * Builds Retrofit services over two OkHttp clients that share one request interceptor, which adds
 * the app's headers, session cookie and bearer token. Only the main API client also checks
 * responses: it posts error events, signals logout or a login refresh on 401, and stores the
 * session cookie from Set-Cookie.
 */
package com.fennotra.news.api

import android.net.Uri
import com.fennotra.news.AppController
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.RxBus
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.ApiErrorEvent
import com.fennotra.news.model.LogoutEvent
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object VoxyApi {
    private const val SUPPORTED_ACTIVITY_TYPES: String =
            "bubblegame,quiz,flashcard,sentencejumble,missingwords,imagetagger,audiowordmatch,wordmatch,quizzes,timestampquiz,timestampquiz-advanced,listeningcomprehension,memorygame,wordscramble"

    fun getVoxyApi(): VoxyApiService =
            Retrofit.Builder()
                    .client(apiClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(Vars.BASE_URL!!.substring(0, Vars.BASE_URL!!.length - 1))
                    .build()
                    .create(VoxyApiService::class.java)

    /**
     * Event calls use a client without the response interceptor, so their errors, 401s and cookies
     * are not handled.
     */
    fun getEventVoxyApi(): VoxyEventService =
            Retrofit.Builder()
                    .client(eventClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl("https://event.example")
                    .build().create(VoxyEventService::class.java)

    private val apiClient by lazy {
        createApiClient()
    }

    private val eventClient by lazy {
        OkHttpClient.Builder()
                .addInterceptor(requestInterceptor)
                .build()
    }

    /**
     * The API's client: every request gets the app's headers, every response is checked for
     * errors, logouts and the session cookie.
     */
    private fun createApiClient(): OkHttpClient =
            OkHttpClient.Builder()
                    .addInterceptor(requestInterceptor)
                    .addInterceptor(responseInterceptor)
                    .build()

    private val responseInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val response = chain.proceed(request)

            // Any non-2xx response posts an ApiErrorEvent before the 401 handling below; a 2xx
            // response resets isLoggedOut with a fresh false flag.
            if (!response.isSuccessful) {
                BusProvider.post(ApiErrorEvent(response.networkResponse()!!))
            } else {
                isLoggedOut = AtomicBoolean(false)
            }

            // With a non-blank OKTA_AUTH_URL, a 401 only signals logout and returns early,
            // skipping the refresh and the cookie update.
            if (response.code() == 401 && !Vars.OKTA_AUTH_URL!!.isBlank()) {
                RxBus.post(LogoutEvent())

                return response
            }

            when {
                // A 401 from any other path starts a login refresh; Set-Cookie is not read in that
                // case.
                response.code() == 401 && request.url().encodedPath() != "/login" && request.url().encodedPath() != "/logout" -> VoxyApiHelper.refreshLogin()
                else -> {
                    // A 401 from login or logout itself clears the stored user token instead of
                    // refreshing.
                    if (response.code() == 401 && (request.url().encodedPath() == "/login" || request.url().encodedPath() == "/logout")) {
                        AppController.get().cacheManager.setUserToken("")
                    }
                    response.headers().get("Set-Cookie")?.let { headerValue ->
                        val start = headerValue.indexOf("sessionid=");
                        // When start is -1, this search begins at 0, which is why start is checked
                        // below. For "sessionid=abc; Path=/", start is 0 and end is 13, storing
                        // "sessionid=abc".
                        val end = headerValue.indexOf(';', start)

                        if (start >= 0 && end >= 0) {
                            AppController.get().cacheManager.cookieSession = headerValue.substring(start, end)
                        } else if (start >= 0) {
                            // Without a following semicolon, the cookie runs to the end of the
                            // header.
                            AppController.get().cacheManager.cookieSession = headerValue.substring(start)
                        }
                    }
                }
            }

            return response
        }
    }

    private val requestInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            // header() replaces any value the caller set for these names; the method and body are
            // copied unchanged.
            return chain.proceed(request.newBuilder()
                    .header("User-Agent", AppController.get().userAgent)
                    .header("Accept-Charset", "UTF-8")
                    .header("Cookie", AppController.get().cacheManager.cookieSession)
                    .header("Supported-Activity-Types", SUPPORTED_ACTIVITY_TYPES)
                    .header("Accept", "application/json; charset=utf-8")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Authorization", "Bearer ${AppController.get().cacheManager.userToken}")
                    .method(request.method(), request.body())
                    .build())
        }
    }

    /**
     * Replaced with a new false flag after each successful API response.
     */
    var isLoggedOut = AtomicBoolean(false)

    var deepLink: Uri? = null
}
