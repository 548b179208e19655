/*
 * Acts as the main WebView's chrome client: it forwards progress, file choosing and one named JS
 * prompt to callbacks, and handles popup windows. Each popup is a hidden 1x1 WebView that loads
 * nothing but about:blank. Its client reports the first main-frame destination to complete, which
 * closes the popup and hands a GET to an INTERNAL or EXTERNAL destination to navigate. The windows
 * map holds each live popup with its timeout. close is the single teardown path, used by timeouts,
 * window.close, renderer loss, dispose and cancelForNavigation.
 */
package club.cydefen.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class PopupController(
    private val factory: WebViewFactory,
    private val host: FrameLayout,
    private val policy: NavigationPolicy,
    private val diagnostics: Diagnostics,
    private val navigate: (String) -> Unit,
    private val notice: (String) -> Unit,
    private val progress: (Int) -> Unit,
    private val chooseFile: (
        WebView,
        ValueCallback<Array<Uri>>,
        WebChromeClient.FileChooserParams,
    ) -> Boolean,
    private val saveAdminCsv: (WebView, String, String) -> Boolean,
) : WebChromeClient() {
    /**
     * Main-looper handler that runs popup timeouts and the deferred destroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A key's presence means the popup is still live; complete and close both rely on this.
     */
    private val windows = mutableMapOf<WebView, Runnable>()
    val pendingCount: Int get() = windows.size

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String?,
        result: JsPromptResult,
    ): Boolean {
        // Any other prompt message gets the default handling.
        if (message != "CydeFen.saveAdminCsv") return super.onJsPrompt(view, url, message, defaultValue, result)
        // A null defaultValue skips the save callback, and accepted stays false.
        val accepted = defaultValue?.let { saveAdminCsv(view, url, it) } == true
        result.confirm(if (accepted) "" else "")
        // Returning true marks the prompt as handled, so no dialog is shown.
        return true
    }

    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean = chooseFile(view, callback, params)

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // Returning false tells WebView that no window was created.
        if (!isUserGesture) {
            diagnostics.record("popup_rejected_no_gesture")
            return false
        }
        val transport =
            (resultMsg.obj as? WebView.WebViewTransport) ?: run {
                diagnostics.record("popup_transport_missing")
                return false
            }
        val popup =
            try {
                factory.create()
            } catch (failure: RuntimeException) {
                diagnostics.record("popup_creation_failed", failure = failure)
                notice("窗口创建失败，请先核对原业务，不要重复下单。")
                return false
            }
        popup.webViewClient = popupClient()
        // Routes window.close from inside the popup through the same close path.
        popup.webChromeClient =
            object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    close(window, "popup_closed")
                }
            }
        // Attached at 1x1, so the popup stays in the layout without being visible.
        host.addView(popup, FrameLayout.LayoutParams(1, 1))
        val timeout =
            Runnable {
                close(popup, "popup_timeout")
                notice("")
            }
        // Registered before the transport hands off, so complete can find the popup as soon as it
        // starts loading.
        windows[popup] = timeout
        // A popup that reports no destination within 30 seconds is closed.
        handler.postDelayed(timeout, 30_000L)
        transport.webView = popup
        // Sending the message completes window creation with the popup set on the transport.
        resultMsg.sendToTarget()
        diagnostics.record("popup_created")
        return true
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progress(newProgress)
    }

    override fun onCloseWindow(window: WebView) {
        close(window, "popup_closed")
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Only error-level messages are recorded, with the line number in the event name and the
        // source id as detail.
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            diagnostics.record(
                "web_console_error_line_${consoleMessage.lineNumber()}",
                consoleMessage.sourceId(),
            )
        }
        // Returning true marks every console message as consumed.
        return true
    }

    fun dispose() {
        // The keys are copied first because close removes entries while the loop runs.
        windows.keys.toList().forEach { close(it, "popup_host_destroyed") }
    }

    fun cancelForNavigation() {
        windows.keys.toList().forEach { close(it, "popup_document_replaced") }
    }

    private fun popupClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Subframe navigations in the popup are cancelled.
                if (!request.isForMainFrame) return true
                // about:blank may load; any other main-frame URL is cancelled and passed to
                // complete.
                if (request.url.toString() == "about:blank") return false
                complete(view, request.url.toString(), request.method)
                return true
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                if (request.url.toString() == "about:blank") return null
                // This callback runs off the main thread, so complete is posted. If
                // shouldOverrideUrlLoading already completed the popup, the containsKey check
                // drops the repeat.
                if (request.isForMainFrame) view.post { complete(view, request.url.toString(), request.method) }
                // Every request except about:blank gets a blocked response.
                return FixtureContent.blocked("Popup destinations are handled by the main navigator")
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                // Returning true reports the renderer loss as handled after the popup is torn
                // down.
                close(view, "popup_renderer_gone")
                return true
            }
        }
    }

    private fun complete(view: WebView, address: String, method: String) {
        if (!windows.containsKey(view)) return
        // Classified before close, so the decision does not depend on the popup's teardown.
        val destination = policy.classify(address)
        close(view, "popup_destination_received")
        // For example, a POST to an internal address is rejected and recorded rather than
        // navigated.
        if (method == "GET" && destination in setOf(Destination.INTERNAL, Destination.EXTERNAL)) {
            navigate(address)
            return
        }
        diagnostics.record("popup_destination_rejected", address)
        notice("")
    }

    private fun close(view: WebView, event: String) {
        // A second close on the same view returns here, so teardown and its diagnostic happen
        // once.
        val timeout = windows.remove(view) ?: return
        handler.removeCallbacks(timeout)
        host.removeView(view)
        // Destroy only after the current call stack has returned.
        handler.post { view.destroy() }
        diagnostics.record(event)
    }
}
