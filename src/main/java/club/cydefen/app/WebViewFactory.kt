package club.cydefen.app

import android.content.Context
import android.webkit.WebView

/** Builds every WebView of the app: the main view, popups and the login window. */
class WebViewFactory(private val context: Context) {
    fun create(): WebView = WebView(context).apply {
        // JavaScript runs the training hook, the page events and the CSV prompt; multiple windows
        // let window.open reach PopupController.onCreateWindow.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setSupportMultipleWindows(true)
    }
}
