// Stand-in for the website https://portal.example on this machine: its accounts, their sign-in
// sessions and the auth API that HttpsAuthTransport calls (/api/v1/auth/me, /csrf, /logout).
// The hosts file of the tests maps portal.example to 127.0.0.1; the server listens there on 443
// with the certificate for portal.example that the build makes (the tests' trust store).
package club.cydefen.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class PortalSite : AutoCloseable {
    private class Account(val id: Long, val password: String, val accountType: String)
    private class Session(val userId: Long, val handle: String, @Volatile var csrf: String? = null)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()
    private var server: HttpsServer? = null

    fun register(login: String, password: String, accountType: String = "member"): Long {
        val account = Account(accounts.size + 1L, password, accountType)
        check(accounts.putIfAbsent(login, account) == null) { "login taken" }
        return account.id
    }

    /** The site's login form: a new session, whose id the form leaves in the sessionid cookie. */
    fun signIn(login: String, password: String): String {
        val account = accounts[login]?.takeIf { it.password == password } ?: error("wrong login")
        val sessionId = token(32, "abcdefghijklmnopqrstuvwxyz0123456789")
        sessions[sessionId] = Session(account.id, UUID.randomUUID().toString())
        return sessionId
    }

    /** The site ends a session on its own side. */
    fun revoke(sessionId: String) {
        sessions.remove(sessionId)
    }

    fun live(sessionId: String) = sessions.containsKey(sessionId)

    fun start(): PortalSite = apply {
        server = listen().apply {
            createContext("/") { exchange ->
                try {
                    answer(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    override fun close() = stop()

    private fun answer(exchange: HttpExchange) {
        val cookies = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .associate { it.trim().substringBefore('=') to it.trim().substringAfter('=', "") }
        val session = cookies["sessionid"]?.let { sessions[it] }
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        if (route !in ROUTES) return reply(exchange, 404, JSONObject().put("success", false))
        if (session == null) return reply(exchange, 401, JSONObject().put("success", false))
        when (route) {
            "GET /api/v1/auth/me" -> {
                val account = accounts.values.first { it.id == session.userId }
                val user = JSONObject().put("id", account.id).put("account_type", account.accountType)
                val auth = JSONObject()
                    .put("mode", "app_persistent")
                    .put("state", "persistent")
                    .put("session_handle", session.handle)
                reply(exchange, 200, JSONObject().put("success", true).put("data", JSONObject().put("user", user).put("app_auth", auth)))
            }
            "GET /api/v1/auth/csrf" -> {
                val csrf = token(48, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789")
                session.csrf = csrf
                exchange.responseHeaders.add("Set-Cookie", "csrftoken=$csrf; Path=/; Secure; SameSite=Lax")
                reply(exchange, 200, JSONObject().put("success", true))
            }
            else -> {
                val csrf = session.csrf
                if (csrf == null || cookies["csrftoken"] != csrf || exchange.requestHeaders.getFirst("X-CSRFToken") != csrf) {
                    return reply(exchange, 403, JSONObject().put("success", false))
                }
                sessions.remove(cookies["sessionid"])
                reply(exchange, 200, JSONObject().put("success", true))
            }
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun token(length: Int, alphabet: String) = String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    companion object {
        private val ROUTES = setOf("GET /api/v1/auth/me", "GET /api/v1/auth/csrf", "POST /api/v1/auth/logout")

        /** A server for portal.example on 127.0.0.1:443, with the certificate of the tests' trust store. */
        fun listen(): HttpsServer {
            val store = KeyStore.getInstance("PKCS12")
            val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
            }
        }
    }
}
