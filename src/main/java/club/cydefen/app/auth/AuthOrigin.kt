/*
 * Checks addresses against one of three fixed https origins and decides which requests to them are
 * allowed. owns parses the address with URI and compares host and port, treating a missing port as
 * 443. It rejects user info, addresses over 8192 characters, control characters and backslashes.
 * requestPath adds the enabled flag and rejects queries (unless allowed), fragments and
 * percent-encoded paths; allowsWrite, postPath, allowsAccountAction and the two form checks build
 * on it. isLogin, isAccountForm and isLogout use only owns and the decoded path, so they ignore
 * enabled.
 */
package club.cydefen.app.auth

import java.net.URI
import java.net.URISyntaxException

/**
 * Fixed origin that decides which addresses belong to the app and which
 * requests to them are allowed.
 */
class AuthOrigin(val origin: String, val enabled: Boolean) {
    init {
        // Any other origin string throws IllegalArgumentException at construction.
        require(origin in setOf(WEBSITE, LOCAL_FIXTURE, PAYMENT_SANDBOX))
    }

    fun owns(address: String): Boolean =
        try {
            val uri = URI(address)
            val configured = URI(origin)
            address.length <= 8192 &&
                uri.rawUserInfo == null &&
                uri.scheme == "https" &&
                uri.host == configured.host &&
                port(uri) == port(configured) &&
                address.none { it.code < 0x20 || it == '\\' }
        } catch (_: URISyntaxException) {
            false
        }

    fun allowsWrite(method: String, address: String): Boolean {
        if (method != "POST") return false
        val path = requestPath(address, allowQuery = true) ?: return false
        return if (origin == PAYMENT_SANDBOX) {
            // Sandbox writes never carry a query.
            !address.contains('?') && path in setOf("/login/", "/api/v1/auth/login", "/api/v1/auth/logout")
        } else {
            // Only /login/ and /register/ may be posted with a query.
            (!address.contains('?') || path in setOf("/login/", "/register/")) &&
                (path in setOf(
                    "/login/",
                    "/api/v1/auth/login",
                    "/api/v1/auth/logout",
                    "/api/v1/auth/reset-password",
                    "/api/v1/auth/forgot-password",
                    "/send-email/",
                ) || path in AUTH_FORM_POSTS)
        }
    }

    /**
     * Returns null for any non-POST method, and for any address with a query or any address
     * requestPath refuses.
     */
    internal fun postPath(method: String, address: String): String? =
        if (method == "POST") requestPath(address) else null

    /**
     * Queries are refused here. Only the two message reads may be posted, and only
     * /api/v1/users/me may be patched.
     */
    internal fun allowsAccountAction(method: String, address: String): Boolean {
        val path = requestPath(address) ?: return false
        return when (method) {
            "POST" -> path in MESSAGE_POSTS
            "PATCH" -> path == "/api/v1/users/me"
            else -> false
        }
    }

    internal fun requestPath(address: String, allowQuery: Boolean = false): String? {
        // When enabled is false, every path check returns null, so every write and account action
        // is denied.
        if (!enabled || !owns(address)) return null
        val uri = URI(address)
        if ((!allowQuery && uri.rawQuery != null) || uri.rawFragment != null) return null
        // Refuse any percent-encoded path, so the checked path is the one
        // the server routes.
        if (uri.rawPath != uri.path) return null
        return uri.path
    }

    fun isLogin(address: String): Boolean =
        owns(address) && URI(address).path == "/login/"

    internal fun isGuestVerificationForm(address: String?): Boolean =
        address != null && requestPath(address, allowQuery = true) in setOf("/register/", "/forgot-password/")

    internal fun isPasswordChangeForm(address: String?): Boolean =
        address != null && requestPath(address, allowQuery = true) == "/reset_password/"

    internal fun isAccountForm(address: String): Boolean =
        owns(address) && URI(address).path in AUTH_FORM_PAGES

    fun isLogout(address: String): Boolean =
        owns(address) && URI(address).path == "/logout/"

    private fun port(uri: URI): Int =
        if (uri.port == -1) 443 else uri.port

    companion object {
        const val WEBSITE = "https://portal.example"
        const val LOCAL_FIXTURE = "https://127.0.0.1:54443"
        const val PAYMENT_SANDBOX = "https://127.0.0.1:54445"

        private val AUTH_FORM_PAGES = setOf(
            "/login/",
            "/register/",
            "/forgot-password/",
            "/reset_password/",
            "/update_email/",
            "/protocol/",
        )
        private val AUTH_FORM_POSTS = setOf(
            "/api/switch-language/",
            "/register/",
            "/check_login_name/",
            "/forgot-password/",
            "/reset_password/",
            "/update_email/",
            "/api/v1/auth/check-login-name",
            "/api/v1/auth/send-email-code",
            "/api/v1/auth/register",
            "/api/v1/auth/update-email",
            "/api/v1/auth/registration-source",
        )
        private val MESSAGE_POSTS = setOf(
            "/api/v1/content/messages/read",
            "/api/v1/content/messages/read-all",
        )
        /**
         * This is the union of the 11 form posts and the 2 message posts, 13 paths in all.
         */
        internal val ACCOUNT_POSTS = AUTH_FORM_POSTS + MESSAGE_POSTS
    }
}
