/*
 * Sorts addresses into Destination values for the web client and decides which links need a user
 * gesture before they leave the app. Every address first goes through parse, which rejects
 * overlong strings, control characters and backslashes before java.net.URI sees them. Payment
 * provider decisions go to PaymentPolicy, built from the same flags. Rewards links are recognised
 * only in website business mode or a fully local fixture setup.
 */
package club.cydefen.app

import club.cydefen.app.auth.AuthOrigin
import java.net.URI
import java.net.URISyntaxException

class NavigationPolicy(
    private val fixturesEnabled: Boolean,
    private val authentication: AuthOrigin? = null,
    paymentTest: Boolean = false,
    browserSandbox: Boolean = false,
    websiteBusiness: Boolean = false,
    trainingTest: Boolean = false,
) {
    private val payment = PaymentPolicy(paymentTest, authentication, browserSandbox, websiteBusiness)
    /**
     * && binds tighter than ||, so this is websiteBusiness, or all of: fixtures, training and
     * payment test on, sandbox off, and authentication enabled on the local fixture origin.
     */
    private val rewardsEnabled = websiteBusiness || fixturesEnabled && trainingTest && paymentTest && !browserSandbox &&
        authentication?.origin == AuthOrigin.LOCAL_FIXTURE && authentication.enabled

    init {
        // Website business mode cannot be combined with fixtures; construction throws
        // IllegalArgumentException.
        require(!(websiteBusiness && fixturesEnabled))
    }

    fun classify(address: String, allowBlank: Boolean = false): Destination {
        // about:blank is BLANK only when the caller allows it. Otherwise it fails the https check
        // and is REJECTED.
        if (address == "about:blank" && allowBlank) {
            return Destination.BLANK
        }
        val parsed = parse(address) ?: return Destination.REJECTED
        if (parsed.scheme?.lowercase() != "https" || parsed.rawUserInfo != null) return Destination.REJECTED
        if (authentication?.enabled == true && authentication.owns(address)) return Destination.INTERNAL
        if (payment.ownsProvider(address)) return Destination.EXTERNAL
        if (payment.browserSandbox) return Destination.REJECTED
        if (parsed.port != -1 && parsed.port != 443) return Destination.REJECTED
        val host = parsed.host?.lowercase() ?: return Destination.REJECTED
        return when {
            host == "portal.example" -> Destination.INTERNAL
            isRewardsLink(parsed) -> Destination.EXTERNAL
            fixturesEnabled && host == FIXTURE_HOST -> Destination.INTERNAL
            fixturesEnabled && host == PAYMENT_FIXTURE_HOST -> Destination.EXTERNAL
            else -> Destination.REJECTED
        }
    }
    /**
     * The client drops main-frame navigations to these addresses when they lack a user gesture.
     */
    fun requiresExternalGesture(address: String): Boolean = (
        (payment.browserSandbox || payment.websiteEnabled) && payment.ownsProvider(address)
        ) || isRewardsLink(parse(address))
    /**
     * Unlike classify, this compares the scheme case-sensitively. The lookup key joins the
     * lowercased host to the raw path, so a trailing slash or query change breaks a match.
     */
    private fun isRewardsLink(parsed: URI?): Boolean = rewardsEnabled &&
        parsed?.scheme == "https" && parsed.rawUserInfo == null && (parsed.port == -1 || parsed.port == 443) &&
        "${parsed.host?.lowercase()}${parsed.rawPath}" in REWARDS_BROWSER_PATHS
    /**
     * Keeps only the scheme and lowercased host for logs. An address without a host yields at most
     * 16 scheme characters, and an unparsable one yields invalid-uri.
     */
    fun redact(address: String): String {
        val parsed = parse(address) ?: return "invalid-uri"
        val host = parsed.host ?: return (parsed.scheme ?: "").take(16)
        return "${parsed.scheme}://${host.lowercase()}"
    }
    /**
     * Addresses over 8192 characters, with any character below 0x20, with a backslash, or with URI
     * syntax errors all return null, which callers treat as rejected.
     */
    private fun parse(value: String): URI? = try {
        if (value.length > 8192 || value.any { it.code < 0x20 || it == '\\' }) {
            null
        } else {
            URI(value)
        }
    } catch (_: URISyntaxException) {
        null
    }
    companion object {
        const val HOME = "https://portal.example/"
        const val FIXTURE_HOST = "fixture.portal.example"
        const val FIXTURE_HOME = "https://$FIXTURE_HOST/index.html"
        const val PAYMENT_FIXTURE_HOST = "pay.fixture.portal.example"
        // Host plus raw path of each link that is opened in the external browser.
        private val REWARDS_BROWSER_PATHS = setOf(
            "www.marketwebb.link/zh-CN/join",
            "partner.niftah.cn/bg/sample", "msx.com/", "app.hyperliquid.xyz/join/SAMPLE", "www.binance.com/join",
            "www.binance.com/zh-CN/download", "www.bitget.com/bg/sample", "www.bitget.com/zh-CN/download",
            "www.niftah.cn/zh-CN/download", "download.mp3web.ac/pack/BNApp64.apk",
        )
    }
}
