/*
 * Decides whether a write request may reach the training API. Writes are enabled only in fixture
 * mode or website mode, never both, and the constructor requires a matching enabled AuthOrigin.
 * Once enabled, two fixed paths are allowed, plus settlement or ordinary-interrupt on a session
 * identified by a UUID.
 */
package club.cydefen.app

import club.cydefen.app.auth.AuthOrigin

internal class TrainingRequestPolicy(
    fixtureEnabled: Boolean,
    private val authentication: AuthOrigin?,
    websiteEnabled: Boolean = false,
) {
  private val enabled = fixtureEnabled || websiteEnabled

  init {
    // Both require calls throw IllegalArgumentException on an invalid combination, so a bad policy
    // fails at construction.
    require(!websiteEnabled || !fixtureEnabled)
    require(
        !enabled ||
            (authentication?.enabled == true &&
                authentication.origin ==
                    if (websiteEnabled) AuthOrigin.WEBSITE else AuthOrigin.LOCAL_FIXTURE),
    )
  }

  fun allowsWrite(method: String, address: String): Boolean {
    if (!enabled) return false
    // A null result from postPath denies the request.
    val path = authentication?.postPath(method, address) ?: return false
    return when (path) {
      "/api/v1/training/start", "/api/v1/training/records" -> true
      // Rejects the all-zero session identifier.
      else ->
          SESSION_WRITE
              .matchEntire(path)
              ?.groupValues
              ?.get(1)
              ?.let { identifier -> identifier != "00000000-0000-0000-0000-000000000000" }
              ?: false
    }
  }

  companion object {
    /**
     * Used with matchEntire, so the whole path must match. For example,
     * ".../sessions/<uuid>/settlement" passes, but a trailing slash or extra segment fails. Group
     * 1 is the UUID, with hex digits in either case.
     */
    private val SESSION_WRITE =
        Regex(
            "/api/v1/training/sessions/" +
                "([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})/" +
                "(settlement|ordinary-interrupt)",
        )
  }
}
