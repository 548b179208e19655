/*
 * Hosts a single main WebView and sends every explicit navigation through NavigationPolicy.
 * Internal addresses load in the WebView, external ones open the browser or a simulated payment
 * screen, and the rest are refused. With authentication enabled, AuthCoordinator outcomes reach
 * authenticationChanged, which drives the pending, mask and handoff flags, the page owner and
 * verified user, and the login window. A preferences flag records that a training or payment page
 * is open, so the next launch shows a recovery prompt instead of loading. Avatar picking and CSV
 * export go through platform activity results, told apart by two request codes.
 */
package club.cydefen.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher

import club.cydefen.app.auth.AuthCoordinator
import club.cydefen.app.auth.AuthLoginWindow
import club.cydefen.app.auth.AuthOrigin
import club.cydefen.app.auth.AuthOutcome
import club.cydefen.app.auth.EncryptedSessionVault
import club.cydefen.app.auth.HttpsAuthTransport
import club.cydefen.app.auth.WebViewAuthCookies

import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.concurrent.Executors

/**
 * Sets the status bar to reappear transiently on swipe, then hides it; nothing happens when the
 * window has no insets controller.
 */
internal fun Window.hideStatusBarUntilSwipe() {
    insetsController?.apply {
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsets.Type.statusBars())
    }
}

