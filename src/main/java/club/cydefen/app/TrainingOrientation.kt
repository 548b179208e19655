/*
 * Locks the activity to sensor landscape while the WebView shows a training route, then restores
 * whatever orientation was requested before the first lock. documentChanged should be called for
 * each loaded page. On a training page it injects a click hook that sends the gate button's clicks
 * to REQUEST; on any other page it calls release. enter performs the lock and release undoes it,
 * with previous holding the saved orientation between the two calls.
 */
package club.cydefen.app

import android.app.Activity
import android.content.pm.ActivityInfo
import android.webkit.WebView
import club.cydefen.app.auth.AuthOrigin

class TrainingOrientation(
    private val activity: Activity,
    private val origin: AuthOrigin,
) {
  /**
   * Null means no lock is active.
   */
  private var previous: Int? = null

  fun documentChanged(view: WebView, url: String) {
    // The window flag keeps repeated calls on one document to a single listener. Registering in
    // the capture phase, together with stopImmediatePropagation, keeps the page's own handlers
    // from seeing the click.
    if (url.isTrainingUrl()) {
      // Routes trusted clicks on the landscape gate button to REQUEST.
      view.evaluateJavascript(
          """
            (() => {
                if (window.__cydeFenLandscapeClickInstalled) return;
                window.__cydeFenLandscapeClickInstalled = true;
                document.addEventListener('click', event => {
                    if (!event.isTrusted || !event.target.closest?.('[data-landscape-only-gate] button')) return;
                    event.preventDefault();
                    event.stopImmediatePropagation();
                    window.location.assign('$REQUEST');
                }, true);
            })();
        """,
          null,
      )
    } else release()
  }

  fun enter(view: WebView) {
    // A null URL becomes an empty string, which is not a training route, so nothing is locked.
    if (!(view.url ?: "").isTrainingUrl() || activity.isFinishing) return
    // Saves the orientation only on the first enter, so repeated calls keep the original value for
    // release.
    if (previous == null) previous = activity.requestedOrientation
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
  }

  fun release() {
    // Does nothing if enter never saved an orientation.
    val value = previous ?: return
    previous = null
    activity.requestedOrientation = value
  }

  private fun String.isTrainingUrl(): Boolean {
    val path = origin.requestPath(this, true) ?: return false
    // Requires an exact match after the prefix and slashes are stripped. For example,
    // "/frontend/white-training/session/" becomes "white-training/session" and matches, but
    // "training/123" does not.
    return path.removePrefix("/frontend/").trim('/') in ROUTES
  }

  companion object {
    const val REQUEST = "cydefen-app://training/landscape"

    private val ROUTES =
        setOf("training", "battle", "white-training", "white-training/session")
  }
}
