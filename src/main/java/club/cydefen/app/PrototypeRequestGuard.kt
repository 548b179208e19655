/*
 * Decides whether a WebView request is blocked, where true means block. It builds PaymentPolicy
 * and TrainingRequestPolicy from the constructor flags, so an invalid flag combination makes
 * construction throw. blocks applies its checks in order. First come the sandbox and
 * payment-provider denials. Then come write allow-lists: authentication, website actions, payment
 * and training. Any remaining non-GET/HEAD request is blocked, and reads are blocked only when the
 * path carries certain markers.
 */
package club.cydefen.app

import club.cydefen.app.auth.AuthOrigin
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

class PrototypeRequestGuard(
    private val authentication: AuthOrigin? = null,
    paymentTest: Boolean = false,
    trainingTest: Boolean = false,
    private val browserSandbox: Boolean = false,
    private val websiteBusiness: Boolean = false,
) {
    private val payment = PaymentPolicy(paymentTest, authentication, browserSandbox, websiteBusiness)
    private val training = TrainingRequestPolicy(trainingTest, authentication, websiteBusiness)
    /**
     * Website actions are enabled in website mode, or when both payment and training tests are on.
     */
    private val websiteActions = websiteBusiness || (paymentTest && trainingTest)

    fun blocks(method: String, address: String): Boolean {
        // Locale.ROOT keeps verb matching independent of the device locale.
        val verb = method.uppercase(Locale.ROOT)
        // In sandbox mode, anything authentication does not own is blocked, including when
        // authentication is null.
        if (browserSandbox && authentication?.owns(address) != true) return true
        // In website mode, provider addresses are blocked before any allow-list is consulted.
        if (websiteBusiness && payment.ownsProvider(address)) return true
        if (authentication?.allowsWrite(verb, address) == true) return false
        if (websiteActions && authentication?.allowsAccountAction(verb, address) == true) return false
        // matches needs the whole path; for example, "/api/white-training/order/12/permanent/"
        // matches WHITE_ORDER, but "/order/0/" does not.
        if (websiteActions && (verb == "POST" || verb == "DELETE")) {
            val path = authentication?.requestPath(address)
            if (verb == "POST" && path in MODULE_POSTS) return false
            if (verb == "POST" && path?.matches(ADMIN_FORM_POST) == true) return false
            if (verb == "DELETE" && path?.matches(WHITE_ORDER) == true) return false
        }
        if (payment.allowsWrite(verb, address)) return false
        if (training.allowsWrite(verb, address)) return false
        // Any write that no allow-list above accepted is blocked.
        if (verb !in setOf("GET", "HEAD")) return true
        // An unparseable address is blocked.
        val path = try {
            URI(address).path.orEmpty().lowercase(Locale.ROOT)
        } catch (_: URISyntaxException) {
            return true
        }
        // The path is lowercased and trailing slashes are trimmed, so "/x/Training/Start/" ends
        // with "/training/start" and is blocked.
        return path.contains("asset_record") ||
            path.contains("training_data") ||
            path.trimEnd('/').endsWith("/training/start") ||
            path.trimEnd('/').endsWith("/training/assets")
    }

    private companion object {
        /**
         * Id segments must be positive integers without a leading zero.
         */
        val ADMIN_FORM_POST = Regex(
            "/api/v1/admin/(?:" +
                "accounts/[1-9][0-9]*/(?:account-type|membership|guest-invitation-code)|" +
                "asset-changes/[1-9][0-9]*/principal|" +
                "rebate-records/[1-9][0-9]*/(?:registration|trade)-review|" +
                "rebate-cgb-grants|" +
                "rebate-releases/sync-cgb" +
                ")",
        )
        val WHITE_ORDER = Regex("/api/white-training/order/[1-9][0-9]*/(?:permanent/)?")
        val MODULE_POSTS = setOf(
            "/api/v1/content/feedback",
            "/api/v1/users/sign-in",
            "/api/v1/rewards/rebates",
            "/rebates/register/binance/",
            "/rebates/register/bitget/",
            "/rebates/register/msx/",
            "/rebates/register/hyperliquid/",
            "/api/v1/battle/matches",
            "/api/v1/battle/matches/current/cancel",
            "/api/v1/battle/matches/current/skip",
            "/api/v1/battle/invites",
            "/api/v1/battle/invites/accept",
            "/api/v1/battle/sessions/current/ready",
            "/api/v1/battle/sessions/current/actions",
            "/api/v1/battle/sessions/current/state",
            "/api/v1/battle/sessions/current/finish",
            "/api/v1/ai-mentor/chat",
            "/api/white-training/start/",
            "/api/white-training/order/",
            "/api/white-training/advance/",
            "/api/white-training/complete/",
        )
    }
}
