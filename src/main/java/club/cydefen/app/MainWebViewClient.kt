/*
 * Routes every WebView navigation and subresource request through NavigationPolicy and
 * PrototypeRequestGuard, and turns load failures into Chinese messages for the failed callback.
 * shouldOverrideUrlLoading either lets the WebView load a main-frame address itself (returns
 * false) or hands it to the navigate callback. shouldInterceptRequest answers guarded requests
 * with a blocked stub and otherwise asks FixtureContent for a local response. The error, SSL and
 * HTTP callbacks show a message only when the failure belongs to the document now displayed, so
 * failures from older pages or subframes are only recorded in Diagnostics.
 */
package club.cydefen.app

import android.net.http.SslError
import android.os.Message
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import club.cydefen.app.auth.AuthOrigin
import java.util.concurrent.atomic.AtomicInteger

class MainWebViewClient(
    private val policy: NavigationPolicy,
    private val guard: PrototypeRequestGuard,
    private val fixtures: FixtureContent,
    private val diagnostics: Diagnostics,
    private val navigate: (String) -> Unit,
    private val failed: (String) -> Unit,
    private val rendererGone: (WebView) -> Unit,
    private val loaded: (WebView) -> Unit,
    private val authenticationExpired: () -> Unit = {},
    private val committed: (WebView) -> Unit = {},
    private val trainingOrientation: TrainingOrientation? = null,
) : WebViewClient() {
    // Counts requests answered with the blocked stub. It is atomic because shouldInterceptRequest
    // runs on a WebView background thread.
    val blockedRequests = AtomicInteger(0)

    // Returning true cancels the WebView's own load, and the checks run in order. Only INTERNAL
    // main-frame GET addresses, and non-GET requests the guard allows, load in place.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val address = request.url.toString()
        // The orientation address is never loaded. It enters orientation mode only when a user
        // taps it in the main frame.
        if (address == TrainingOrientation.REQUEST) {
            if (request.isForMainFrame && request.hasGesture()) trainingOrientation?.enter(view)
            return true
        }
        // Subframes never reach navigate. A gesture-gated or rejected address inside a frame is
        // just cancelled, and anything else loads in the frame.
        if (!request.isForMainFrame) {
            return policy.requiresExternalGesture(address) ||
                policy.classify(address) == Destination.REJECTED
        }
        if (policy.requiresExternalGesture(address) && !request.hasGesture()) {
            diagnostics.record("external_navigation_without_gesture", address)
            return true
        }
        // A non-GET request the guard allows loads directly and skips classification below. A
        // blocked one shows the unavailable-route message instead.
        if (request.method != "GET") {
            if (!guard.blocks(request.method, address)) return false
            diagnostics.record("write_navigation_rejected", address, request = request)
            failed(UNAVAILABLE_ROUTE)
            return true
        }
        // Login and logout addresses go to navigate even when classify would call them INTERNAL,
        // so they never load in place here.
        if (firstParty.enabled && (firstParty.isLogin(address) || firstParty.isLogout(address))) {
            navigate(address); return true
        }
        // EXTERNAL, REJECTED and BLANK results all reach navigate rather than loading in this
        // WebView.
        if (policy.classify(address) == Destination.INTERNAL) return false
        navigate(address)
        return true
    }

    // Runs for every resource, the main document included. A blocked method and address pair gets
    // a stub, served as a document for the main frame. Otherwise FixtureContent answers by host
    // and path, and a null result lets the WebView fetch from the network.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val address = request.url.toString()
        if (guard.blocks(request.method, address)) {
            blockedRequests.incrementAndGet()
            diagnostics.record("request_blocked_${request.method}", address, request = request)
            return FixtureContent.blocked(UNAVAILABLE_ROUTE, document = request.isForMainFrame)
        }
        return fixtures.response(request.url.host.orEmpty(), request.url.path.orEmpty())
    }

    // Comparing with view.url keeps a load that finishes after the page was replaced from firing
    // loaded.
    override fun onPageFinished(view: WebView, url: String) {
        if (view.url == url) loaded(view)
    }

    // Runs for each history entry, same-document changes included, so orientation mode can follow
    // the current address.
    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        trainingOrientation?.documentChanged(view, url)
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        if (view.url == url) committed(view)
    }

    // Every error is recorded. Only a main-frame error for the displayed document (fragment
    // ignored) shows a message, and a timeout gets its own text.
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        diagnostics.record("web_load_error_${error.errorCode}", request.url.toString(), request = request)
        if (request.isForMainFrame && isCurrentDocument(view, request.url.toString())) failed(
            if (error.errorCode == ERROR_TIMEOUT) "连接网站超时，请检查网络后再试。" else "暂时无法连接网站，请检查网络后再试。",
        )
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        val address = request.url.toString()
        val status = errorResponse.statusCode
        diagnostics.record("web_http_error_$status", address, request = request)
        // This check runs before the main-frame filter. A 401 from any first-party request,
        // subresources included, therefore triggers authenticationExpired.
        if (firstParty.enabled && status == 401 && firstParty.owns(address)) authenticationExpired()
        if (!request.isForMainFrame || !isCurrentDocument(view, address)) return
        val headers = errorResponse.responseHeaders.orEmpty()
        // The header name is matched in any case and the value exactly, and this check comes
        // before the status mapping. For example, a 403 carrying route-unavailable shows
        // UNAVAILABLE_ROUTE rather than the 403 text.
        val routeUnavailable = headers.any {
            it.key.equals("X-CydeFen-App-Policy", ignoreCase = true) &&
                it.value == "route-unavailable"
        }
        failed(when {
            routeUnavailable -> UNAVAILABLE_ROUTE
            status == 401 -> "登录已失效，请重新登录后查看原记录。"
            status == 403 -> "网站拒绝了此操作，请返回上一页确认。"
            status == 404 -> "网站暂未提供此页面，请返回上一页。"
            status >= 500 -> "网站服务暂时不可用，请稍后查看原记录。"
            else -> "网站未能处理此请求（HTTP $status），请返回上一页。"
        })
    }

    // The SSL error is always cancelled, never continued. A message appears only when the failing
    // URL is the current document.
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        handler.cancel()
        diagnostics.record("ssl_error_cancelled", error.url)
        if (isCurrentDocument(view, error.url)) failed("安全连接验证失败，已停止加载。")
    }

    // Resubmission is always declined, so going back or reloading after a POST never resends the
    // form.
    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) = dontResend.sendToTarget()

    // Returning true tells the WebView the crash was handled, so the app process is not killed.
    // The dead WebView cannot be reused, and rendererGone gets it to deal with.
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        diagnostics.record(if (detail.didCrash()) "renderer_crashed" else "renderer_reclaimed")
        rendererGone(view)
        return true
    }

    // Compares the current page and the address without their fragments.
    private fun isCurrentDocument(view: WebView, address: String): Boolean =
        view.url?.substringBefore('#') == address.substringBefore('#')

    companion object {
        private const val UNAVAILABLE_ROUTE = "此功能暂未在 App 开放，请返回上一页。"
    }
    // Built with the app's auth flag. When that flag is off, login and logout routing and the 401
    // expiry callback are skipped.
    private val firstParty = AuthOrigin(AuthOrigin.WEBSITE, BuildConfig.APP_AUTH_ENABLED)
}
