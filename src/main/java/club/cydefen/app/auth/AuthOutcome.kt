/*
 * Sealed result of the auth flow: a verified identity (and whether it came from login), an
 * anonymous state with logout or lost-key flags, login readiness, or unavailability with
 * pending-logout and retry flags.
 */
package club.cydefen.app.auth

sealed class AuthOutcome {

    data class Ready(
        val identity: VerifiedIdentity,
        val fromLogin: Boolean,
    ) : AuthOutcome()

    data class Anonymous(
        val message: String,
        val afterLogout: Boolean = false,
        val keyLost: Boolean = false,
    ) : AuthOutcome()

    data object LoginReady : AuthOutcome()

    data class Unavailable(
        val message: String,
        val pendingLogout: Boolean = false,
        val retryableVerification: Boolean = false,
    ) : AuthOutcome()
}
