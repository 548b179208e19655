/*
 * Builds the activity's whole view tree in code and sets it as the content view. The tree is a
 * vertical column: the toolbars, a notice line, an external retry button, a thin progress bar, a
 * content frame that takes the remaining height, and a 1×1 popup host. A recovery panel sits
 * inside the content frame and stays hidden until showRecovery raises it above the frame's other
 * children. The callbacks passed to the constructor are bound to buttons once, during
 * construction, and run only on click. Window insets become root padding so that system bars,
 * cutouts and the keyboard do not cover the views.
 */
package club.cydefen.app

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

internal class PrototypeUi(
    private val activity: Activity,
    goHome: () -> Unit,
    goFixtures: () -> Unit,
    private val login: () -> Unit = {},
    private val logout: () -> Unit = {},
    private val recoverPayment: () -> Unit = {},
    private val recoverTraining: () -> Unit = {},
) {
  val root = LinearLayout(activity)
  val content = FrameLayout(activity)
  // Added to root with a layout of 1×1 raw pixels, not dp, so it takes almost no room in the
  // column.
  val popupHost = FrameLayout(activity)
  // Uses the horizontal bar style and is fixed at 3dp high under the retry button.
  val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
  private val notice = TextView(activity)
  private val recovery =
      LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
      }
  private val recoveryMessage = TextView(activity)
  // Built directly rather than through button(), so it has no fixed action and no 48dp minimum
  // height; notify sets its click listener and visibility.
  private val retryExternal =
      Button(activity).apply {
        text = "重试打开原链接"
        visibility = View.GONE
      }
  // The label, the action and the visibility of this button and finishLogout depend only on the
  // flags given to showRecovery.
  private val reauthenticate =
      button("重新登录", login).apply { visibility = View.GONE }
  private val finishLogout =
      button("重试退出", logout).apply { visibility = View.GONE }

  init {
    root.orientation = LinearLayout.VERTICAL
    root.setBackgroundColor(Color.rgb(247, 245, 241))
    // The order of addView sets the vertical order. The toolbars and notice come first, the retry
    // button sits above the progress bar, and content takes all remaining height through weight 1.
    addPrototypeControls(goHome, goFixtures)
    root.addView(retryExternal)
    root.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)))
    root.addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    root.addView(popupHost, LinearLayout.LayoutParams(1, 1))
    initializeRecovery(goHome, goFixtures)
    // The bottom padding uses the larger of the navigation inset and the keyboard inset. For
    // example, a 48px bar and a 900px keyboard give 900. The insets are returned unchanged, so
    // child views still receive them.
    root.setOnApplyWindowInsetsListener { view, insets ->
      val systemBars =
          insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
      val keyboard = insets.getInsets(WindowInsets.Type.ime())
      view.setPadding(
          systemBars.left,
          systemBars.top,
          systemBars.right,
          maxOf(systemBars.bottom, keyboard.bottom),
      )
      insets
    }
    // Called last, after the tree is complete, so the activity attaches the finished hierarchy.
    activity.setContentView(root)
  }
  val recoveryVisible
    get() = recovery.visibility == View.VISIBLE
  // Returns the banner text set in addPrototypeControls, not messages passed to notify, which only
  // appear as toasts.
  val lastNotice
    get() = notice.text.toString()

  private fun addPrototypeControls(goHome: () -> Unit, goFixtures: () -> Unit) {
    root.addView(toolbar(goHome, goFixtures))
    root.addView(authenticationToolbar())
    notice.text = "认证验证原型：仅允许隔离账号登录；训练和支付提交未开放。"
    notice.setTextColor(Color.rgb(90, 66, 34))
    notice.textSize = 12f
    notice.setPadding(dp(12), dp(5), dp(12), dp(5))
    // The text set above is not empty, so as written the notice shows.
    notice.visibility = if (notice.text.isEmpty()) View.GONE else View.VISIBLE
    root.addView(notice)
  }

  // The title gets weight 1, which pushes the home button to the right edge.
  private fun toolbar(goHome: () -> Unit, goFixtures: () -> Unit) =
      LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.rgb(24, 24, 24))
        val logo = ImageView(activity)
        logo.setImageResource(R.drawable.cydefen_logo)
        logo.contentDescription = "CydeFen Logo"
        val logoParams = LinearLayout.LayoutParams(dp(40), dp(40))
        logoParams.setMargins(dp(8), dp(4), dp(8), dp(4))
        addView(logo, logoParams)
        addView(
            TextView(activity).apply {
              setText(R.string.app_name)
              textSize = 16f
              setTextColor(Color.WHITE)
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        addView(button("首页", goHome))
      }

  // Both buttons have zero width and weight 1, so they split the row equally.
  private fun authenticationToolbar() =
      LinearLayout(activity).apply {
        addView(
            button("登录／重新登录", login),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        addView(
            button("退出／重试撤销", logout),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
      }

  // The panel fills the content frame with the same background as root, so it covers whatever is
  // behind it. It is the first child of content, so later children draw above it until
  // showRecovery brings it to the front.
  private fun initializeRecovery(goHome: () -> Unit, goFixtures: () -> Unit) {
    recovery.setBackgroundColor(Color.rgb(247, 245, 241))
    recovery.setPadding(dp(24), dp(20), dp(24), dp(20))
    recoveryMessage.textSize = 16f
    recoveryMessage.gravity = Gravity.CENTER
    recovery.addView(recoveryMessage)
    recovery.addView(reauthenticate)
    recovery.addView(finishLogout)
    recovery.addView(button("返回首页", goHome))
    recovery.addView(button("查看原订单", recoverPayment))
    recovery.addView(button("查看原训练", recoverTraining))
    content.addView(
        recovery,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
    )
    recovery.visibility = View.GONE
  }

  // Sets both optional buttons on every call, so flags from an earlier call never carry over.
  fun showRecovery(
      message: String,
      needsLogin: Boolean = false,
      pendingLogout: Boolean = false,
  ) {
    reauthenticate.visibility = if (needsLogin) View.VISIBLE else View.GONE
    finishLogout.visibility = if (pendingLogout) View.VISIBLE else View.GONE
    recoveryMessage.text = message
    recovery.visibility = View.VISIBLE
    recovery.bringToFront()
    // hideRecovery does not show the progress bar again; that is left to the code that drives
    // progress.
    progress.visibility = View.GONE
  }

  // Leaves the message and button states as they are; the next showRecovery overwrites them.
  fun hideRecovery() {
    recovery.visibility = View.GONE
  }

  // An empty message skips the toast but still updates the retry button. Each call replaces the
  // listener, so only the latest retry runs, and a null retry hides the button.
  fun notify(message: String, retry: (() -> Unit)? = null) {
    if (message.isNotEmpty()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    retryExternal.visibility = if (retry == null) View.GONE else View.VISIBLE
    retryExternal.setOnClickListener { retry?.invoke() }
  }

  // The 48dp minimum height gives every button built here a consistent touch target.
  private fun button(label: String, action: () -> Unit) =
      Button(activity).apply {
        text = label
        minHeight = dp(48)
        setOnClickListener { action() }
      }

  // Truncates toward zero. For example, 3dp at density 2.625 is 7.875, which gives 7px.
  private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
