/*
 * WebView whose superclass receives a context built from an empty default Configuration instead of
 * the caller's own context. The shorter constructors fill missing attributes with null and missing
 * style values with 0.
 */
package com.fennotra.news.view.custom

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.webkit.WebView

/**
 * WebView that is created from a context carrying a fresh default [Configuration].
 */
class LollipopFixedWebView( context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
        WebView(context.createConfigurationContext(Configuration()), attrs, defStyleAttr, defStyleRes){

    constructor(context: Context): this(context, null, 0, 0)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): this(context, attrs, defStyleAttr, 0)

}
