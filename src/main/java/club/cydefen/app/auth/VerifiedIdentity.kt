/*
 * Carries the user id, account type and session handle that verify returns.
 */
package club.cydefen.app.auth

data class VerifiedIdentity(
    val userId: Long,
    val accountType: String,
    val handle: String,
)
