package com.fennotra.news.view.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.view.activity.WebViewListener

/**
 * Shows the page named by KEY_URL_TO_LOAD. A host activity implementing WebViewListener is told
 * when the page has loaded, or when it could not be loaded in time (or failed), so it can show the
 * page or give up. USE_VOXY_USER_AGENT (default true) sends the app's own user agent.
 */
class WebViewFragment : VoxyFragment() {

    private var webView: WebView? = null
    private val handler = Handler(Looper.getMainLooper())
    private var finished = false

    private val timeout = Runnable { reportTimeout() }

    private val listener: WebViewListener?
        get() = activity as? WebViewListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_web_view, container, false)
        finished = false
        val web = view.findViewById<WebView>(R.id.web_view_fragment_web)
        webView = web

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        if (arguments?.getBoolean(USE_VOXY_USER_AGENT, true) != false) {
            web.settings.userAgentString = AppController.get().userAgent
        }
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each page gets the whole timeout anew.
                handler.removeCallbacks(timeout)
                if (!finished) handler.postDelayed(timeout, TIMEOUT_MILLIS)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                handler.removeCallbacks(timeout)
                if (!finished) {
                    finished = true
                    listener?.webViewDoneLoading()
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                if (request.isForMainFrame) reportTimeout()
            }
        }

        if (savedInstanceState != null && web.restoreState(savedInstanceState) != null) {
            finished = true
            listener?.webViewDoneLoading()
        } else {
            val url = arguments?.getString(KEY_URL_TO_LOAD)
            if (url.isNullOrEmpty()) {
                reportTimeout()
            } else {
                handler.postDelayed(timeout, TIMEOUT_MILLIS)
                web.loadUrl(url)
            }
        }
        return view
    }

    private fun reportTimeout() {
        handler.removeCallbacks(timeout)
        if (finished) return
        finished = true
        webView?.stopLoading()
        listener?.webViewTimeout()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }

    override fun onDestroyView() {
        handler.removeCallbacks(timeout)
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    override val fragmentName: String
        get() = "Web View"

    companion object {
        const val KEY_URL_TO_LOAD = "KEY_URL_TO_LOAD"
        const val USE_VOXY_USER_AGENT = "USE_VOXY_USER_AGENT"
        private const val TIMEOUT_MILLIS = 30_000L
    }
}
