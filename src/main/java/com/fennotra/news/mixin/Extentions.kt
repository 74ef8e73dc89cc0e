/*
 * Extension and top-level helpers for locale lookup, notification channels, Rx thread scheduling,
 * error-swallowing wrappers, Retrofit call execution and Realm transactions. The request helpers
 * build on each other: doTry turns an exception into null, tryAsync runs doTry on iCoroutine.io,
 * and each executeRequest awaits that on iCoroutine.main, so every callback runs there. A null
 * from the await means the call threw; an unsuccessful response is parsed into an ErrorResponse
 * for onError.
 */
package com.fennotra.news.mixin

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.Toast
import com.google.gson.Gson
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors.iCoroutine
import com.fennotra.news.model.ErrorResponse
import com.fennotra.news.view.activity.ActionBarFragmentActivity
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.util.Locale
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call

fun Configuration.getLocale(): Locale {
    // From API 24 the configuration holds a locale list and the first entry is the primary one;
    // older versions only have the single locale field.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        getLocales()[0]
    else
        locale
}

fun NotificationManager.notificationChannel(
    id: String,
    name: String = id,
    importance: Int = NotificationManager.IMPORTANCE_LOW,
    enableLights: Boolean = false,
    enableVibration: Boolean = false
) {
    // Channels exist only from API 26, so on older devices this does nothing.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        val channel = NotificationChannel(id, name, importance)
        channel.enableLights(enableLights)
        channel.enableVibration(enableVibration)
        createNotificationChannel(channel)
    }
}

/**
 * The upstream work runs on the IO pool and the subscriber is called on the main thread.
 */
fun <T> Observable<T>.scheduleIOUI() = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!
fun <T> Single<T>.scheduleIOUI() = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!

/**
 * second runs only when first threw an Exception; Errors and other Throwables still propagate.
 */
fun doTry(first: () -> Unit, second: () -> Unit = {}) {
    try {
        first()
    } catch (e: Exception) {
        e.printStackTrace()
        second()
    }
}

fun <T> doTry(toDo: () -> (T)) =
    try {
        toDo()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }


/**
 * Runs in GlobalScope, so the work is not cancelled along with any caller's scope.
 */
fun <T : Any> tryAsync(toDo: () -> (T)): Deferred<T?> =
    GlobalScope.async(iCoroutine.io) { doTry(toDo) }

fun <T : Any> CoroutineScope.tryAsync(toDo: () -> (T)): Deferred<T?> =
    this.async(iCoroutine.io) { doTry(toDo) }


fun <T : Any> CoroutineScope.tryLaunch(
    toDo: () -> (T),
    onSuccess: (T) -> (Unit),
    onFailure: () -> Unit
) {
    this@tryLaunch.launch(iCoroutine.main) {
        tryAsync(toDo).await()?.let {
            onSuccess(it)
        } ?: onFailure()
    }
}


fun <R : Any> executeRequest(
    toDo: Call<R>,
    onSuccess: (R?) -> (Unit) = {},
    onFailure: () -> Unit = {},
    onError: ((ErrorResponse?) -> Unit)? = null
) {
    GlobalScope.launch(iCoroutine.main) {
        tryAsync {
            toDo.execute()
        }.await()?.also {
            if (it.isSuccessful) onSuccess(it.body())
            // Unsuccessful responses carry a JSON error body; failing to parse it counts as a failure
            else try {
                // invoke returns Unit, which is not null, so onFailure runs here only when no
                // onError was given.
                onError?.invoke(Gson().fromJson(it.errorBody()!!.string(), ErrorResponse::class.java).apply {
                    code = it.code()
                }) ?: onFailure()
            } catch (e: Exception) {
                onFailure()
            }
        } ?: onFailure()
    }
}

/**
 * Runs the call off the main thread and reports on the main thread: the body of a successful
 * response to onSuccess, anything else (error status, no connection) to onFailure.
 */
fun <R : Any> Call<R>.executeRequest(
    onSuccess: (R?) -> Unit = {},
    onFailure: () -> Unit = {}
) = executeRequest(toDo = this, onSuccess = onSuccess, onFailure = onFailure, onError = { onFailure() })

/**
 * Forwards to the Context variant using the activity's base context, which is also the context the
 * default toast uses.
 */
fun <Q : Any> ActionBarFragmentActivity.executeRequest(
    toDo: Call<Q>,
    onSuccess: (Q?) -> Unit,
    onFailure: (code: Int) -> Unit = { Toast.makeText(this, R.string.failedToConnect, Toast.LENGTH_SHORT).show() },
    onError: ((ErrorResponse?) -> Unit)? = null
) = baseContext.executeRequest(toDo, onSuccess, onFailure, onError)

fun <Q : Any> Context.executeRequest(
    toDo: Call<Q>,
    onSuccess: (Q?) -> Unit,
    onFailure: (code: Int) -> Unit = { Toast.makeText(this, R.string.failedToConnect, Toast.LENGTH_SHORT).show() },
    onError: ((ErrorResponse?) -> Unit)? = null
) {
    GlobalScope.launch(iCoroutine.main) {
        tryAsync { toDo.execute() }.await()?.also {
            // For example, a 404 whose body parses goes to onError with code 404, and one whose
            // body fails to parse calls onFailure(404).
            if (it.isSuccessful) onSuccess(it.body())
            // Unsuccessful responses carry a JSON error body; failing to parse it reports the HTTP code
            else try {
                onError?.invoke(Gson().fromJson(it.errorBody()!!.string(), ErrorResponse::class.java).apply {
                    code = it.code()
                }) ?: onFailure(it.code())
            } catch (e: Exception) {
                onFailure(it.code())
            }
        } ?: onFailure(0)
    }
}

// Runs the block on the default dispatcher; on any error reports the failure and returns null
suspend fun <T : Any?> Context.runWithDefaultContext(
    onFailure: () -> Unit = { Toast.makeText(this, R.string.failedTryAgain, Toast.LENGTH_SHORT).show() },
    todo: suspend CoroutineScope.() -> T
) = try {
    // Any Throwable from the block is caught here, so the caller gets null and no exception.
    withContext(iCoroutine.default, todo)
} catch (th: Throwable) {
    onFailure()
    null
}

/**
 * The span covers the whole string, from 0 to length, with flags 0.
 */
fun String.underline() = SpannableString(this).apply { setSpan(UnderlineSpan(), 0, length, 0) }

/**
 * use closes the default Realm instance after the transaction, even when the transaction throws.
 */
fun realmTransaction(transaction: (Realm) -> Unit) = Realm.getDefaultInstance().use {
    it.executeTransaction { r -> transaction(r) }
}
