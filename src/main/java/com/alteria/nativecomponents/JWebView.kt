/*
 * Wraps an Android WebView as a native view and reports each finished load to native code through
 * loadFinished, using the pointer given at construction. The WebView is created lazily on the UI
 * thread. setUrl and showPlaceholder create it on demand, while clearCache, setContent and destroy
 * return without effect until it exists. After each page load the client injects a script that
 * gathers hidden input fields. The JS interface parses those fields into mHiddenFields, which
 * getElementValue reads, and then signals success. A load of about:blank clears the fields and
 * signals failure.
 */
package com.alteria.nativecomponents

import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

class JWebView(private val mCObjectPointer: Long) : JNativeView() {
    private var mWebView: WebView? = null
    /**
     * Written by the JavaScript bridge, which WebView calls on its own background thread, and read
     * by getElementValue from the caller's thread, hence the concurrent map.
     */
    private val mHiddenFields = ConcurrentHashMap<String, String>()

    init {
        ld("webView constructor")
    }

    /**
     * Runs on the UI thread, because every caller invokes it inside runOnUiThread.
     */
    override fun initialize() {
        mWebView = WebView(QmlApi.instance)

        mWebView?.settings?.run {
            javaScriptEnabled = true
            builtInZoomControls = true
            loadWithOverviewMode = true
            allowFileAccess = true
            saveFormData = false
            savePassword = false
        }
        // The name "AndroidInterface" must match window.AndroidInterface in the script injected by
        // onPageFinished.
        mWebView?.addJavascriptInterface(JSInterface(), "AndroidInterface")

        mWebView?.webViewClient = MyWebViewClient()
        setView(mWebView)
        initialized = true
    }

    /**
     * Load an initial URL to show.
     *
     * @param url
     */
    fun setUrl(url: String) {
        ld("setUrl(%s)", url)
        // The log call above runs at once on the caller's thread, while the view creation and the
        // load run later on the UI thread.
        QmlApi.instance.runOnUiThread {
            if (!initialized) {
                initialize()
            }

            mWebView?.loadUrl(url)
            ld("done setUrl")
        }
    }

    /**
     * Returns "" for an unknown id, and also before the current page's fields have been gathered.
     */
    fun getElementValue(elementId: String): String = mHiddenFields[elementId] ?: ""

    fun showPlaceholder(defaultPlaceholderString: String) {
        // Text containing '<' or '>' is replaced by "No preview". For example, "Loading" is shown
        // as the heading, while "<b>x" shows "No preview".
        val html = "<html>" +
                "<body>" +
                "<div style=\"top: 30%; left: 50%; width: 200px; height: 10px; text-align: center; margin-left: -100px; position: absolute;\">" +
                "<h3>" +
                (if (defaultPlaceholderString.contains("<") || defaultPlaceholderString.contains(">"))
                    "No preview"
                else
                    defaultPlaceholderString) +
                "</h3>" +
                "</div>" +
                "</body>" +
                "</html>"

        QmlApi.instance.runOnUiThread {
            if (!initialized) {
                initialize()
            }
            mWebView?.loadData(html, "text/html", null)
        }
    }

    fun clearCache() {
        ld("clearCache")
        QmlApi.instance.runOnUiThread {
            if (!initialized) {
                // Unlike setUrl, this does not create the view.
                return@runOnUiThread
            }

            mWebView?.clearCache( /* includeDiskFiles */true)
            CookieManager.getInstance().removeAllCookies(null)
            ld("done clearCache")
        }
    }

    /**
     * Content will be loaded into WebView, with base URL set to file:///
     *
     * @param data     HTML-markup document
     * @param mimeType 'text/html' etc
     */
    fun setContent(data: String, mimeType: String) {
        ld("setContent")
        QmlApi.instance.runOnUiThread {
            if (!initialized) {
                return@runOnUiThread
            }

            mWebView?.loadDataWithBaseURL("file:///", data, mimeType, "UTF-8", null)
            ld("done setContent")
        }
    }

    fun destroy() {
        ld("destroy")
        QmlApi.instance.runOnUiThread {
            if (!initialized) {
                return@runOnUiThread
            }

            mWebView?.destroy()
            ld("done destroy")
        }
    }


    private inner class MyWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            if (url == "about:blank") {
                mHiddenFields.clear()
                loadFinished(mCObjectPointer, false)
            } else {
                // The script emits one "<id=value>" pair per hidden input. For example, inputs a=1
                // and b=2 produce "<a=1><b=2>", which is passed to getFields.
                mWebView?.loadUrl("javascript:var result = '';var i;var elements = document.getElementsByTagName('input');for(i=0; i < elements.length; i++){if(elements[i].getAttribute('type') == 'hidden'){result += '<'+elements[i].id+'='+elements[i].value+'>';}}window.AndroidInterface.getFields(result);")
            }
        }


        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            ld("onReceivedError(..., %d, %s, %s)", errorCode, description, failingUrl)
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onScaleChanged(v: WebView, oldScale: Float, newScale: Float) {
            // scale changes are ignored
        }
    }

    /**
     * Implemented in the native library and called with the pointer this view was constructed
     * with.
     */
    external fun loadFinished(cObjectPointer: Long, successful: Boolean)

    private inner class JSInterface {
        @JavascriptInterface
        fun getFields(html: String) {
            mHiddenFields.clear()

            // Group 1 runs up to the first '=' and group 2 runs up to the next '>'. For example,
            // "<a=1><b=2>" stores a→1 and b→2.
            val p = Pattern.compile("<([^=]+)=([^>]*)>", Pattern.CASE_INSENSITIVE)
            val m = p.matcher(html)
            while (m.find()) {
                ld("found: " + m.group(1) + " > " + m.group(2))
                mHiddenFields.put(m.group(1) ?: "unknown", m.group(2) ?: "unknown")
            }
            // Called after the map is filled, so native code that calls getElementValue from this
            // callback sees the new fields.
            loadFinished(mCObjectPointer, true)
        }
    }
}
