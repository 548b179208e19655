/*
 * Reads, sets back or removes the current session cookie value.
 */
package club.cydefen.app.auth

interface AuthCookies {
    fun current(): String?

    fun restore(sessionId: String)

    fun clear()
}
