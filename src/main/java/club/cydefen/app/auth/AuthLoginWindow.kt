/*
 * Shows the site's login page in a full-screen dialog built around a WebView from the factory. It
 * completes the login once an owned page outside the account forms finishes loading while
 * canVerify allows it. Every navigation and sub-request is checked first against the origin and
 * then against PrototypeRequestGuard. Foreign or blocked navigations are cancelled, and blocked
 * resources get a fixture page instead. A white progress cover hides the page during verification,
 * and completed fires once per attempt until message or dismissal resets the attempt. Dismissal
 * destroys the WebView and clears all per-window state, so open can be called again afterwards.
 */
package club.cydefen.app.auth

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.http.SslError
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import club.cydefen.app.FixtureContent
import club.cydefen.app.PrototypeRequestGuard
import club.cydefen.app.WebViewFactory
import club.cydefen.app.hideStatusBarUntilSwipe

/** A dialog window that holds the website login form. */
internal class AuthLoginWindow(
    private val activity: Activity,
    private val origin: AuthOrigin,
    private val factory: WebViewFactory,
    private val cancelled: () -> Unit,
    private val canVerify: () -> Boolean,
    private val completed: (String) -> Unit,
) {
    /**
     * This is non-null exactly while a window is open; showing reads it and the dismiss listener
     * clears it.
     */
    private var dialog: Dialog? = null
    private var notice: TextView? = null
    private var progressCover: View? = null
    /**
     * This flag keeps completed from firing twice for one attempt. onPageFinished sets it, and
     * message or dismissal clears it.
     */
    private var verificationRequested = false

    val showing: Boolean
        get() = dialog != null

    fun open(address: String) {
        // A second open while a window is showing is ignored, so at most one WebView exists at a
        // time.
        if (showing) return
        // This throws IllegalArgumentException unless the address is an owned https address whose
        // path is /login/.
        require(origin.isLogin(address))

        val loginDialog = Dialog(activity)
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = factory.create()
        configure(view)
        loginDialog.setContentView(websiteLogin(view))
        loginDialog.setCanceledOnTouchOutside(false)
        // Back or cancel reports through cancelled. The dismissal that follows runs the cleanup
        // below.
        loginDialog.setOnCancelListener { cancelled() }
        // Cleanup releases the WebView and drops the references to its views, so the next open
        // starts fresh.
        loginDialog.setOnDismissListener {
            view.destroy()
            notice = null
            progressCover = null
            verificationRequested = false
            dialog = null
        }
        // This is set before show, so showing is already true for any callback raised while the
        // page loads.
        dialog = loginDialog
        loginDialog.show()
        loginDialog.window?.apply {
            hideStatusBarUntilSwipe()
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            // With adjust-resize, the window shrinks when the keyboard opens, keeping the form
            // fields reachable.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        // Loading starts only after the clients are installed, so even the first request goes
        // through the filters.
        view.loadUrl(address)
    }

    /**
     * Ends the current verification attempt by hiding the cover and clearing the flag, so a later
     * finished page can complete again. The layout built by websiteLogin never sets notice, so
     * there the text appears as a long Toast.
     */
    fun message(text: String) {
        if (!showing) return
        verificationRequested = false
        progressCover?.visibility = View.GONE
        val notice = notice
        if (notice != null) {
            notice.text = text
            return
        }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    fun close() {
        dialog?.dismiss()
    }

    /**
     * The cover is added after the WebView, so it stacks on top. Because it is clickable, taps
     * made while it is visible do not reach the page.
     */
    private fun websiteLogin(view: WebView): FrameLayout = FrameLayout(activity).apply {
        addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        val cover = FrameLayout(activity).apply {
            setBackgroundColor(Color.WHITE)
            isClickable = true
            visibility = View.GONE
            addView(ProgressBar(activity).apply { contentDescription = "正在登录" }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ))
        }
        progressCover = cover
        addView(cover, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    // An owned page outside the account forms, reached while verification is
    // possible, is covered and completes the login.
    private fun isVerificationDestination(url: String): Boolean =
        origin.owns(url) && !origin.isAccountForm(url) && canVerify()

    private fun prototypeLogin(view: WebView): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        notice = TextView(activity).apply {
            text = "登录后将核验并加密保存；原页面保持打开。"
            addView(this)
        }
        addView(Button(activity).apply {
            text = "验证并保存登录"
            setOnClickListener { completed(view.url.orEmpty()) }
        })
        addView(view, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
    }

    private fun configure(view: WebView) {
        val guard = PrototypeRequestGuard(origin)
        view.webChromeClient = WebChromeClient()
        view.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation, so foreign addresses and guard-blocked
            // requests never load.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !origin.owns(request.url.toString()) ||
                    guard.blocks(request.method, request.url.toString())

            // Applies the same test to every resource. A blocked main-frame request gets a full
            // fixture document, while a null result lets the WebView fetch the resource normally.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? =
                if (!origin.owns(request.url.toString()) ||
                    guard.blocks(request.method, request.url.toString())
                ) {
                    FixtureContent.blocked(
                        "当前操作暂不可用，请返回上一页。",
                        document = request.isForMainFrame,
                    )
                } else {
                    null
                }

            // The cover is shown or hidden at each load start. For example, going back to /login/
            // hides it again.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progressCover?.visibility =
                    if (isVerificationDestination(url)) View.VISIBLE else View.GONE
            }

            // The cover is shown again once content becomes visible on a destination page, so that
            // page is never seen uncovered.
            override fun onPageCommitVisible(view: WebView, url: String) {
                if (isVerificationDestination(url)) {
                    progressCover?.visibility = View.VISIBLE
                }
            }

            // Comparing with view.url skips finish events for loads that were redirected or
            // replaced. The flag lets completed run only once until message or dismissal resets
            // it.
            override fun onPageFinished(view: WebView, url: String) {
                // Only the page currently shown may complete the login.
                if (view.url != url || verificationRequested || !isVerificationDestination(url)) return
                verificationRequested = true
                progressCover?.visibility = View.VISIBLE
                completed(url)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Cancelling refuses the connection, and message then hides the cover and shows
                // the error text.
                handler.cancel()
                message("证书校验失败，登录已停止。")
            }

            override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) {
                // Never resubmit a form.
                dontResend.sendToTarget()
            }
        }
    }
}
