/*
 * Writes one JSON line per diagnostic event to logcat and to an app-private file, and keeps what
 * it records coarse. Addresses, and URLs found inside stack traces, pass through
 * NavigationPolicy.redact. Request paths are reduced to route templates, and HTTP methods to a
 * fixed set. All events from one instance share a random trace id. record is synchronized, so
 * appends from different threads on the same instance do not interleave.
 */
package club.cydefen.app

import android.content.Context
import android.util.Log
import android.webkit.WebResourceRequest
import club.cydefen.app.auth.AuthOrigin
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

class Diagnostics(context: Context, private val policy: NavigationPolicy) {
    /**
     * Random per instance, so one object's events can be grouped without a user identifier;
     * user_id is always the literal not-collected.
     */
    private val traceId = UUID.randomUUID().toString()
    /**
     * Lives in the app's private files directory and is emptied by record once it passes the size
     * limit.
     */
    private val evidenceFile = File(context.filesDir, "prototype-events.jsonl")

    @Synchronized
    fun record(
        event: String,
        address: String? = null,
        failure: Throwable? = null,
        request: WebResourceRequest? = null,
    ) {
        val payload = JSONObject()
            .put("event", event)
            .put("trace_id", traceId)
            .put("user_id", "not-collected")
            .put("timestamp_ms", System.currentTimeMillis())
        address?.let { payload.put("origin", policy.redact(it)) }
        request?.let {
            payload
                .put("method", it.method.takeIf { method -> method in METHODS } ?: "OTHER")
                .put("main_document", it.isForMainFrame)
                .put("route", diagnosticRoute(it.url.path.orEmpty()))
        }
        failure?.let { payload.put("stack", redactStack(it.stackTraceToString())) }
        val line = payload.toString()
        // Events that carry a failure are logged at error level, all others at info.
        if (failure == null) Log.i(TAG, line) else Log.e(TAG, line)
        try {
            // Start the evidence file over once it grows past 512 KiB.
            if (evidenceFile.length() > 512 * 1024) {
                evidenceFile.writeText("")
            }
            // The append runs after any truncation, so the current event is always kept; only
            // older lines are lost.
            evidenceFile.appendText(line + "\n")
        } catch (failure: IOException) {
            Log.e(TAG, "diagnostic_write_failed trace_id=$traceId", failure)
        }
    }

    /**
     * Replaces each http or https URL in the trace, up to whitespace or a closing parenthesis,
     * with its redacted form.
     */
    private fun redactStack(stack: String): String =
        Regex("""https?://[^\s)]+""", RegexOption.IGNORE_CASE).replace(stack) { match ->
            policy.redact(match.value)
        }

    /**
     * Exact matches from STATIC_ROUTES pass through, and known prefixes have their variable
     * segment replaced by a placeholder. Everything else becomes unclassified. For example,
     * /api/v1/training/sessions/42/settlement gives /api/v1/training/sessions/:id/settlement, and
     * /api/v1/training/sessions/42 gives /api/v1/training/sessions/:id.
     */
    private fun diagnosticRoute(path: String): String {
        if (path in STATIC_ROUTES) return path
        return when {
            path.startsWith("/api/v1/training/sessions/") -> when (path.substringAfterLast('/')) {
                "settlement" -> "/api/v1/training/sessions/:id/settlement"
                "ordinary-interrupt" -> "/api/v1/training/sessions/:id/ordinary-interrupt"
                else -> "/api/v1/training/sessions/:id"
            }
            path.startsWith("/api/v1/training/start-requests/") ->
                "/api/v1/training/start-requests/:id"
            path.startsWith("/api/v1/payment/requests/") -> "/api/v1/payment/requests/:id"
            path.startsWith("/api/v1/payment/invoices/") -> "/api/v1/payment/invoices/:id"
            path.startsWith("/payment/checkout/") -> "/payment/checkout/:plan"
            else -> "unclassified"
        }
    }

    companion object {
        private const val TAG = "CydeFenPrototype"
        private val METHODS = setOf("GET", "HEAD", "POST", "PATCH", "PUT", "DELETE", "OPTIONS")
        /**
         * Paths logged verbatim, together with the account POST paths that AuthOrigin defines.
         */
        private val STATIC_ROUTES = AuthOrigin.ACCOUNT_POSTS + setOf(
            "/",
            "/login/",
            "/logout/",
            "/api/v1/auth/me",
            "/api/v1/auth/login",
            "/api/v1/auth/logout",
            "/api/v1/users/me",
            "/user_center/",
            "/member_center/",
            "/training",
            "/training/recovery",
            "/api/v1/training/context",
            "/api/v1/training/start",
            "/api/v1/training/recovery",
            "/api/v1/payment/invoices",
            "/api/v1/payment/invoices/refresh",
            "/payment/success/",
            "/api/v1/payment/return-state",
            "/api/v1/payment/recovery",
        )
    }
}
