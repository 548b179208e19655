/*
 * Reads, restores and clears the WebView session cookie for one origin. Every write goes through
 * set, which runs on the main thread and waits for it, so restore and clear must be called from
 * another thread.
 */
package club.cydefen.app.auth

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class WebViewAuthCookies(
    private val origin: String,
    private val manager: CookieManager,
) : AuthCookies {
    private val main = Handler(Looper.getMainLooper())

    override fun current(): String? {
        val raw = manager.getCookie(origin) ?: return null
        val id = raw.split(';').map { it.trim() }.firstOrNull { it.startsWith("sessionid=") }
            ?.substringAfter('=') ?: return null
        // Returns null when no sessionid cookie is present or its value is not 32 lowercase
        // letters or digits.
        return id.takeIf { it.matches(Regex("[a-z0-9]{32}")) }
    }

    override fun restore(sessionId: String) {
        require(sessionId.matches(Regex("[a-z0-9]{32}")))
        set("sessionid=$sessionId; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=34560000")
        // A Max-Age of 34560000 seconds is 400 days. flush persists the cookie once the write is
        // confirmed.
        manager.flush()
    }

    override fun clear() {
        // Each name is expired with Max-Age=0 on path / for this origin.
        listOf("sessionid", "csrftoken", "login_name", "user_name", "membership_level").forEach {
            set("$it=; Path=/; Secure; SameSite=Lax; Max-Age=0")
        }
        manager.flush()
    }

    // Posts the cookie write to the main thread and blocks until its completion callback reports success.
    private fun set(cookie: String) {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Cookie completion must not block UI" }
        val done = CountDownLatch(1)
        // The latch orders this read after the main-thread write, so the callback's result is
        // seen.
        var ok = false
        main.post {
            manager.setCookie(origin, cookie) {
                ok = it
                done.countDown()
            }
        }
        if (!done.await(5, TimeUnit.SECONDS) || !ok) {
            throw IllegalStateException("Authentication Cookie write failed")
        }
    }
}
