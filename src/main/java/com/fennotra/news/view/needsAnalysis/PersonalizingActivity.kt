/*
 * Shows a waiting screen while the overview is fetched, then opens the overview screen with the
 * extras this screen was started with and closes itself. The fetch runs in an async block while
 * the coroutine waits a fixed three seconds before awaiting it, so the screen stays up at least
 * that long. A failed fetch shows a toast, and the screen then closes without opening anything.
 */
package com.fennotra.news.view.needsAnalysis

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.model.ModuleProgressesItem
import com.fennotra.news.model.Overview
import com.fennotra.news.view.activity.ActionBarFragmentActivity

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.toast

class PersonalizingActivity : ActionBarFragmentActivity() {

    private var overview: Overview? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_needs_analysis_personalizing)
        launch {
            val overviewDeferred = async {
                // execute() blocks until the response arrives. A null body throws through !! and
                // takes the same path as a network error, where the block's value is Unit from the
                // toast.
                runCatching {
                    Interactors.client.getOverview().execute().body()!!.also { overview = it }
                }.getOrElse {
                    withContext(Interactors.iCoroutine.main) {
                        toast(R.string.error_something_wrong)
                    }
                }
            }
            delay(3000)
            // The as? cast turns the Unit from the failure branch into null, so only a fetched
            // Overview goes on.
            overview = overviewDeferred.await() as? Overview

            withContext(Interactors.iCoroutine.main) {
                if (overview != null) {
                    // intent.extras!! relies on the starting intent carrying extras, which
                    // newInstance provides by storing the progress under key.
                    startActivity(NeedsAnalysisOverviewActivity.newInstance(
                        this@PersonalizingActivity,
                        intent.extras!!,
                        overview!!))
                }
                // Runs in both cases, so after a failure the user returns to the previous screen.
                finish()
            }
        }
    }

    companion object {

        /**
         * Extras key under which newInstance stores the ModuleProgressesItem.
         */
        @JvmField
        val key = "progress"

        @JvmStatic
        fun newInstance(context: Context, progress: ModuleProgressesItem): Intent {
            val intent = Intent(context, PersonalizingActivity::class.java)
            intent.putExtra(key, progress)
            return intent
        }
    }
}
