/*
 * Holds reassignable shared dependencies: default-dispatcher coroutine contexts, the API client
 * and the cache manager, built when the object first loads.
 */
package com.fennotra.news.mixin

import com.fennotra.news.AppController
import com.fennotra.news.api.VoxyApi
import com.fennotra.news.api.VoxyApiService

object Interactors {

    var iCoroutine: CoroutineContextProvider = object : CoroutineContextProvider {}

    var client: VoxyApiService = VoxyApi.getVoxyApi()

    var cacheManager: CacheManager = CacheManager.getInstance(AppController.get())

}
