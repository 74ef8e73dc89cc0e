/*
 * Process-wide PublishSubject bus: subscribers get only events posted after subscribing, filtered
 * by type.
 */
package com.fennotra.news.mixin

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {

    private val bus = PublishSubject.create<Any>()

    fun post(event: Any) {
        bus.onNext(event)
    }

    internal fun <T> events(type: Class<T>): Observable<T> = bus.ofType(type)
}
