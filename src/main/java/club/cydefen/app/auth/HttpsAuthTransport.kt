/*
 * Checks and ends a stored session over HTTPS. verify asks the server whether the session id still
 * names a persistent app session and returns the user it belongs to. logout fetches a CSRF token
 * first and then posts the logout with it. Both go through exchange, which sends the id as a
 * cookie and returns the status, a size-capped body and any csrftoken from Set-Cookie.
 */
package club.cydefen.app.auth

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class HttpsAuthTransport(private val boundary: AuthOrigin) : AuthTransport {
    override fun verify(sessionId: String): VerifiedIdentity {
        val response = exchange("GET", "/api/v1/auth/me?app_identity_only=1", sessionId, null)
        // A 401 means the server no longer knows the session, so it is reported as revocation
        // rather than as a transport error.
        if (response.first == HTTP_UNAUTHORIZED) throw CredentialRevoked()
        if (response.first != HTTP_OK) throw IOException("Identity verification HTTP ${response.first}")
        val root = JSONObject(response.second)
        // A response that does not report success in persistent app mode is also treated as
        // revocation, not as an error, even when it carries no data.
        if (!root.getBoolean("success")) throw CredentialRevoked()
        val data = root.getJSONObject("data")
        val auth = data.getJSONObject("app_auth")
        // A session that is not in the persistent app mode and state is rejected like a revoked
        // one.
        if (auth.getString("mode") != "app_persistent" ||
            auth.getString("state") != "persistent"
        ) {
            throw CredentialRevoked()
        }
        val user = data.getJSONObject("user")
        return VerifiedIdentity(
            user.getLong("id"),
            user.getString("account_type"),
            auth.getString("session_handle"),
        )
    }

    override fun logout(sessionId: String) {
        val csrf = exchange("GET", "/api/v1/auth/csrf", sessionId, null)
        // A 401 here means the session is already gone, so there is nothing left to log out.
        if (csrf.first == HTTP_UNAUTHORIZED) return
        if (csrf.first != HTTP_OK || csrf.third.isNullOrBlank()) {
            throw IOException("Logout CSRF unavailable")
        }
        // The token goes both in the cookie and in the X-CSRFToken header. A 401 on the logout
        // also counts as done.
        val logout = exchange("POST", "/api/v1/auth/logout", sessionId, csrf.third)
        if (logout.first !in setOf(HTTP_OK, HTTP_UNAUTHORIZED)) {
            throw IOException("Logout HTTP ${logout.first}")
        }
    }

    private fun exchange(
        method: String,
        path: String,
        sessionId: String,
        csrf: String?,
    ): Triple<Int, String, String?> {
        // Throws IllegalArgumentException while the origin is disabled or when the id is not
        // exactly 32 lowercase letters or digits.
        require(boundary.enabled && sessionId.matches(Regex("[a-z0-9]{32}")))
        val connection = URL(boundary.origin + path).openConnection() as HttpsURLConnection
        try {
            // A 3xx comes back as its own status, so the session cookie is sent only to the
            // configured origin.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.requestMethod = method
            connection.setRequestProperty("User-Agent", "CoinGodAndroid/1")
            connection.setRequestProperty("Cookie", "sessionid=$sessionId" + (csrf?.let { "; csrftoken=$it" } ?: ""))
            if (method == "POST") {
                connection.setRequestProperty("X-CSRFToken", requireNotNull(csrf))
                connection.setRequestProperty("Origin", boundary.origin)
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.outputStream.use { it.write("{}".toByteArray()) }
            }
            val status = connection.responseCode
            // Statuses of 400 and above are read from the error stream. When that stream is null,
            // the body becomes an empty string.
            val body = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.bufferedReader()?.use { reader ->
                    val chars = CharArray(4096)
                    val text = StringBuilder()
                    var count: Int
                    while (reader.read(chars).also { count = it } >= 0) {
                        text.appendRange(chars, 0, count)
                        // The size is checked after each 4096-char chunk, so reading stops soon
                        // after 131072 characters.
                        if (text.length > 128 * 1024) throw IOException("Authentication response too large")
                    }
                    text.toString()
                }.orEmpty()
            if (body.length > 128 * 1024) throw IOException("Authentication response too large")
            // Only the name=value part of each Set-Cookie is kept. The first csrftoken with 32 to
            // 64 letters or digits is used, otherwise null.
            val csrfCookie = connection.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
                .map { it.substringBefore(';') }
                .firstOrNull { it.startsWith("csrftoken=") }
                ?.substringAfter('=')
                ?.takeIf { it.matches(Regex("[a-zA-Z0-9]{32,64}")) }
            return Triple(status, body, csrfCookie)
        } finally {
            connection.disconnect()
        }
    }
}
