/*
 * Holds a persisted session id with its user, handle, origin and logout flags.
 */
package club.cydefen.app.auth

data class SavedAppSession(
    val sessionId: String,
    val userId: Long,
    val handle: String,
    val origin: String,
    val pendingLogout: Boolean = false,
    val loggedOut: Boolean = false,
) {
    override fun toString(): String = "SavedAppSession(<redacted>)"
}
