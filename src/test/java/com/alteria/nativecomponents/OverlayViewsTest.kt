/*
 * Robolectric tests of three overlay components, each driven through a QmlApi started by
 * startQmlApi(): the activity indicator, the web view and the keyboard helper. Each test calls the
 * component, then runs idle() before checking its view, so that view changes queued on the main
 * looper have been applied. Results meant for the host are read back through hostLog(). Those
 * assertions compare exact formatted strings such as loadFinished or keyboardChanged, including
 * the id passed to the component's constructor.
 */
package com.alteria.nativecomponents

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayViewsTest {
    @Test
    fun spinnerIsCentredSquareInOverlayAndHides() {
        val qml = startQmlApi()
        val density = qml.resources.displayMetrics.density
        // Style 0 is expected to give the 48 dp indicator and style 1 the 32 dp one; both get the
        // same resize call.
        val large = JActivityIndicator().apply { setStyle(0) }
        large.resize(200, 300, 10, 10)
        val normal = JActivityIndicator().apply { setStyle(1) }
        normal.resize(200, 300, 10, 10)
        idle()
        // The indicator's view is a RelativeLayout holding the ProgressBar, placed inside a
        // LinearLayout that the test does not build itself.
        val view = large.mView as RelativeLayout
        assertTrue(view.getChildAt(0) is ProgressBar)
        assertTrue(view.parent is LinearLayout)
        val lp = view.layoutParams as LinearLayout.LayoutParams
        // The square keeps its style's size whatever width and height resize was given. At density
        // 1 that is 48 px, with margins 200 - 24 = 176 and 300 - 24 = 276, so its centre lands on
        // the point (200, 300).
        val size = (48 * density).toInt()
        assertEquals(listOf(size, size, 200 - size / 2, 300 - size / 2), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))
        assertEquals((32 * density).toInt(), normal.mView.layoutParams.width)
        // Hiding takes effect only after the looper runs, and leaves the view GONE rather than
        // INVISIBLE.
        large.setVisible(false)
        idle()
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun webViewLoadsAndReportsHiddenFieldsToHost() {
        startQmlApi()
        val web = JWebView(7)
        // A placeholder containing markup is expected to show the fixed "No preview" heading
        // instead of the markup.
        web.showPlaceholder("<b>bold</b>")
        idle()
        val view = web.mView as WebView
        assertTrue(shadowOf(view).lastLoadData.data.contains("<h3>No preview</h3>"))
        // Four calls are queued before a single idle(), and the checks that follow find the effect
        // of each one.
        web.showPlaceholder("Nothing yet")
        web.setUrl("https://example.org/form")
        web.setContent("<p>hi</p>", "text/html")
        web.clearCache()
        idle()
        assertTrue(shadowOf(view).lastLoadData.data.contains("<h3>Nothing yet</h3>"))
        assertEquals("https://example.org/form", shadowOf(view).lastLoadedUrl)
        assertEquals("file:///", shadowOf(view).lastLoadDataWithBaseURL.baseUrl)
        assertTrue(shadowOf(view).wasClearCacheCalled())

        // Finishing a real page makes the view run a javascript: URL, which is expected to report
        // the page's hidden fields.
        shadowOf(view).webViewClient.onPageFinished(view, "https://example.org/form")
        assertTrue(shadowOf(view).lastLoadedUrl.startsWith("javascript:"))
        val js = shadowOf(view).getJavascriptInterface("AndroidInterface")
        // The fields come back through the object registered as AndroidInterface, as a string of
        // "<name=value>" pairs. getFields is reached by reflection, as the page's script would
        // reach it.
        js.javaClass.getMethod("getFields", String::class.java).apply { isAccessible = true }.invoke(js, "<token=abc><id=7>")
        assertEquals("abc", web.getElementValue("token"))
        // A name that was never reported gives an empty string, not null.
        assertEquals("", web.getElementValue("missing"))
        // Finishing on about:blank drops the fields stored for the previous page.
        shadowOf(view).webViewClient.onPageFinished(view, "about:blank")
        assertEquals("", web.getElementValue("token"))
        web.destroy()
        idle()
        assertTrue(shadowOf(view).wasDestroyCalled())
        // Each page finish is reported once: true for the form page and false for about:blank.
        assertEquals(listOf("loadFinished(7, true)", "loadFinished(7, false)"), hostLog())
    }

    @Test
    fun keyboardHelperReportsAreaBelowVisibleFrame() {
        val qml = startQmlApi()
        JKeyboardHelper(9)
        val content = qml.window.decorView.findViewById<View>(android.R.id.content)!!
        // Firing a global layout pass is what makes the helper measure and report.
        content.viewTreeObserver.dispatchOnGlobalLayout()
        val frame = Rect().also { content.getWindowVisibleDisplayFrame(it) }
        val display = Point().also { qml.windowManager.defaultDisplay.getSize(it) }
        // The last value is the height below the visible frame. For example, a 800 px display with
        // a frame bottom of 800 reports 0.
        assertEquals(listOf("keyboardChanged(9, ${frame.left}, ${frame.bottom}, ${frame.width()}, ${display.y - frame.bottom})"), hostLog())
    }
}
