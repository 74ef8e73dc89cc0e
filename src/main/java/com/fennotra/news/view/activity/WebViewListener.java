/*
 * Declares the two callbacks a host implements to hear when a web page finished loading or timed
 * out.
 */
package com.fennotra.news.view.activity;

public interface WebViewListener {
    void webViewDoneLoading();
    void webViewTimeout();
}
