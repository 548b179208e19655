/*
 * Checks NavigationPolicy, PrototypeRequestGuard and PaymentCheckoutReturn as plain objects, with
 * no activity or WebView, built with the arguments in the fields. Each test feeds in addresses,
 * methods or lifecycle calls and asserts the decision that comes back, so a rule change shows up
 * as a failing case named by its address or request.
 */
package club.cydefen.app

import club.cydefen.app.AppHarness.SITE
import club.cydefen.app.auth.AuthOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind navigation, the request guard and the checkout return, in the mode MainActivity builds. */
class PolicyRulesTest {
    private val origin = AuthOrigin(AuthOrigin.WEBSITE, true)
    private val policy = NavigationPolicy(false, origin, false, false, true, false)
    /**
     * Every test switch off and website business on.
     */
    private val guard = PrototypeRequestGuard(origin, paymentTest = false, trainingTest = false, browserSandbox = false, websiteBusiness = true)

    @Test
    fun addressesAreClassifiedBySchemeHostPortAndUserInfo() {
        // The port 443 form matches the site. A user-info part, http, another port, a backslash in
        // the path or an extra segment after the external join link each lead to a rejection. Host
        // case is ignored, and a query on the join link is allowed.
        mapOf(
            "$SITE:443/training" to Destination.INTERNAL,
            "$SITE:8443/" to Destination.REJECTED,
            "https://ada@portal.example/" to Destination.REJECTED,
            "http://portal.example/" to Destination.REJECTED,
            "$SITE/a\\b" to Destination.REJECTED,
            "https://pay.oxapay.com/invoice/1" to Destination.EXTERNAL,
            "https://pay.oxapay.com:444/invoice/1" to Destination.REJECTED,
            "https://WWW.binance.com/join?ref=1" to Destination.EXTERNAL,
            "https://www.binance.com/join/more" to Destination.REJECTED,
            "about:blank" to Destination.REJECTED,
        ).forEach { (address, expected) -> assertEquals(address, expected, policy.classify(address)) }
        // about:blank is BLANK only when the caller allows it; otherwise it is rejected like any
        // other address.
        assertEquals(Destination.BLANK, policy.classify("about:blank", allowBlank = true))
        // External hosts need a gesture; the own site does not.
        assertTrue(policy.requiresExternalGesture("https://pay.oxapay.com/x"))
        assertTrue(policy.requiresExternalGesture("https://www.bitget.com/zh-CN/download"))
        assertFalse(policy.requiresExternalGesture("$SITE/"))
        // redact keeps only the scheme and the lower-cased host, dropping path and query. It keeps
        // just the scheme for an address with no host, and gives invalid-uri for one that fails to
        // parse.
        assertEquals("https://portal.example", policy.redact("https://Portal.Example/user_center/?id=5"))
        assertEquals("mailto", policy.redact("mailto:ada@portal.example"))
        assertEquals("invalid-uri", policy.redact("https://portal.example/\n"))
        // The constructors refuse these mixes of modes and origins.
        assertThrows(IllegalArgumentException::class.java) { NavigationPolicy(true, origin, websiteBusiness = true) }
        assertThrows(IllegalArgumentException::class.java) { PaymentPolicy(false, AuthOrigin(AuthOrigin.LOCAL_FIXTURE, true), false, true) }
    }

    @Test
    fun writesAreAllowedOnlyByTheirRule() {
        // Mixed-case UUID letters are accepted in the settlement path.
        val uuid = "123e4567-E89B-12d3-a456-426614174000"
        // Each allowed write matches an exact path, and the method is compared without regard to
        // case; GET and HEAD pass on ordinary pages.
        val allowed = listOf(
            "POST" to "/login/?next=/user_center/",
            "post" to "/api/v1/content/feedback",
            "POST" to "/api/v1/content/messages/read",
            "PATCH" to "/api/v1/users/me",
            "POST" to "/api/v1/admin/accounts/12/membership",
            "DELETE" to "/api/white-training/order/7/permanent/",
            "POST" to "/api/v1/payment/invoices",
            "POST" to "/api/v1/training/sessions/$uuid/settlement",
            "POST" to "/api/v1/training/start",
            "GET" to "/training",
            "HEAD" to "/",
        )
        // Each refused entry differs from an allowed one by a single detail: a query, a
        // percent-escape, another user id, a leading zero, a zero id, the method, or a GET on a
        // write route. The upper-case data path and /frontend/training are blocked for GET too.
        val refused = listOf(
            "POST" to "/api/v1/auth/login?next=1",
            "POST" to "/api/v1/auth/%6Cogin",
            "POST" to "/api/v1/content/messages/read?all=1",
            "PATCH" to "/api/v1/users/5",
            "POST" to "/api/v1/admin/accounts/012/membership",
            "DELETE" to "/api/white-training/order/0/",
            "POST" to "/api/v1/training/sessions/00000000-0000-0000-0000-000000000000/settlement",
            "PUT" to "/api/v1/users/me",
            "GET" to "/api/v1/training/start",
            "GET" to "/api/v1/training/start/",
            "GET" to "/api/v1/TRAINING_DATA/1",
            "GET" to "/frontend/training/assets",
        )
        allowed.forEach { (method, path) -> assertFalse("$method $path", guard.blocks(method, SITE + path)) }
        refused.forEach { (method, path) -> assertTrue("$method $path", guard.blocks(method, SITE + path)) }
        // Other hosts are blocked whatever the method.
        assertTrue(guard.blocks("GET", "https://pay.oxapay.com/invoice/1"))
        assertTrue(guard.blocks("POST", "https://other.example/api/v1/content/feedback"))
    }

    @Test
    fun checkoutReturnAwaitsOnlyTheOpenerAfterALeaveAndReturn() {
        val checkout = PaymentCheckoutReturn()
        // Opening before any leave arms nothing; retries start only after a pause and a resume.
        checkout.resumed()
        checkout.opened(7)
        assertNull(checkout.nextRetryDelay())
        checkout.paused()
        checkout.resumed()
        // Two retry delays, then null to stop.
        assertEquals(listOf(600L, 1_600L, null), List(3) { checkout.nextRetryDelay() })
        // A new resume starts the sequence over.
        checkout.resumed()
        assertEquals(600L, checkout.nextRetryDelay())
        // A different user id ends the wait without success.
        assertFalse(checkout.verified(8))
        assertFalse(checkout.awaitingIdentity)
        // With no opener id recorded, a later leave and return waits for no one.
        checkout.opened(null)
        checkout.paused()
        checkout.resumed()
        assertFalse(checkout.verified(7))
    }
}
