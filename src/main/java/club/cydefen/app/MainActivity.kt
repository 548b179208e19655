package club.cydefen.app

import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

internal fun Window.hideStatusBarUntilSwipe() {
    // No-op when insetsController is null; a swipe shows the bar briefly.
    insetsController?.apply {
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsets.Type.statusBars())
    }
}
