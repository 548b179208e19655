/*
 * Server calls that verify a session id, possibly throwing CredentialRevoked, or log it out.
 */
package club.cydefen.app.auth

interface AuthTransport {
    @Throws(CredentialRevoked::class)
    fun verify(sessionId: String): VerifiedIdentity

    fun logout(sessionId: String)
}
