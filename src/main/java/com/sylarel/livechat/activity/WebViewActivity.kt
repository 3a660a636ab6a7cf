/*
 * Shows a link or file inside a WebView: the "path" and "type" extras pick the address to load,
 * and the back key steps through page history before leaving the screen.
 */
package com.sylarel.livechat.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import app.base.BaseActivity
import app.base.R

class WebViewActivity : BaseActivity() {

    private val viewCache = mutableMapOf<Int, View?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val extras = intent.extras
        val path = extras?.getString("path")
        val type = extras?.getString("type")
        val webView = getViewCached(R.id.web_view) as WebView

        // Setting a WebViewClient keeps link navigation inside this view rather than handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        // Types "video" and "url" load the path directly, with null as empty; any other type, for
        // example "doc" with path p, loads the Google Docs viewer with url=p inserted as given.
        webView.loadUrl(
            if (type == "video" || type == "url") path ?: "" else
                "https://docs.google.com/viewer?url=$path"
        )
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)
    }

    // Looks a view up once and keeps it by id
    private fun getViewCached(viewId: Int): View? {
        return viewCache.getOrPut(viewId) {
            findViewById<View>(viewId)
        }
    }

    /**
     * Leaves the activity only when the web view has no earlier page to return to.
     */
    override fun onBackPressed() {
        if ((getViewCached(R.id.web_view) as WebView).canGoBack())
            (getViewCached(R.id.web_view) as WebView).goBack()
        else
            super.onBackPressed()
    }
}
