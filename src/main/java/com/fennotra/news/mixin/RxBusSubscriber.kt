/*
 * Groups RxBus subscriptions for one owner, delivering typed events on the main thread and logging
 * stream errors to Crashlytics.
 */
package com.fennotra.news.mixin

import com.crashlytics.android.Crashlytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlin.reflect.KClass

class RxBusSubscriber {

    private var subscriptions = CompositeDisposable()

    fun <T : Any> subscribe(clazz: KClass<T>, callback: (T) -> Unit) {
        subscriptions.add(RxBus.events(clazz.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            callback(it)
                        },
                        {
                            Crashlytics.logException(it)
                        }))
    }

    fun unsubscribe() {
        // A disposed CompositeDisposable disposes anything added later, so a subscribe after this
        // call never receives events.
        subscriptions.dispose()
    }
}
