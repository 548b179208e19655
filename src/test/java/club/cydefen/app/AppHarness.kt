package club.cydefen.app

import android.app.Activity
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** The host's part in the tests: the device launching the app and the WebView engine. */
object AppHarness {
    const val SITE = "https://portal.example"

    fun launch(webView: String? = "120.0.6099.230"): ActivityController<MainActivity> {
        ShadowWebView.setCurrentWebViewPackage(webView?.let { PackageInfo().apply { versionName = it } })
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    fun settle(condition: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        } while (System.currentTimeMillis() < deadline)
        throw AssertionError("condition not reached")
    }

    fun loaded(activity: MainActivity): String? = activity.currentWebView?.let { shadowOf(it).lastLoadedUrl }

    /** Waits until the main view has loaded the address, then plays the engine finishing it. */
    fun finishLoad(activity: MainActivity, address: String) {
        settle { loaded(activity) == address }
        finish(activity.currentWebView!!)
    }

    /** The engine commits and finishes the view's current page. */
    fun finish(view: WebView) {
        val client = client(view)
        client.onPageCommitVisible(view, view.url!!)
        client.onPageFinished(view, view.url!!)
        settle()
    }

    /** The engine asks the main view's client about a link; a link it may keep is loaded there. */
    fun tap(activity: MainActivity, address: String, gesture: Boolean = true, method: String = "GET"): Boolean {
        val view = activity.currentWebView!!
        val overridden = client(view).shouldOverrideUrlLoading(view, request(address, method, gesture = gesture))
        if (!overridden) {
            view.loadUrl(address)
            finish(view)
        }
        settle()
        return overridden
    }

    fun client(view: WebView): WebViewClient = shadowOf(view).webViewClient

    fun request(address: String, method: String = "GET", mainFrame: Boolean = true, gesture: Boolean = true) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(address)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = method
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }

    /** Every view under the root, the root first. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Every text the person sees on the screen. */
    fun shown(activity: Activity): List<String> =
        views(activity.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    fun press(activity: Activity, label: String) {
        val button = views(activity.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == label }
        checkNotNull(button) { "no $label on screen" }.performClick()
        settle()
    }
}
