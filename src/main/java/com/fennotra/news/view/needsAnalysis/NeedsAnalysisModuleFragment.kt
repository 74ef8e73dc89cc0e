/*
 * Builds one page of the needs-analysis flow from the Module stored in its arguments, filling in
 * its title, help and prompt texts and listing its question through NeedsAnalysisDynamicAdapter.
 * The tab adapter reaches the current page through collectData, showError, scrollToTop and
 * getContentHeight. All of these read lateinit fields set in onCreateView, so they need the view
 * to have been created first.
 */
package com.fennotra.news.view.needsAnalysis

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.model.Module
import com.fennotra.news.model.ModuleError
import com.fennotra.news.view.fragment.VoxyFragment
import com.fennotra.news.view.needsAnalysis.components.NeedsAnalysisDynamicAdapter

class NeedsAnalysisModuleFragment : VoxyFragment() {

    lateinit var vTitle: TextView
    lateinit var vHelpText: TextView
    lateinit var vPrompt: TextView
    lateinit var vRecycler: RecyclerView
    lateinit var vScroll: NestedScrollView
    lateinit var vContent: View

    private lateinit var module: Module
    private lateinit var adapter: NeedsAnalysisDynamicAdapter

    companion object {
        /**
         * The key "progress" must match the one onCreateView reads back; Module has to be
         * Serializable to fit in the Bundle.
         */
        fun newInstance(progress: Module) =
            NeedsAnalysisModuleFragment().apply { arguments = Bundle().apply { putSerializable("progress", progress) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        module = arguments!!.getSerializable("progress") as Module
        val view = (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.needs_analysis_module_fragment, null)
        vTitle = view.findViewById(R.id.title)
        vHelpText = view.findViewById(R.id.help_text)
        vPrompt = view.findViewById(R.id.prompt)
        vRecycler = view.findViewById(R.id.recycler)
        vScroll = view.findViewById(R.id.scroll)
        vContent = view.findViewById(R.id.content)
        // Each "%s" in the description becomes the user's first name, and a null description
        // leaves the title empty.
        vTitle.text = module.description?.replace("%s", AppController.get().preferences.firstName)
        vHelpText.text = module.helpText
        // Null or empty help text hides the view, so it takes no space in the layout.
        if (module.helpText.isNullOrEmpty()) vHelpText.visibility = View.GONE
        vPrompt.text = module.promptText
        if (module.promptText.isNullOrEmpty()) vPrompt.visibility = View.GONE
        // A module with a null question throws here.
        adapter = NeedsAnalysisDynamicAdapter(context!!, module.question!!)
        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = adapter
        return view
    }

    /**
     * Returns the Module from the arguments, the same object handed to the adapter.
     */
    fun collectData() = module

    fun scrollToTop() {
        vScroll.scrollTo(0, 0)
    }

    fun showError(errors: List<ModuleError>) {
        adapter.setErrors(errors)
    }

    /**
     * Reads 0 until the content view has been laid out.
     */
    fun getContentHeight() = vContent.height
}
