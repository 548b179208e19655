/*
 * Decides whether payment traffic is allowed while either the fixture mode or the website mode is
 * on. The constructor checks the flags against the authentication origin and throws if they
 * disagree. allowsWrite, ownsProvider and isReturn all return false when neither mode is on. The
 * last two share parse, which rejects malformed addresses and addresses that carry user info.
 */
package club.cydefen.app

import club.cydefen.app.auth.AuthOrigin
import java.net.URI
import java.net.URISyntaxException

class PaymentPolicy(
    private val fixtureEnabled: Boolean,
    private val authentication: AuthOrigin?,
    val browserSandbox: Boolean = false,
    val websiteEnabled: Boolean = false,
) {
    private val enabled = fixtureEnabled || websiteEnabled

    init {
        // Website and fixture modes are mutually exclusive, and browserSandbox requires fixture
        // mode.
        require(!websiteEnabled || !fixtureEnabled)
        require(!browserSandbox || fixtureEnabled)
        // Website wins, then sandbox; for example, fixture plus sandbox expects PAYMENT_SANDBOX.
        val expectedOrigin = when {
            websiteEnabled -> AuthOrigin.WEBSITE
            browserSandbox -> AuthOrigin.PAYMENT_SANDBOX
            else -> AuthOrigin.LOCAL_FIXTURE
        }
        // When enabled, construction fails unless authentication is present, enabled and from the
        // expected origin.
        require(!enabled || (authentication?.enabled == true && authentication.origin == expectedOrigin))
    }

    val simulatedCheckout: Boolean get() = fixtureEnabled && !browserSandbox

    fun allowsWrite(method: String, address: String): Boolean {
        if (!enabled) return false
        val invoice = setOf("/api/v1/payment/invoices", "/api/v1/payment/invoices/refresh")
        // A null path, as when there is no authentication, never matches the two invoice paths.
        val path = authentication?.postPath(method, address)
        return path in invoice
    }

    fun ownsProvider(address: String): Boolean {
        if (!enabled) return false
        val url = parse(address) ?: return false
        if (url.scheme != "https") return false
        // Simulated checkout accepts exactly localhost:54444. Otherwise the fixed host matches
        // case-insensitively, with the default port (-1) or 443.
        return if (simulatedCheckout) {
            url.host == "localhost" && url.port == 54444
        } else {
            url.host.equals("pay.oxapay.com", ignoreCase = true) && url.port in setOf(-1, 443)
        }
    }

    fun isReturn(address: String): Boolean {
        if (!enabled || authentication?.owns(address) != true) return false
        return parse(address)?.path == "/payment/success/"
    }

    private fun parse(address: String): URI? {
        return try {
            // Overlong addresses, control characters and backslashes are refused before URI
            // parsing.
            if (address.length > 8192 || address.any { it < ' ' || it == '\\' }) return null
            URI(address).takeIf { it.rawUserInfo == null }
        } catch (_: URISyntaxException) {
            null
        }
    }
}
