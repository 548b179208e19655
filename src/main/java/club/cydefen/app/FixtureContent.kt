/*
 * Builds the WebResourceResponse returned for a route the app will not serve. blocked returns
 * either a short HTML page or a JSON error body, chosen by the document flag. Both forms carry a
 * no-store cache header and a header naming the route-unavailable policy.
 */
package club.cydefen.app

import android.content.Context
import android.text.TextUtils
import android.webkit.WebResourceResponse
import java.net.HttpURLConnection
import org.json.JSONObject

class FixtureContent(
    private val context: Context,
) {
    fun response(host: String, path: String): WebResourceResponse? = null

    companion object {
        /**
         * Only HTTP 403 is treated specially; any other status is labelled as not found in both
         * the reason phrase and the JSON code.
         */
        fun blocked(
            message: String,
            status: Int = HttpURLConnection.HTTP_FORBIDDEN,
            document: Boolean = false,
        ): WebResourceResponse {
            // The message is HTML-encoded before it goes into the page, and a fixed line tells the
            // user to go back with the system back key.
            val body = if (document) {
                "<!doctype html><html lang=zh-CN><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>" +
                    "<title>CydeFen</title><p>${TextUtils.htmlEncode(message)}</p>" +
                    "<p>请使用系统返回键回到上一页。</p></html>"
            } else {
                // error and message carry the same text. The code is APP_ROUTE_UNAVAILABLE for 403
                // and NOT_FOUND for any other status, so a status of 500 would also yield
                // NOT_FOUND.
                JSONObject()
                    .put("success", false)
                    .put("error", message)
                    .put("message", message)
                    .put("code", if (status == HttpURLConnection.HTTP_FORBIDDEN) "APP_ROUTE_UNAVAILABLE" else "NOT_FOUND")
                    .toString()
            }
            val mimeType = if (document) "text/html" else "application/json"
            val reason = if (status == HttpURLConnection.HTTP_FORBIDDEN) "Forbidden" else "Not Found"
            // Each call encodes the body as UTF-8 into a new in-memory stream, so no response
            // shares a stream with another.
            return WebResourceResponse(
                mimeType,
                "UTF-8",
                status,
                reason,
                mapOf(
                    "Cache-Control" to "no-store",
                    "X-CydeFen-App-Policy" to "route-unavailable",
                ),
                body.toByteArray(Charsets.UTF_8).inputStream(),
            )
        }
    }

}
