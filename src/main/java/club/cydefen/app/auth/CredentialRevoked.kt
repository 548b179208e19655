/*
 * IOException carrying a fixed message that the server rejected the app credential.
 */
package club.cydefen.app.auth

import java.io.IOException

class CredentialRevoked : IOException("App credential rejected by server")
