/*
 * Shows the needs-analysis orientation screen: it fetches the user's needs-analysis progress and
 * the orientation feature list at the same time, then fills a welcome header and a list with them.
 * onCreate starts loadData on the default dispatcher, and loadData waits for both requests before
 * running updateUI on the main dispatcher. Tapping start sends a module progress update, fetches
 * progress again and opens the tab screen with the result. A failure while loading shows a
 * connection toast and closes the screen.
 */
package com.fennotra.news.view.needsAnalysis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.Interactors.client
import com.fennotra.news.mixin.Interactors.iCoroutine
import com.fennotra.news.model.Module
import com.fennotra.news.model.ModuleRequest
import com.fennotra.news.model.NeedsAnalysisProgress
import com.fennotra.news.model.Orientation
import com.fennotra.news.view.activity.ActionBarFragmentActivity

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.sdk27.coroutines.onClick

class NeedsAnalysisOrientationActivity : ActionBarFragmentActivity() {
    /**
     * Set by loadData before updateUI reads it; updateProgress reads it again later for the first
     * progress entry's id.
     */
    private lateinit var progress: NeedsAnalysisProgress
    private lateinit var orientations: Orientation
    lateinit var vWelcomeImage: ImageView
    lateinit var vWelcomeTitle: TextView
    lateinit var vWelcomeText: TextView
    lateinit var vRecycler: RecyclerView
    lateinit var vStart: Button
    lateinit var vProgress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.needs_analysis_orientation_activity)

        vWelcomeImage = findViewById(R.id.orientation_welcome_image)
        vWelcomeTitle = findViewById(R.id.orientation_welcome_title)
        vWelcomeText = findViewById(R.id.orientation_welcome_text)
        vRecycler = findViewById(R.id.orientation_recycler)
        vStart = findViewById(R.id.start)
        vProgress = findViewById(R.id.progress)
        // Created in onCreate, so it posts to the main thread's looper.
        val handler = Handler()
        // The exception handler may be called on a background thread, so the toast and finish are
        // posted through the main-thread handler.
        val handleException = CoroutineExceptionHandler { _, _ ->
            handler.post {
                Toast.makeText(this, R.string.failedToConnect, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        launch(iCoroutine.default + handleException) {
            loadData()
        }
    }

    private suspend fun loadData() {
        val requestProgress =
            launch {
                // execute() blocks this worker. A null body makes !! throw, and that exception
                // reaches handleException.
                progress = client.getNeedsAnalysisProgress().execute().body()!!
            }
        val requestOrientation =
            launch {
                orientations = client.getOrientation().execute().body()!!
            }
        // Both lateinit fields must be assigned before updateUI reads them. Reading one before it
        // is assigned would throw.
        joinAll(requestProgress, requestOrientation)

        launch(iCoroutine.main) {
            updateUI()
        }
    }

    private fun updateUI() {
        // Only the first module progress entry is used. An empty list throws here. This local
        // Module hides the progress field for the rest of the method.
        val progress = this.progress.moduleProgresses!![0].module
        val imageUrl = progress.imageUrl
        ImageInteractor.setImage(imageUrl, vWelcomeImage, true)
        vWelcomeText.setText(progress.description)
        vWelcomeTitle.text = resources.getString(
            R.string.welcome,
            AppController.get().preferences.firstName
        )
        vRecycler.layoutManager = LinearLayoutManager(this)
        val orientations = this.orientations.voxyFeatures!!
        vRecycler.adapter = OrientationAdapter(this, orientations)
        // The suspend handler runs in a coroutine on the main thread, so the view changes in
        // onStartClicked are made on the UI thread.
        vStart.onClick {
            onStartClicked(progress)
        }
    }

    private suspend fun onStartClicked(progress: Module) {
        vProgress.visibility = View.VISIBLE
        vStart.visibility = View.GONE
        // Assigned inside withContext and read only when the operation succeeded.
        lateinit var newProgress: NeedsAnalysisProgress
        // A failed update is caught here instead of closing the screen. The start button comes
        // back so the user can try again.
        val runOperation = runCatching {
            withContext(iCoroutine.default) {
                newProgress = updateProgress(progress)
            }
        }
        if (runOperation.isFailure) {
            vProgress.visibility = View.GONE
            vStart.visibility = View.VISIBLE
        }
        if (runOperation.isSuccess) {
            startTabs(newProgress)
        }

    }

    private fun startTabs(newProgress: NeedsAnalysisProgress) {
        startActivity(NeedsAnalysisTabActivity.newInstance(this, newProgress))
        // The orientation screen is finished, so going back from the tabs does not return to it.
        finish()
    }

    /**
     * Blocking calls, run on the default dispatcher by onStartClicked. After sending the update,
     * progress is fetched again so the tab screen gets the updated state.
     */
    private fun updateProgress(progress: Module): NeedsAnalysisProgress {
        client.updateModuleProgress(
            ModuleRequest(
                module = Module(id = progress.id)
            ), this.progress.moduleProgresses!![0].id
        ).execute()
        return client.getNeedsAnalysisProgress().execute().body()!!
    }

    companion object {
        // region Methods: Public
        @JvmStatic
        fun newInstance(context: Context): Intent {
            // Callers use this Intent to open the screen; it carries no extras.
            return Intent(context, NeedsAnalysisOrientationActivity::class.java)
        }
        // endregion
    }

}
