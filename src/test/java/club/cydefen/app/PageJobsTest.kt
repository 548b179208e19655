/*
 * Drives MainActivity under Robolectric through AppHarness. The tests call the WebView client and
 * chrome client methods themselves, as the engine would, and play the system's part through shadow
 * activity results, toasts and looper time. A PortalSite is started only by tests that need a
 * signed-in person, and it is closed after every test. Each test checks what the person sees
 * through shown(), what the main view loaded and which intents the activity started. The logging
 * and checkout tests also read the lines of prototype-events.jsonl.
 */
package club.cydefen.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import club.cydefen.app.AppHarness.SITE
import club.cydefen.app.AppHarness.client
import club.cydefen.app.AppHarness.finishLoad
import club.cydefen.app.AppHarness.launch
import club.cydefen.app.AppHarness.loaded
import club.cydefen.app.AppHarness.press
import club.cydefen.app.AppHarness.request
import club.cydefen.app.AppHarness.settle
import club.cydefen.app.AppHarness.shown
import club.cydefen.app.AppHarness.tap
import club.cydefen.app.stubs.AndroidKeyStoreStandIn
import club.cydefen.app.stubs.PortalSite
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 3, 4, 5 and 10 to 17: the engine and the system play their part, the app its own. */
@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    /**
     * Closed after every test by stop().
     */
    private val site = PortalSite()

    @After
    fun stop() = site.close()

    /**
     * Launches the app and plays the engine finishing the home page, so each test starts from a
     * loaded main view.
     */
    private fun home(): MainActivity = launch().get().also { finishLoad(it, "$SITE/") }

    /**
     * The chrome client the activity set on its current main view; the popup, picker and prompt
     * tests call it directly.
     */
    private fun chrome(activity: MainActivity): WebChromeClient = shadowOf(activity.currentWebView!!).webChromeClient

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** A person signed in on the site earlier; the app starts with that session's cookie. */
    private fun signedIn(): org.robolectric.android.controller.ActivityController<MainActivity> {
        AndroidKeyStoreStandIn.install()
        // Registers an admin, which the CSV test needs, and puts the site's session id into the
        // sessionid cookie before launch, so the app finds it at start.
        site.register("ada", "secret", "admin")
        site.start()
        CookieManager.getInstance().setCookie(SITE, "sessionid=${site.signIn("ada", "secret")}; Path=/; Secure")
        return launch().also { finishLoad(it.get(), "$SITE/") }
    }

    @Test
    fun interruptedTrackedPageAsksBeforeHome() {
        // The first run ends through finish() after opening a training page; the second is torn
        // down without finish() while it is on a checkout page. Only the third launch is checked:
        // it must show the interruption message and load nothing until the person chooses.
        val finished = launch()
        finishLoad(finished.get(), "$SITE/")
        tap(finished.get(), "$SITE/training")
        finished.get().finish()
        finished.pause().stop().destroy()
        val died = launch()
        finishLoad(died.get(), "$SITE/")
        tap(died.get(), "$SITE/payment/checkout/pro")
        died.pause().stop().destroy()
        val activity = launch().get()
        settle()
        assertTrue(shown(activity).contains("页面运行已中断。请先查看原训练或订单，再决定是否继续操作。"))
        assertNull(loaded(activity))
        // The labelled button loads the recovery page under /training, not the home page.
        press(activity, "查看原训练")
        assertEquals("$SITE/training/recovery", loaded(activity))
    }

    @Test
    fun linksStayInTheAppGoToTheBrowserOrAreRefused() {
        val activity = home()
        // An own-site link is not overridden, so tap loads and finishes it in the main view.
        assertFalse(tap(activity, "$SITE/announcements/"))
        // An allowed external link without a gesture is swallowed: it is overridden, but no
        // activity is started.
        assertTrue(tap(activity, "https://www.binance.com/join", gesture = false))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(tap(activity, "https://www.binance.com/join"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.binance.com/join", browser.dataString)
        // Plain http, another host and a non-default port each get the refusal toast;
        // ShadowToast.reset clears the previous toast so toast() reads the one for this address.
        for (address in listOf("http://portal.example/", "https://other.example/", "https://portal.example:8443/")) {
            ShadowToast.reset()
            assertTrue(tap(activity, address))
            assertEquals("此地址或协议无法在 CydeFen 中打开。", toast())
        }
        // None of the refused or external links replaced the page in the main view.
        assertEquals("$SITE/announcements/", loaded(activity))
    }

    @Test
    fun writesTheAppDoesNotOfferAreAnsweredLocally() {
        val activity = home()
        val view = activity.currentWebView!!
        val client = client(view)
        // A sub-frame POST to a route the app does not offer is answered locally with a 403 JSON
        // response carrying the policy header, instead of reaching the network.
        val refused = client.shouldInterceptRequest(view, request("$SITE/api/v1/orders", "POST", mainFrame = false))!!
        assertEquals(403, refused.statusCode)
        assertEquals("application/json", refused.mimeType)
        assertEquals("route-unavailable", refused.responseHeaders["X-CydeFen-App-Policy"])
        // A null answer leaves the request to the engine; this write is allowed.
        assertNull(client.shouldInterceptRequest(view, request("$SITE/api/v1/content/feedback", "POST", mainFrame = false)))
        // A top-level GET of this path gets a local HTML page instead of the site's response.
        assertEquals("text/html", client.shouldInterceptRequest(view, request("$SITE/api/v1/asset_record"))!!.mimeType)
        // A main-frame navigation to the blocked write is overridden, and the unavailable screen
        // is shown.
        assertTrue(client.shouldOverrideUrlLoading(view, request("$SITE/api/v1/orders", "POST")))
        assertTrue(shown(activity).contains("此功能暂未在 App 开放，请返回上一页。"))
    }

    @Test
    fun loadErrorsOfTheCurrentPageShowTheirMessage() {
        val activity = home()
        val view = activity.currentWebView!!
        val client = client(view)
        // Plays an HTTP error for a given address and frame; the headers let one case carry the
        // policy header.
        fun status(code: Int, headers: Map<String, String> = emptyMap(), address: String = "$SITE/", main: Boolean = true) =
            client.onReceivedHttpError(view, request(address, mainFrame = main), WebResourceResponse("text/html", "UTF-8", code, "Status", headers, null))
        // A 500 for another address and a 404 for a sub-frame do not concern the current page, so
        // the recovery panel stays hidden.
        status(500, address = "$SITE/other/")
        status(404, main = false)
        assertFalse(activity.ui.recoveryVisible)
        status(404)
        assertTrue(shown(activity).contains("网站暂未提供此页面，请返回上一页。"))
        status(503)
        assertTrue(shown(activity).contains("网站服务暂时不可用，请稍后查看原记录。"))
        // The policy header is given in lower case here and is still recognised.
        status(403, mapOf("x-cydefen-app-policy" to "route-unavailable"))
        assertTrue(shown(activity).contains("此功能暂未在 App 开放，请返回上一页。"))
        // This address differs from the loaded one only by its fragment, and it still counts as
        // the current page.
        client.onReceivedError(view, request("$SITE/#top"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_TIMEOUT
            override fun getDescription() = "timeout"
        })
        assertTrue(shown(activity).contains("连接网站超时，请检查网络后再试。"))
        var cancelled = false
        val certificate = SslCertificate("portal.example", "nobody", "20260101000000Z", "20270101000000Z")
        // The handler records cancel; the app must cancel the load rather than proceed, and then
        // show the certificate failure message.
        client.onReceivedSslError(view, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, certificate, "$SITE/"))
        assertTrue(cancelled)
        assertTrue(shown(activity).contains("安全连接验证失败，已停止加载。"))
    }

    @Test
    fun popupsOnATapAreRoutedLikeLinks() {
        val activity = home()
        val view = activity.currentWebView!!
        // Opens a window the way the engine does: onCreateWindow receives a message carrying a
        // WebViewTransport, and the popup is whatever view the app put in it, taken only when the
        // call returned true.
        fun open(gesture: Boolean): WebView? {
            val transport = view.WebViewTransport()
            val opened = chrome(activity).onCreateWindow(view, false, gesture, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
            return transport.webView.takeIf { opened }
        }
        // Without a gesture the window is refused.
        assertNull(open(gesture = false))
        val popup = open(gesture = true)!!
        // The popup's first navigation is overridden, and the address loads in the main view
        // instead.
        assertTrue(client(popup).shouldOverrideUrlLoading(popup, request("$SITE/announcements/")))
        settle()
        assertEquals("$SITE/announcements/", loaded(activity))
        // A popup that never navigates stays pending; 30 seconds of looper time is enough for the
        // app to drop it.
        open(gesture = true)
        assertEquals(1, activity.pendingPopupCount)
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(0, activity.pendingPopupCount)
    }

    /**
     * Provider registered under the authority documents; it only reports a type, image/png for
     * paths ending in .png and text/plain for all others, which the picker test relies on.
     */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".png")) "image/png" else "text/plain"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun avatarPickerOnTheProfilePageHandsBackOnlyContentImages() {
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        val activity = home()
        val view = activity.currentWebView!!
        val images = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        // Off the profile page the chooser is refused and the callback is not called, since
        // answers ends up with exactly the four entries from the loop.
        assertFalse(chrome(activity).onShowFileChooser(view, callback, images))
        tap(activity, "$SITE/user_center/")
        // Four picks: a content image, a content text file, a file-scheme image and a cancel. Only
        // the first reaches the page; every other pick is answered with null, and each chooser
        // call gets exactly one answer.
        for (choice in listOf("content://documents/me.png", "content://documents/notes.txt", "file:///sdcard/me.png", null)) {
            assertTrue(chrome(activity).onShowFileChooser(view, callback, images))
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            assertEquals("image/*", picker.type)
            val result = if (choice == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(activity).receiveResult(picker, result, Intent().setData(choice?.let(Uri::parse)))
        }
        assertEquals(listOf(listOf(Uri.parse("content://documents/me.png")), null, null, null), answers)
    }

    @Test
    fun adminCsvIsSavedForTheVerifiedOwnerOfTheTable() {
        // Signed out, the prompt starts no save, even on the order log page.
        val signedOut = home()
        tap(signedOut, "$SITE/order_log/")
        assertNull(prompt(signedOut, "$SITE/order_log/", "a,b"))
        val activity = signedIn().get()
        tap(activity, "$SITE/order_log/")
        // Signed in, a prompt whose source is another page starts nothing.
        assertNull(prompt(activity, "$SITE/announcements/", "a,b"))
        val csv = "订单,金额\n1,9.50\n"
        val save = prompt(activity, "$SITE/order_log/", csv)!!
        // A second prompt while the first save is still open starts nothing.
        assertNull(prompt(activity, "$SITE/order_log/", csv))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.action)
        assertEquals("order-log.csv", save.getStringExtra(Intent.EXTRA_TITLE))
        val file = Uri.parse("content://documents/order-log.csv")
        val written = ByteArrayOutputStream()
        // The shadow resolver hands this stream to the app when it opens the chosen URI for
        // writing, so the saved bytes can be compared.
        shadowOf(activity.contentResolver).registerOutputStream(file, written)
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, Intent().setData(file))
        // Waits for the success toast; the stream must then hold the CSV exactly, encoded as
        // UTF-8.
        settle { toast() == "CSV 已保存" }
        assertEquals(csv, written.toString(Charsets.UTF_8))
    }

    /**
     * Plays the page calling prompt with the save marker as the message and the CSV as the default
     * text. Returns the save intent the app started, or null when it started none.
     */
    private fun prompt(activity: MainActivity, source: String, csv: String): Intent? {
        val result = JsPromptResult(object : JsResult.ResultReceiver {
            override fun onJsResultComplete(result: JsResult) = Unit
        })
        chrome(activity).onJsPrompt(activity.currentWebView!!, source, "CydeFen.saveAdminCsv", csv, result)
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    @Test
    fun checkoutReturnVerifiesAgainAndTellsThePage() {
        val controller = signedIn()
        val activity = controller.get()
        val view = activity.currentWebView!!
        // The checkout link opens in the browser with the new-tab extra, and a toast tells the
        // person how to come back.
        assertTrue(tap(activity, "https://pay.oxapay.com/abc"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals("https://pay.oxapay.com/abc", browser.dataString)
        assertTrue(browser.getBooleanExtra("create_new_tab", false))
        assertEquals("已打开收银页。如果浏览器没有返回 App，请从最近任务切回 CydeFen。", toast())
        // Leaving and returning makes the app verify again and send a resumed event to the page's
        // JavaScript.
        controller.pause().resume()
        settle { shadowOf(view).lastEvaluatedJavascript?.contains("cydefen-app-resumed") == true }
        // While the site is unreachable the check is tried again after 600 ms and 1600 ms, then stops.
        // The clock moves only once the main thread has handled each failure: a retry is queued
        // after the failure line, and the third failure's message is shown as a toast.
        tap(activity, "https://pay.oxapay.com/abc")
        // With the return armed by the tap above, stopping the site makes every check fail; the
        // toast count is reset so that only these failures are counted.
        site.stop()
        ShadowToast.reset()
        controller.pause().resume()
        settle { events(activity, "auth_operation_failed") == 1 && events(activity, "checkout_identity_recheck_scheduled") == 1 }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        settle { events(activity, "auth_operation_failed") == 2 && events(activity, "checkout_identity_recheck_scheduled") == 2 }
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
        settle { events(activity, "auth_operation_failed") == 3 && ShadowToast.shownToastCount() == 3 }
        // Ten more seconds bring no fourth try: three failures and two scheduled retries in all.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        settle()
        assertEquals(3, events(activity, "auth_operation_failed"))
        assertEquals(2, events(activity, "checkout_identity_recheck_scheduled"))
    }

    /** Matches the text, so a line the auth worker is still appending is never parsed. */
    private fun events(activity: Activity, name: String) =
        eventLines(activity).count { "\"event\":\"$name\"" in it }

    /**
     * Reads the app's event log in filesDir, one JSON object per line.
     */
    private fun eventLines(activity: Activity) = File(activity.filesDir, "prototype-events.jsonl").readLines()

    @Test
    fun trainingPageTurnsToLandscapeOnTheTappedGate() {
        val activity = home()
        val view = activity.currentWebView!!
        // Kept to check that leaving the training page restores the orientation it had.
        val before = activity.requestedOrientation
        tap(activity, "$SITE/frontend/white-training/session/")
        // Loading the training session page injects a script that mentions the request address.
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains(TrainingOrientation.REQUEST))
        // The engine asking about that address is the gate: the app overrides it and turns the
        // screen to sensor landscape.
        assertTrue(client(view).shouldOverrideUrlLoading(view, request(TrainingOrientation.REQUEST)))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        tap(activity, "$SITE/announcements/")
        assertEquals(before, activity.requestedOrientation)
    }

    @Test
    fun crashedRendererIsReleasedAndTheNextLinkBuildsANewView() {
        val activity = home()
        val view = activity.currentWebView!!
        // After a renderer crash the app drops and destroys the view and shows the exit message.
        client(view).onRenderProcessGone(view, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertNull(activity.currentWebView)
        assertTrue(shadowOf(view).wasDestroyCalled())
        assertTrue(shown(activity).contains("网页运行进程已退出。请先查看原订单或原训练。"))
        // The labelled button builds a new WebView rather than reusing the destroyed one, and
        // loads the site root.
        press(activity, "返回首页")
        assertTrue(activity.currentWebView !== view)
        assertEquals("$SITE/", loaded(activity))
    }

    @Test
    fun backGoesThroughHistoryElseClosesTheApp() {
        // Sends a full key press, down and then up, as a device does.
        fun back(activity: Activity) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        val activity = home()
        val view = activity.currentWebView!!
        // With history available, back steps through it and keeps the app open.
        shadowOf(view).setCanGoBack(true)
        back(activity)
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(activity.isFinishing)
        // After a main-frame 404 the error screen is up; back then closes the activity without
        // calling goBack again.
        client(view).onReceivedHttpError(view, request("$SITE/"), WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null))
        back(activity)
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun everyEventIsOneRedactedJsonLine() {
        val files = RuntimeEnvironment.getApplication().filesDir
        // Prefills the log with one line of 525,312 characters (513 KiB) and no line break; after
        // launch every line must parse as JSON, so that content is gone.
        File(files, "prototype-events.jsonl").writeText("x".repeat(513 * 1024))
        val activity = home()
        val view = activity.currentWebView!!
        // The address carries a session UUID and a user query value, and both must stay out of the
        // log.
        val session = "$SITE/api/v1/training/sessions/123e4567-e89b-12d3-a456-426614174000/settlement?user=ada"
        client(view).onReceivedHttpError(view, request(session, "POST", mainFrame = false), WebResourceResponse("application/json", "UTF-8", 500, "Error", null, null))
        val events = eventLines(activity).map(::JSONObject)
        // The log holds at least this run's events and at most 100 lines.
        assertTrue(events.size in 3..100)
        assertTrue(events.all { it.getString("user_id") == "not-collected" && it.optString("origin", SITE) == SITE })
        val failure = events.last()
        assertEquals("web_http_error_500", failure.getString("event"))
        // The route keeps the path with the UUID replaced by :id and drops the query.
        assertEquals("/api/v1/training/sessions/:id/settlement", failure.getString("route"))
        assertFalse(eventLines(activity).any { "ada" in it || "123e4567" in it })
    }
}
