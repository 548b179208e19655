/*
 * Drives MainActivity under Robolectric against a PortalSite HTTPS server and
 * AndroidKeyStoreStandIn. The tests cover sign-in through the login dialog, restoring a saved
 * session on a later start, logout with and without the server, a switched account and a 401 from
 * a page request. Each test launches, finishes loading the site root and usually calls signIn,
 * which opens the dialog, sets the cookie the site would set and moves the dialog's WebView to
 * /user_center/. The checks read the cookie jar, the vault file, EncryptedSessionVault.read(), the
 * main WebView's visibility and the texts and toasts shown.
 */
package club.cydefen.app

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebView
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
import club.cydefen.app.AppHarness.views
import club.cydefen.app.auth.EncryptedSessionVault
import club.cydefen.app.stubs.AndroidKeyStoreStandIn
import club.cydefen.app.stubs.PortalSite
import java.io.File
import java.security.KeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 5 (the 401 re-check), 6, 7, 8 and 9, against the site's and the key store's stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh PortalSite and
     * no accounts or sessions carry over.
     */
    private val site = PortalSite()

    @Before
    fun device() {
        // Empties the in-memory key store before the app can create its vault key, so no test sees
        // a key left by another.
        AndroidKeyStoreStandIn.install()
        // Registration order fixes the ids as accounts.size + 1: ada gets 1 and bob gets 2, and
        // the userId check after sign-in relies on this.
        site.register("ada", "first-secret", "admin")
        site.register("bob", "second-secret")
        site.start()
    }

    @After
    fun stop() = site.close()

    @Test
    fun loginVerifiesSavesAndHandsThePageOver() {
        val activity = launch().get()
        finishLoad(activity, "$SITE/")
        val session = signIn(activity, "ada", "first-secret")
        // Opening the login hides the main WebView, so VISIBLE here shows that the hand-over
        // finished.
        assertTrue(activity.currentWebView!!.visibility == View.VISIBLE)
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        assertEquals(session, cookie())
        val saved = EncryptedSessionVault(activity, SITE).read()!!
        assertEquals(session, saved.sessionId)
        assertEquals(1L, saved.userId)
        // ISO_8859_1 maps every byte to one char, so a session id stored as plain ASCII anywhere
        // in the file would show up as a substring.
        assertFalse(vaultFile(activity).readBytes().toString(Charsets.ISO_8859_1).contains(session))
    }

    @Test
    fun cancelledLoginUncoversThePageAndDropsTheHalfMadeCookie() {
        val activity = launch().get()
        finishLoad(activity, "$SITE/")
        openLogin(activity)
        assertEquals(View.INVISIBLE, activity.currentWebView!!.visibility)
        // This is the cookie the site's form would leave before the window is dismissed.
        setCookie(site.signIn("ada", "first-secret"))
        ShadowDialog.getLatestDialog().cancel()
        // Waits until the cancel has both removed that cookie and uncovered the page.
        settle { cookie() == null && activity.currentWebView!!.visibility == View.VISIBLE }
        assertFalse(vaultFile(activity).exists())
    }

    @Test
    fun savedSessionRestoresOnTheNextStartUntilTheSiteRevokesIt() {
        val first = launch()
        finishLoad(first.get(), "$SITE/")
        val session = signIn(first.get(), "ada", "first-secret")
        first.pause().stop().destroy()
        // With the cookie jar empty, a session cookie on the next start can only come from the
        // saved vault record.
        CookieManager.getInstance().removeAllCookies(null)
        val second = launch()
        val activity = second.get()
        finishLoad(activity, "$SITE/")
        assertEquals(session, cookie())
        site.revoke(session)
        // Pausing and resuming makes the app check the session again, and PortalSite now answers
        // 401 because the id is gone.
        second.pause().resume()
        settle { shown(activity).contains("登录已失效，请重新登录。") }
        assertTrue(shown(activity).contains("重新登录"))
        assertEquals(View.INVISIBLE, activity.currentWebView!!.visibility)
        // A rejected session deletes the vault file, whereas logout keeps a record marked
        // loggedOut.
        assertFalse(vaultFile(activity).exists())
    }

    @Test
    fun unreachableSiteAndLostKeyOnRestore() {
        val first = launch()
        finishLoad(first.get(), "$SITE/")
        signIn(first.get(), "ada", "first-secret")
        // With the server down, the check on resume cannot connect; the app reports a network
        // problem but keeps the session, so no re-login is offered.
        site.stop()
        first.pause().resume()
        settle { ShadowToast.getTextOfLatestToast() == "身份核验暂时连不上，请检查网络后重试。" }
        assertFalse(shown(first.get()).contains("重新登录"))
        first.pause().stop().destroy()
        site.start()
        // Removing the vault's key alias makes the saved record unreadable on the next start; the
        // KeyStore must be loaded, here with null, before deleteEntry.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("cydefen.app.auth.aes.v1")
        val activity = launch().get()
        settle { shown(activity).contains("本机无法使用原设备的登录密钥，请重新登录。") }
        assertTrue(shown(activity).contains("重新登录"))
        assertEquals(View.INVISIBLE, activity.currentWebView!!.visibility)
        // When the key is lost, no URL is loaded at all, not even the site root.
        assertNull(loaded(activity))
    }

    @Test
    fun logoutRevokesOnTheSiteAndLaterStartsStaySignedOut() {
        val first = launch()
        val activity = first.get()
        finishLoad(activity, "$SITE/")
        val session = signIn(activity, "ada", "first-secret")
        assertTrue(tap(activity, "$SITE/logout/"))
        finishLoad(activity, "$SITE/")
        assertFalse(site.live(session))
        assertNull(cookie())
        // Logout keeps the vault file but marks its record loggedOut, and the next start is
        // expected to clear the cookie placed below because of that mark.
        assertTrue(EncryptedSessionVault(activity, SITE).read()!!.loggedOut)
        first.pause().stop().destroy()
        // A live cookie left behind does not sign the next start in.
        setCookie(site.signIn("bob", "second-secret"))
        val next = launch().get()
        finishLoad(next, "$SITE/")
        settle { cookie() == null }
    }

    @Test
    fun logoutWhileTheSiteIsUnreachableFinishesOnRetry() {
        val activity = launch().get()
        finishLoad(activity, "$SITE/")
        val session = signIn(activity, "ada", "first-secret")
        site.stop()
        tap(activity, "$SITE/logout/")
        // The app has signed out locally, but the site never saw the logout, so the page stays
        // covered until a retry succeeds.
        settle { shown(activity).contains("本机已退出；服务器撤销待联网确认，可再次点击退出重试。") }
        assertEquals(View.INVISIBLE, activity.currentWebView!!.visibility)
        site.start()
        // The retry must reach POST /api/v1/auth/logout, which PortalSite honours only after a
        // CSRF fetch whose cookie and X-CSRFToken header match.
        press(activity, "重试退出")
        finishLoad(activity, "$SITE/")
        assertFalse(site.live(session))
        assertEquals(View.VISIBLE, activity.currentWebView!!.visibility)
    }

    @Test
    fun anotherVerifiedUserHidesTheOwnedPage() {
        val controller = launch()
        val activity = controller.get()
        finishLoad(activity, "$SITE/")
        signIn(activity, "ada", "first-secret")
        // The cookie name and path are the same as ada's, so bob's session replaces hers in the
        // jar, and the next check sees user id 2 instead of 1.
        setCookie(site.signIn("bob", "second-secret"))
        controller.pause().resume()
        settle { shown(activity).contains("账号已切换。请返回首页查看当前账号。") }
        assertEquals(View.INVISIBLE, activity.currentWebView!!.visibility)
    }

    @Test
    fun unauthorizedSiteRequestChecksTheSessionAgain() {
        val activity = launch().get()
        finishLoad(activity, "$SITE/")
        val session = signIn(activity, "ada", "first-secret")
        site.revoke(session)
        val view = activity.currentWebView!!
        // A body-less 401 is built by hand and fed to the main WebView's client as a failed
        // subresource call. PortalSite has no /api/v1/users/me route, so only the app's own check
        // of /api/v1/auth/me reaches the site.
        val response = WebResourceResponse("application/json", "UTF-8", 401, "Unauthorized", emptyMap(), null)
        client(view).onReceivedHttpError(view, request("$SITE/api/v1/users/me", mainFrame = false), response)
        settle { shown(activity).contains("登录已失效，请重新登录。") }
        assertTrue(shown(activity).contains("重新登录"))
    }

    private fun openLogin(activity: MainActivity) {
        assertTrue(tap(activity, "$SITE/login/?next=/user_center/"))
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    /** The person signs in on the site's form; the site then sends the login window to /user_center/. */
    private fun signIn(activity: MainActivity, login: String, password: String): String {
        openLogin(activity)
        val session = site.signIn(login, password)
        setCookie(session)
        val window = ShadowDialog.getLatestDialog()
        // The first WebView in the dialog's view tree is its login page; from here on, the name
        // login means that view, not the login string.
        val login = views(window.window!!.decorView).filterIsInstance<WebView>().first()
        login.loadUrl("$SITE/user_center/")
        // Calls onPageFinished by hand, so the dialog's client sees the arrival at /user_center/,
        // after which the dialog is expected to close.
        client(login).onPageFinished(login, "$SITE/user_center/")
        finishLoad(activity, "$SITE/user_center/")
        settle { !window.isShowing }
        return session
    }

    /**
     * A later sessionid with the same path overwrites the earlier one in the jar.
     */
    private fun setCookie(session: String) =
        CookieManager.getInstance().setCookie(SITE, "sessionid=$session; Path=/; Secure; HttpOnly")

    /**
     * For example, "csrftoken=Q; sessionid=abc" gives "abc". No sessionid pair, or an empty value
     * as in "sessionid=", gives null, which the tests read as signed out.
     */
    private fun cookie(): String? = CookieManager.getInstance().getCookie(SITE)
        ?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("sessionid=") }
        ?.substringAfter('=')?.takeIf { it.isNotEmpty() }

    /**
     * The tests expect this file never to exist after a cancel or a rejected session, and to hold
     * no plain session id after sign-in.
     */
    private fun vaultFile(activity: MainActivity) = File(activity.noBackupFilesDir, "app-auth-v1.bin")
}
