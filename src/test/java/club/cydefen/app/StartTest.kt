/*
 * Launches MainActivity through AppHarness and checks start-up: the WebView's user-agent suffix
 * and JavaScript, the three controls shown, and the site root as the first page loaded. A pause
 * and resume afterwards must neither reload nor move the page. With no WebView version, or with
 * the version given, no WebView is made and only the install-or-update message appears.
 */
package club.cydefen.app

import club.cydefen.app.AppHarness.SITE
import club.cydefen.app.AppHarness.launch
import club.cydefen.app.AppHarness.loaded
import club.cydefen.app.AppHarness.settle
import club.cydefen.app.AppHarness.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startChecksTheSessionThenLoadsHome() {
        val controller = launch()
        val activity = controller.get()
        val view = activity.currentWebView!!
        assertTrue(view.settings.userAgentString.endsWith(" CydeFenAdminCsv/1"))
        assertTrue(view.settings.javaScriptEnabled)
        assertTrue(shown(activity).containsAll(listOf("首页", "登录／重新登录", "退出／重试撤销")))
        settle { loaded(activity) != null }
        assertEquals("$SITE/", loaded(activity))
        controller.pause().resume()
        settle()
        // A resume must not reload the page.
        assertEquals(0, shadowOf(view).reloadInvocations)
        assertEquals("$SITE/", loaded(activity))
    }

    @Test
    fun missingOrOldWebViewStopsBeforeLoading() {
        for (version in listOf(null, "110.0.5481.153")) {
            val activity = launch(version).get()
            settle()
            assertNull(activity.currentWebView)
            assertTrue(shown(activity).contains("请先安装或更新 Android System WebView／Chrome，再重新打开 CydeFen。"))
        }
    }
}