// Hides the status bar; a swipe from the edge shows it again transiently.
@JvmName("hideStatusBarUntilSwipeOf")
internal fun hideStatusBarUntilSwipe(window: Window) {
    // A null insets controller makes this a no-op.
    window.insetsController?.let { controller ->
        controller.hide(WindowInsets.Type.statusBars())
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

class MainActivity : Activity() {

    /**
     * These lateinit members are all assigned in onCreate; pendingPopupCount checks isInitialized
     * because it can be read before popups exists.
     */
    private lateinit var authentication: AuthOrigin
    private lateinit var policy: NavigationPolicy
    private lateinit var payment: PaymentPolicy
    private lateinit var factory: WebViewFactory
    private lateinit var popups: PopupController
    private lateinit var diagnostics: Diagnostics
    internal lateinit var ui: PrototypeUi
        private set
    /**
     * Null before the first successful installMainView and after releaseCrashedView or onDestroy;
     * navigate recreates the view on demand.
     */
    internal var currentWebView: WebView? = null
        private set
    internal lateinit var navigationClient: MainWebViewClient
        private set
    /**
     * The first home navigation, deferred until the first auth outcome other than LoginReady;
     * authenticationChanged takes and clears it once.
     */
    private var initialNavigation: (() -> Unit)? = null
    private var authWindow: AuthLoginWindow? = null
    private var authCoordinator: AuthCoordinator? = null
    /**
     * Lazy because authentication is only assigned in onCreate; it is first touched when
     * installMainView builds the navigation client.
     */
    private val trainingOrientation: TrainingOrientation by lazy {
        TrainingOrientation(this, authentication)
    }
    /**
     * Request codes that let onActivityResult tell an avatar-picker result from a CSV save-dialog
     * result.
     */
    private val avatarRequestCode = 4061
    private val csvRequestCode = 4062
    private val checkoutReturn = PaymentCheckoutReturn()
    /**
     * Main-looper handler for retryCheckoutIdentity. Its callbacks are removed on pause, on
     * destroy, on each verification and before each reschedule.
     */
    private val checkoutHandler = Handler(Looper.getMainLooper())
    /**
     * Re-runs identity restore only if a checkout return still waits for identity and no login is
     * in progress.
     */
    private val retryCheckoutIdentity = Runnable {
        if (checkoutReturn.awaitingIdentity && !authenticationPending) {
            authCoordinator?.restore()
        }
    }
    /**
     * The user id that was verified when navigate loaded the current page; null means no verified
     * user. Compared with authenticatedUser to gate CSV export, checkout returns and
     * account-switch detection.
     */
    private var pageOwner: Long? = null
    /**
     * The latest verified user id from a Ready outcome; it is cleared by anonymous outcomes and by
     * a pending logout.
     */
    private var authenticatedUser: Long? = null
    /**
     * True from LoginReady until Ready, cancelLogin, or an anonymous outcome with the login window
     * closed. While it is true, navigate refuses internal pages other than FIXTURE_HOME, and
     * onResume skips restore.
     */
    private var authenticationPending = false
    /**
     * True while the WebView is hidden behind a recovery or login mask. revealPage clears it, and
     * an afterLogout outcome also clears it before going home.
     */
    private var authMaskShown = false
    /**
     * Set when a fresh login starts a navigation; the login window stays open until that
     * navigation commits a document or fails.
     */
    private var loginHandoff = false
    /**
     * The address the login window opens on LoginReady. prepareLogin must set it first, because
     * authenticationChanged reads it through checkNotNull.
     */
    private var loginAddress: String? = null
    /**
     * The post-login target reported by the login window. completeAuthentication consumes it once
     * and uses it only if it is on the auth origin and is not a logout address.
     */
    private var loginDestination: String? = null
    /**
     * CSV text held while the save dialog is open. A non-null value blocks another export, and it
     * is cleared as soon as the result arrives.
     */
    private var pendingCsv: String? = null
    /**
     * The single outstanding file-chooser callback; finishAvatarSelection answers it and clears
     * it, so each callback is answered once.
     */
    private var avatarCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set once a WebView has been created, so onStop flushes cookies only after the cookie store
     * has been in use.
     */
    private var cookieStoreReady = false
    /**
     * Counts documentLoaded calls for the current WebView; callbacks from stale views are not
     * counted.
     */
    internal var documentCompletions = 0
        private set
    internal val pendingPopupCount: Int
        get() = if (::popups.isInitialized) popups.pendingCount else 0
    internal var externalLauncherForTesting: ((Uri) -> Boolean)? = null

    /**
     * Builds the policies before Diagnostics and the UI because both depend on them, then creates
     * the WebView. If creation fails, a recovery screen is already shown, and authentication, back
     * handling and navigation are all skipped.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is laid out edge to edge; configuration and multi-window changes ask the root
        // view to reapply insets.
        window.setDecorFitsSystemWindows(false)
        authentication = AuthOrigin(AuthOrigin.WEBSITE, BuildConfig.APP_AUTH_ENABLED)
        payment = PaymentPolicy(
            BuildConfig.PAYMENT_TEST_ENABLED,
            authentication,
            BuildConfig.PAYMENT_BROWSER_SANDBOX,
            BuildConfig.WEBSITE_BUSINESS_ENABLED
        )
        policy = NavigationPolicy(
            BuildConfig.FIXTURES_ENABLED,
            authentication,
            BuildConfig.PAYMENT_TEST_ENABLED,
            BuildConfig.PAYMENT_BROWSER_SANDBOX,
            BuildConfig.WEBSITE_BUSINESS_ENABLED,
            BuildConfig.TRAINING_TEST_ENABLED
        )
        diagnostics = Diagnostics(this, policy)
        factory = WebViewFactory(this)
        // The logout action clears any checkout return and closes the login window before asking
        // the coordinator to log out.
        ui = PrototypeUi(
            this,
            goHome = { navigate(homeAddress()) },
            goFixtures = { navigate(NavigationPolicy.FIXTURE_HOME) },
            login = { prepareLogin() },
            logout = {
                checkoutReturn.clear()
                authWindow?.close()
                authCoordinator?.logout()
            },
            recoverPayment = { navigate(authentication.origin + "/payment/success/") },
            recoverTraining = { navigate(authentication.origin + "/training/recovery") }
        )
        diagnostics.record("activity_created_api_${Build.VERSION.SDK_INT}")
        if (!installMainView()) return
        window.hideStatusBarUntilSwipe()
        installAuthentication()
        registerBackNavigation()
        // A true flag means the previous run ended while a tracked training or payment page was
        // open, without a finishing onDestroy to clear it. The user gets a recovery prompt and
        // nothing loads, and initialNavigation stays null, so later auth outcomes do not load a
        // page either.
        val preferences = getPreferences(MODE_PRIVATE)
        if (preferences.getBoolean(interruptionKey(), false)) {
            ui.showRecovery(
                "页面运行已中断。请先查看原训练或订单，再决定是否继续操作。"
            )
            diagnostics.record("process_recovery_prompt")
            return
        }
        // With authentication on, the home load waits for the first auth outcome, so the first
        // page loads with a known identity; without it, the page loads now.
        if (authentication.enabled) {
            initialNavigation = { navigate(homeAddress()) }
        } else {
            navigate(homeAddress())
        }
    }

    /**
     * Entry point for explicit navigation from the UI, the WebView client and popups. Login and
     * logout addresses on the auth origin go to the auth flow instead of loading; everything else
     * is classified by NavigationPolicy.
     */
    internal fun navigate(address: String) {
        if (authentication.enabled && authentication.isLogin(address)) {
            prepareLogin(address)
            return
        }
        if (authentication.enabled && authentication.isLogout(address)) {
            checkoutReturn.clear()
            authCoordinator?.logout()
            return
        }
        when (policy.classify(address)) {
            Destination.INTERNAL -> {
                // While a login is pending, the masked page must not be replaced, so only
                // FIXTURE_HOME gets through.
                if (authenticationPending &&
                    address != NavigationPolicy.FIXTURE_HOME
                ) {
                    ui.notify("登录尚未核验并安全保存，请先完成登录或明确退出；原页面已保留。")
                    return
                }
                // Recreates the WebView if it crashed earlier, and stops if recreation fails.
                if (currentWebView == null && !installMainView()) return
                // commit is synchronous, so the interruption flag is on disk before the load
                // starts. The flag is true only for tracked training and payment pages and is
                // reset to false for any other internal page.
                val marked = getPreferences(MODE_PRIVATE)
                    .edit()
                    .putBoolean(interruptionKey(), tracksInterruption(address))
                    .commit()
                // If the flag cannot be saved the page is not loaded, so a tracked page never runs
                // without its recovery marker.
                if (!marked) {
                    showNavigationError("无法保存页面运行标记，已停止加载。")
                    diagnostics.record("navigation_marker_write_failed")
                    return
                }
                // A new explicit navigation abandons any pending checkout return and open popups.
                checkoutReturn.clear()
                popups.cancelForNavigation()
                ui.hideRecovery()
                ui.progress.visibility = View.VISIBLE
                currentWebView?.visibility = View.VISIBLE
                diagnostics.record("explicit_navigation", address)
                // The page is attributed to whoever is verified at this moment, which may be
                // nobody.
                if (authentication.enabled) pageOwner = authenticatedUser
                currentWebView?.loadUrl(address)
            }

            Destination.EXTERNAL -> openExternal(address)
            else -> {
                // BLANK and REJECTED destinations are only logged and reported to the user.
                diagnostics.record("navigation_rejected", address)
                ui.notify("此地址或协议无法在 CydeFen 中打开。")
            }
        }
    }

    /**
     * Takes the provider's major version from the part of versionName before the first dot, so
     * 120.0.6099.230 gives 120. A missing package, a non-numeric prefix or a major below
     * MINIMUM_WEBVIEW_MAJOR shows recovery and returns false. A RuntimeException from the query is
     * handled the same way.
     */
    private fun checkProvider(): Boolean {
        return try {
            val webViewPackage = WebView.getCurrentWebViewPackage()
            val major = webViewPackage?.versionName?.substringBefore('.')?.toIntOrNull()
            diagnostics.record("webview_major_${major ?: "missing"}")
            if (major == null || major < BuildConfig.MINIMUM_WEBVIEW_MAJOR) {
                ui.showRecovery("请先安装或更新 Android System WebView／Chrome，再重新打开 CydeFen。")
                false
            } else true
        } catch (failure: RuntimeException) {
            diagnostics.record("webview_provider_failed", failure = failure)
            ui.showRecovery("网页内核初始化失败，请检查 Android System WebView。")
            false
        }
    }

    /**
     * Creates the main WebView, wires its client and chrome client, and adds it at index 0 of
     * ui.content. Called from onCreate and again from navigate after a crash; navigationClient and
     * popups are rebuilt on each call. Returns false, with recovery shown, on a provider or
     * creation failure.
     */
    private fun installMainView(): Boolean {
        if (!checkProvider()) return false
        return try {
            val webView = factory.create()
            // Appends an app token to the provider's default user agent.
            webView.settings.userAgentString = "${webView.settings.userAgentString} CydeFenAdminCsv/1"
            val requests = PrototypeRequestGuard(
                authentication,
                paymentTest = BuildConfig.PAYMENT_TEST_ENABLED,
                trainingTest = BuildConfig.TRAINING_TEST_ENABLED,
                browserSandbox = BuildConfig.PAYMENT_BROWSER_SANDBOX,
                websiteBusiness = BuildConfig.WEBSITE_BUSINESS_ENABLED
            )
            // authenticationExpired triggers a restore only when no login is under way, so a
            // running login is not restarted.
            navigationClient = MainWebViewClient(
                policy = policy,
                guard = requests,
                fixtures = FixtureContent(this),
                diagnostics = diagnostics,
                navigate = { navigate(it) },
                failed = { showNavigationError(it) },
                rendererGone = { releaseCrashedView(it) },
                loaded = { documentLoaded(it) },
                authenticationExpired = { if (!authenticationPending) authCoordinator?.restore() },
                committed = { showAuthenticatedDocument(it) },
                trainingOrientation = trainingOrientation
            )
            // The progress callback hides the progress bar once it reaches 100.
            popups = PopupController(
                factory = factory,
                host = ui.popupHost,
                policy = policy,
                diagnostics = diagnostics,
                navigate = { navigate(it) },
                notice = { ui.notify(it) },
                progress = { ui.progress.apply { progress = it; if (it == 100) visibility = View.GONE } },
                chooseFile = { view, callback, parameters ->
                    chooseProfileAvatar(view, callback, parameters)
                },
                saveAdminCsv = { view, source, csv -> saveAdminCsv(view, source, csv) }
            )
            // The clients are attached before the view is added and before it becomes
            // currentWebView.
            webView.webViewClient = navigationClient
            webView.webChromeClient = popups
            ui.content.addView(
                webView,
                0,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            currentWebView = webView
            cookieStoreReady = true
            true
        } catch (failure: RuntimeException) {
            diagnostics.record("webview_create_failed", failure = failure)
            ui.showRecovery("网页内核创建失败，已停止加载。")
            false
        }
    }

    /**
     * True only for the current WebView when it shows an auth-origin page whose encoded path is
     * exactly /user_center/. A query string does not matter, but /user_center without the trailing
     * slash fails.
     */
    private fun isProfilePage(view: WebView?): Boolean {
        val address = view?.url ?: return false
        if (view != currentWebView || !authentication.owns(address)) return false
        return Uri.parse(address).encodedPath == "/user_center/"
    }

    /**
     * Handles only a single-file open request that accepts an image type on the profile page, and
     * returns false otherwise. A second request while one is pending is answered with null at once
     * and still returns true. If no picker app exists, the pending callback is answered with null.
     */
    fun chooseProfileAvatar(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        parameters: WebChromeClient.FileChooserParams
    ): Boolean {
        if (!isProfilePage(view) ||
            parameters.mode != WebChromeClient.FileChooserParams.MODE_OPEN ||
            parameters.acceptTypes.none { it.startsWith("image/") }
        ) return false
        if (avatarCallback != null) {
            callback.onReceiveValue(null)
            return true
        }
        avatarCallback = callback
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
        try {
            startActivityForResult(intent, avatarRequestCode)
        } catch (_: ActivityNotFoundException) {
            finishAvatarSelection(null)
            ui.notify("无法打开系统图片选择器。")
        }
        return true
    }

    /**
     * Clears the field before invoking the callback, so it is answered once and a new request can
     * start; a null image reports that nothing was chosen.
     */
    private fun finishAvatarSelection(image: Uri?) {
        val pending = avatarCallback
        avatarCallback = null
        pending?.onReceiveValue(image?.let { arrayOf(it) })
    }

    /**
     * Opens a system save dialog for CSV from an admin page. It requires the current WebView, a
     * verified user who also owns the page, no pending login or mask, and no export already open.
     * The source and the page must both be on the auth origin with the same encoded path. The path
     * picks the file name, so /manager_account_info/ suggests accounts.csv; unlisted paths return
     * false.
     */
    fun saveAdminCsv(view: WebView, source: String, csv: String): Boolean {
        val destination = view.url ?: return false
        if (view != currentWebView ||
            authenticatedUser == null ||
            pageOwner != authenticatedUser ||
            authenticationPending ||
            authMaskShown ||
            pendingCsv != null ||
            !authentication.owns(source) ||
            !authentication.owns(destination)
        )
            return false
        val path = Uri.parse(destination).encodedPath
        if (Uri.parse(source).encodedPath != path) return false
        val id = when (path) {
            "/search_order_log/" -> "order-log"
            "/order_log/" -> "order-log"
            "/user_training_query/" -> "user-training-query"
            "/announcements/" -> "announcement-management"
            "/manager_account_info/", "/account_info/" -> "accounts"
            "/manager_asset_info/", "/asset_changes/" -> "asset-changes"
            "/commision_calc/" -> "commission-health"
            else -> return false
        }
        val save = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("text/csv")
            .putExtra(Intent.EXTRA_TITLE, "$id.csv")
        // pendingCsv is stored only after the dialog has launched, so a launch failure leaves no
        // export open.
        return try {
            startActivityForResult(save, csvRequestCode)
            pendingCsv = csv
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    @Deprecated("Uses the platform Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // pendingCsv is cleared whatever the outcome. A cancelled dialog is silent, while missing
        // text or a non-content destination asks the user to export again.
        if (requestCode == csvRequestCode) {
            val content = pendingCsv
            pendingCsv = null
            val destination = data?.data
            if (resultCode != RESULT_OK) return
            if (content == null || destination == null ||
                destination.scheme != ContentResolver.SCHEME_CONTENT
            ) {
                ui.notify("导出已中断，请返回表格重新导出。")
                return
            }
            // Writes on a new thread in truncating write mode. A null stream counts as an
            // IOException, and every outcome is reported back on the UI thread.
            Thread {
                try {
                    contentResolver.openOutputStream(destination, "wt")?.let { stream ->
                        BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8)).use {
                            it.write(content)
                        }
                    } ?: throw IOException()
                    runOnUiThread { ui.notify("CSV 已保存") }
                } catch (_: IOException) {
                    runOnUiThread { ui.notify("CSV 保存失败，请重新导出。") }
                } catch (_: SecurityException) {
                    runOnUiThread { ui.notify("无法写入所选文件，请重新选择位置。") }
                }
            }.start()
            return
        }
        // Avatar results are ignored when no callback is outstanding.
        if (requestCode != avatarRequestCode || avatarCallback == null) return
        // The image is accepted only for an OK result with a content URI, only while the profile
        // page is still current, and only if the resolver reports an image MIME type. Any other
        // case, including a SecurityException, answers the callback with null.
        val candidate = data?.data?.takeIf {
            resultCode == RESULT_OK &&
                it.scheme == ContentResolver.SCHEME_CONTENT &&
                isProfilePage(currentWebView)
        }
        val selected = candidate?.takeIf {
            try {
                contentResolver.getType(it)?.startsWith("image/") == true
            } catch (_: SecurityException) {
                false
            }
        }
        finishAvatarSelection(selected)
    }

    /**
     * Re-checks the classification, so the retry actions can open only an EXTERNAL address.
     * Payment-provider addresses open SimulatedPaymentActivity in this package when checkout is
     * simulated, and otherwise open the browser with a new-tab extra. Other addresses open with
     * ACTION_VIEW and the browsable category.
     */
    private fun openExternal(address: String) {
        if (policy.classify(address) != Destination.EXTERNAL) return
        val uri = Uri.parse(address)
        val paymentAddress = payment.ownsProvider(address)
        try {
            val launch = externalLauncherForTesting
            check(launch == null) { "External launcher injection is debug-only" }
            if (paymentAddress && payment.simulatedCheckout) {
                startActivity(
                    Intent()
                        .setClassName(
                            packageName,
                            "club.cydefen.app.SimulatedPaymentActivity"
                        )
                        .putExtra("payment_address", address)
                )
            } else {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                if (paymentAddress) intent.putExtra("create_new_tab", true)
                startActivity(intent)
            }
            // After a payment launch, the checkout return is tied to the verified user only if
            // that user owns the page; otherwise it gets null.
            if (paymentAddress) {
                val returnUser = authenticatedUser?.takeIf { pageOwner == it }
                checkoutReturn.opened(returnUser)
                if (!payment.simulatedCheckout) {
                    ui.notify("已打开收银页。如果浏览器没有返回 App，请从最近任务切回 CydeFen。")
                }
            }
            diagnostics.record("external_browser_opened", address)
        } catch (failure: ActivityNotFoundException) {
            diagnostics.record("external_browser_unavailable", address, failure = failure)
            val message = if (paymentAddress) {
                "未找到可打开此链接的浏览器。原订单保持不变，请勿重复创建。"
            } else {
                "未找到可打开此链接的浏览器。"
            }
            ui.notify(message) { openExternal(address) }
        } catch (failure: SecurityException) {
            diagnostics.record("external_browser_denied", address, failure = failure)
            val message = if (paymentAddress) {
                "系统阻止了浏览器跳转。可重试打开原链接，请勿重新下单。"
            } else {
                "系统阻止了浏览器跳转，可重试打开原链接。"
            }
            ui.notify(message) { openExternal(address) }
        }
    }

    /**
     * Ignores callbacks from views other than the current one. Rewrites the interruption flag for
     * the URL actually loaded, using apply because the page is already showing. A page reached
     * inside the WebView, for example by a link, therefore updates the flag too.
     */
    private fun documentLoaded(view: WebView) {
        if (view != currentWebView) return
        documentCompletions += 1
        view.url?.let { trainingOrientation.documentChanged(view, it) }
        diagnostics.record("document_completed", view.url)
        view.url?.let {
            getPreferences(MODE_PRIVATE)
                .edit()
                .putBoolean(interruptionKey(), tracksInterruption(it))
                .apply()
        }
        ui.progress.visibility = View.GONE
    }

    /**
     * Ends a login handoff. The first document committed in the current WebView after the
     * post-login navigation reveals the page and closes the login window; later commits do
     * nothing.
     */
    fun showAuthenticatedDocument(view: WebView) {
        if (!loginHandoff || view != currentWebView) return
        loginHandoff = false
        revealPage()
        authWindow?.close()
        diagnostics.record("authenticated_document_shown", view.url)
    }

    /**
     * Also ends any login handoff and closes the login window before showing the error.
     */
    fun showNavigationError(message: String) {
        trainingOrientation.release()
        if (loginHandoff) {
            loginHandoff = false
            authWindow?.close()
        }
        ui.showRecovery(message)
    }

    private fun interruptionKey(): String = "business_page_open"

    /**
     * Only auth-origin pages count: the path /training exactly, any path under /payment/checkout/,
     * /payment/success/ and /payment/cancel/. For example, /training/recovery is not tracked.
     */
    private fun tracksInterruption(address: String): Boolean {
        if (!authentication.owns(address)) return false
        val path = Uri.parse(address).path.orEmpty()
        return path == "/training" || path.startsWith("/payment/checkout/") ||
            path == "/payment/success/" || path == "/payment/cancel/"
    }

    private fun homeAddress(): String =
        if (authentication.enabled) authentication.origin + "/" else NavigationPolicy.HOME

    /**
     * Runs only with authentication enabled. Builds the coordinator over an encrypted vault,
     * WebView cookies, an HTTPS transport and one background thread, with a dispatch that posts
     * each action to the main looper. The login window may verify only once cookies.current() is
     * non-null. On completion it stores the destination before asking the coordinator to finish
     * the login.
     */
    private fun installAuthentication() {
        if (!authentication.enabled) return
        val mainThread = Handler(Looper.getMainLooper())
        val origin = authentication.origin
        val cookieManager = CookieManager.getInstance()
        val cookies = WebViewAuthCookies(origin, cookieManager)
        val vault = EncryptedSessionVault(this, authentication.origin)
        val transport = HttpsAuthTransport(authentication)
        val executor = Executors.newSingleThreadExecutor()
        authCoordinator = AuthCoordinator(
            authentication,
            vault,
            cookies,
            transport,
            executor,
            dispatch = { action -> mainThread.post { action() } },
            changed = { authenticationChanged(it) },
            failed = { failure -> diagnostics.record("auth_operation_failed", failure = failure) }
        )
        authWindow = AuthLoginWindow(
            activity = this,
            origin = authentication,
            factory = factory,
            cancelled = { cancelLogin() },
            canVerify = { cookies.current() != null },
            completed = { destination ->
                loginDestination = destination
                authCoordinator?.completeLogin()
            }
        )
    }

    /**
     * Ignored while a login is pending. The default address adds a re-authentication query flag,
     * and the address is stored for the LoginReady outcome, which opens it.
     */
    private fun prepareLogin(address: String = "${authentication.origin}/login/?app_reauth=1") {
        if (authenticationPending) return
        loginAddress = address
        checkoutReturn.clear()
        authCoordinator?.prepareLogin()
    }

    /**
     * Clears all login state. A page loaded without an owner is revealed at once, while an owned
     * page stays masked until restore reports; the restore discards the login cookie.
     */
    fun cancelLogin() {
        loginHandoff = false
        authenticationPending = false
        loginDestination = null
        if (pageOwner == null) revealPage()
        authCoordinator?.restore(discardLoginCookie = true)
    }

    /**
     * Does nothing unless the page is masked.
     */
    private fun revealPage() {
        if (!authMaskShown) return
        currentWebView?.visibility = View.VISIBLE
        ui.hideRecovery()
        authMaskShown = false
    }

    /**
     * Cancels any scheduled identity recheck and tells checkoutReturn which user is verified. The
     * page gets a resumed event only when the checkout return is in the foreground and the page
     * belongs to this user.
     */
    private fun notifyVerifiedPage(userId: Long) {
        checkoutHandler.removeCallbacks(retryCheckoutIdentity)
        val queryOriginalOrder = checkoutReturn.verified(userId)
        if (!checkoutReturn.foreground || pageOwner != userId) return
        currentWebView?.evaluateJavascript(
            "window.dispatchEvent(new Event('cydefen-app-resumed'));",
            null
        )
        if (queryOriginalOrder) diagnostics.record("checkout_original_lookup_requested")
    }

    /**
     * Schedules one delayed restore for a retryable failure, replacing any earlier one. Retries
     * stop once nextRetryDelay returns null.
     */
    private fun retryCheckoutVerification(outcome: AuthOutcome.Unavailable) {
        if (!outcome.retryableVerification) return
        val delay = checkoutReturn.nextRetryDelay() ?: return
        checkoutHandler.removeCallbacks(retryCheckoutIdentity)
        checkoutHandler.postDelayed(retryCheckoutIdentity, delay)
        diagnostics.record("checkout_identity_recheck_scheduled")
    }

    /**
     * LoginReady masks the page, opens the login window and leaves initialNavigation untouched.
     * Any other outcome takes and clears the deferred first navigation; it runs unless the outcome
     * is Unavailable with a pending logout, in which case it is dropped.
     */
    private fun authenticationChanged(outcome: AuthOutcome) {
        when (outcome) {
            AuthOutcome.LoginReady -> {
                authenticationPending = true
                authMaskShown = true
                currentWebView?.visibility = View.INVISIBLE
                authWindow?.open(checkNotNull(loginAddress))
                return
            }

            is AuthOutcome.Ready -> completeAuthentication(outcome)
            is AuthOutcome.Anonymous -> showAnonymousPage(outcome)
            is AuthOutcome.Unavailable -> showAuthFailure(outcome)
        }
        val continuation = initialNavigation
        initialNavigation = null
        if ((outcome !is AuthOutcome.Unavailable || !outcome.pendingLogout) && continuation != null) {
            continuation()
        }
    }

    /**
     * authenticationPending is cleared first, so the post-login navigate below is not refused.
     * previousOwner is captured before an anonymous page is adopted by the verified user.
     */
    private fun completeAuthentication(outcome: AuthOutcome.Ready) {
        authenticationPending = false
        val previousOwner = pageOwner
        authenticatedUser = outcome.identity.userId
        notifyVerifiedPage(outcome.identity.userId)
        if (pageOwner == null) {
            pageOwner = authenticatedUser
        }
        val destination = loginDestination
        loginDestination = null
        val passwordChange = authentication.isPasswordChangeForm(currentWebView?.url)
        // A fresh login on an anonymous page, or from the password-change form, starts a handoff.
        // It navigates to the stored destination if that is usable, and otherwise home; a password
        // change always goes home. The login window stays open until that document commits.
        if (outcome.fromLogin && (previousOwner == null || passwordChange)) {
            loginHandoff = true
            val target = when {
                passwordChange -> null
                destination == null -> null
                !authentication.owns(destination) -> null
                authentication.isLogout(destination) -> null
                else -> destination
            } ?: homeAddress()
            navigate(target)
            return
        }
        authWindow?.close()
        // A page owned by a different user stays hidden behind an account-switched notice.
        if (previousOwner != null && authenticatedUser != previousOwner) {
            currentWebView?.visibility = View.INVISIBLE
            ui.showRecovery("账号已切换。请返回首页查看当前账号。")
            return
        }
        // After a login, or when the page was masked, the page is revealed and told about the
        // change through an event.
        if (outcome.fromLogin || authMaskShown) {
            revealPage()
            currentWebView?.evaluateJavascript(
                "window.dispatchEvent(new Event('cydefen-auth-changed'));",
                null
            )
        }
    }

    /**
     * Login stays pending only while the login window is still showing. A lost key drops ownership
     * and the deferred navigation and masks the page with a login prompt. A finished logout drops
     * ownership and goes home. An expired session masks an owned page and sends it an event, while
     * a page without an owner stays visible.
     */
    private fun showAnonymousPage(outcome: AuthOutcome.Anonymous) {
        authenticationPending = authWindow?.showing == true
        checkoutReturn.clear()
        authenticatedUser = null
        if (outcome.keyLost) {
            initialNavigation = null
            pageOwner = null
            authMaskShown = true
            currentWebView?.visibility = View.INVISIBLE
            ui.showRecovery(outcome.message, needsLogin = true)
            return
        }
        if (authenticationPending) authWindow?.message(outcome.message)
        if (outcome.afterLogout) {
            pageOwner = null
            authMaskShown = false
            navigate(homeAddress())
            return
        }
        if (pageOwner != null) {
            authMaskShown = true
            currentWebView?.visibility = View.INVISIBLE
            ui.showRecovery(outcome.message, needsLogin = true)
            currentWebView?.evaluateJavascript(
                "window.dispatchEvent(new Event('cydefen-auth-expired'));",
                null
            )
        }
    }

    private fun showAuthFailure(outcome: AuthOutcome.Unavailable) {
        // The message goes to the login window when it is open; otherwise it becomes a notice,
        // unless the page is masked or a logout is pending.
        if (authWindow?.showing == true) {
            authWindow?.message(outcome.message)
        } else if (!authMaskShown && !outcome.pendingLogout) {
            ui.notify(outcome.message)
        }
        // A pending logout masks the page and offers 重试退出. authenticatedUser is cleared so
        // exports and checkout returns stop matching.
        if (outcome.pendingLogout) {
            checkoutReturn.clear()
            authenticatedUser = null
            currentWebView?.visibility = View.INVISIBLE
            ui.showRecovery(outcome.message, pendingLogout = true)
            authMaskShown = true
        } else if (authMaskShown && !authenticationPending) {
            ui.showRecovery(outcome.message, needsLogin = true)
        }
        // A retry is considered for every Unavailable outcome, whether or not a logout is pending.
        retryCheckoutVerification(outcome)
    }

    /**
     * Handles the renderer exit of the current view. It answers a pending avatar pick with null,
     * drops the checkout return and popups, then detaches and destroys the view before showing
     * recovery. currentWebView is null afterwards, so the next internal navigate builds a new
     * view.
     */
    private fun releaseCrashedView(view: WebView) {
        if (view != currentWebView) return
        finishAvatarSelection(null)
        checkoutReturn.clear()
        popups.dispose()
        ui.content.removeView(view)
        currentWebView = null
        view.destroy()
        showNavigationError("网页运行进程已退出。请先查看原订单或原训练。")
    }

    /**
     * On API 33 and later, back gestures arrive through this callback; below API 36, onKeyDown and
     * onKeyUp also handle the BACK key.
     */
    private fun registerBackNavigation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { goBack() }
        }
    }

    /**
     * Steps back in WebView history only when history exists and no recovery screen is visible;
     * otherwise the activity finishes.
     */
    private fun goBack() {
        val current = currentWebView
        diagnostics.record("back_requested_history_${current?.canGoBack() == true}_recovery_${ui.recoveryVisible}")
        if (current != null && current.canGoBack() && !ui.recoveryVisible) {
            current.goBack()
        } else {
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The BACK press is consumed on key down and only tracked, so goBack runs once, on the
        // matching key up, and not for repeats or cancelled presses.
        if (Build.VERSION.SDK_INT < 36 &&
            keyCode == KeyEvent.KEYCODE_BACK
        ) {
            if (event.repeatCount == 0) event.startTracking()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Suppress("DEPRECATION")
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (Build.VERSION.SDK_INT < 36 &&
            keyCode == KeyEvent.KEYCODE_BACK &&
            event.isTracking &&
            !event.isCanceled
        ) {
            goBack()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ui.root.requestApplyInsets()
        diagnostics.record("configuration_changed_${newConfig.orientation}")
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        diagnostics.record("multi_window_$isInMultiWindowMode")
        ui.root.requestApplyInsets()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("requires_explicit_recovery", true)
        super.onSaveInstanceState(outState)
    }

    /**
     * Resumes the WebView and checkout tracking, then asks the coordinator to re-check identity.
     * The check is skipped while a login is pending, or when a page with no owner shows the guest
     * verification form.
     */
    override fun onResume() {
        super.onResume()
        currentWebView?.onResume()
        checkoutReturn.resumed()
        val guestVerification = pageOwner == null && authenticatedUser == null &&
            authentication.isGuestVerificationForm(currentWebView?.url)
        if (!authenticationPending && !guestVerification) {
            authCoordinator?.restore()
        }
        if (::diagnostics.isInitialized) {
            diagnostics.record("activity_resumed_no_reload")
        }
    }

    override fun onPause() {
        // A scheduled identity recheck is dropped when the activity leaves the foreground.
        checkoutReturn.paused()
        checkoutHandler.removeCallbacks(retryCheckoutIdentity)
        currentWebView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Cookies are flushed to storage on stop, but only once a WebView has been created.
        if (cookieStoreReady) {
            CookieManager.getInstance().flush()
        }
        super.onStop()
        diagnostics.record("activity_stopped_cookies_flushed")
    }

    /**
     * Answers a pending avatar pick, stops orientation handling and retries, and closes the auth
     * window and coordinator before destroying the popups and the WebView.
     */
    override fun onDestroy() {
        finishAvatarSelection(null)
        trainingOrientation.release()
        checkoutHandler.removeCallbacks(retryCheckoutIdentity)
        authWindow?.close()
        authCoordinator?.close()
        authCoordinator = null
        if (::popups.isInitialized) popups.dispose()
        currentWebView?.let {
            ui.content.removeView(it)
            it.destroy()
        }
        currentWebView = null
        // The interruption flag is cleared only when the activity is finishing; a destroy for any
        // other reason keeps it for the next launch's recovery prompt.
        if (isFinishing) {
            getPreferences(MODE_PRIVATE).edit().putBoolean(interruptionKey(), false).apply()
        }
        super.onDestroy()
    }
}
