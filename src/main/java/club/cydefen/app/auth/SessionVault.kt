/*
 * Stores at most one saved session: read, replace or remove it.
 */
package club.cydefen.app.auth

interface SessionVault {
    fun read(): SavedAppSession?
    fun write(session: SavedAppSession)
    fun clear()
}
