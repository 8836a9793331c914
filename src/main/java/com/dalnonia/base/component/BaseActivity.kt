/*
 * Gives each screen a fixed outer layout with one content frame. onCreate styles the window,
 * installs that layout and keeps the frame, and the setContentView overrides then swap subclass
 * content inside it. The activity also acts as a LifecycleHost, lending its main-thread handler,
 * its destroyed flag and a presenter built on first use. Helpers cover layout dialogs, toasts and
 * explicit starts, and onDestroy removes the activity from ActivityStack.
 */
package com.dalnonia.base.component

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.dalnonia.base.dialog.BaseDialog
import unnamed.ActivityPresenter
import unnamed.ActivityStack
import com.dalnonia.ianygo.R.layout as LayoutIds
import unnamed.LifecycleHost
import unnamed.ToastHelper
import com.dalnonia.ianygo.R.id as ViewIds

/**
 * Base activity that installs a single content frame and exposes lifecycle helpers, navigation wrappers,
 * and a shared presenter.
 */
open class BaseActivity : AppCompatActivity(), LifecycleHost {

    /**
     * Null until onCreate finds it. The setContentView overrides dereference it with !!, so they
     * must not run before onCreate.
     */
    private var contentFrame: FrameLayout? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built once, on the first read of presenter, and bound to this activity.
     */
    private val presenterLazy: Lazy<ActivityPresenter> = lazy {
        createPresenter(this)
    }

    override val handler: Handler
        get() = mainHandler

    override val isActivityDestroyed: Boolean
        get() = isDestroyed

    override val presenter: ActivityPresenter?
        get() = resolvePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        supportActionBar?.hide()
        setupWindow()
        super.onCreate(savedInstanceState)
        // Calls the superclass directly so the outer layout is installed, rather than being routed
        // into the frame by the overrides below.
        super.setContentView(LayoutIds.layout_activity)
        contentFrame = findViewById(ViewIds.view_content)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterFromStack()
    }

    protected fun buildLayoutDialog(
        layoutId: Int,
        cancelable: Boolean,
        initializer: (View, BaseDialog) -> Unit
    ): BaseDialog {
        // Inflated with no parent. The initializer receives this view and the built dialog, which
        // stays hidden until the caller calls show().
        val inflatedView = View.inflate(this, layoutId, null)
        val dialog = BaseDialog.Builder(this)
            .setView(inflatedView)
            .setCancelable(cancelable)
            .build()
        initializer(inflatedView, dialog)
        return dialog
    }

    fun unregisterFromStack() {
        ActivityStack.remove(this)
    }

    /**
     * Each override empties the frame first, so a later call replaces the earlier content instead
     * of stacking on it. Because the framework setContentView is skipped, each override calls
     * onContentChanged itself.
     */
    override fun setContentView(layoutResID: Int) {
        LayoutInflater.from(this).inflate(layoutResID, clearContentFrame())
        onContentChanged()
    }

    override fun setContentView(view: View?) {
        clearContentFrame().addView(view)
        onContentChanged()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        clearContentFrame().addView(view, params)
        onContentChanged()
    }

    /**
     * The fullscreen layout flag lets content draw under the transparent status bar, and the light
     * flag asks for dark status bar icons. BaseActivityVB pads for the overlap.
     */
    private fun setupWindow() {
        // 设置状态栏字体颜色
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // 设置状态栏背景色
        window.statusBarColor = Color.TRANSPARENT
    }

    private fun clearContentFrame(): FrameLayout {
        contentFrame!!.removeAllViewsInLayout()
        return contentFrame!!
    }

    private fun resolvePresenter(): ActivityPresenter {
        return presenterLazy.value
    }

    fun showToastRes(@StringRes textRes:Int) =  showToast(getString(textRes))
    fun showToast(text:String) = ToastHelper.show(this, text)
    fun openActivity(cls: Class<*>) = startActivity(Intent(this, cls))

    companion object {
        private fun createPresenter(activity: BaseActivity) :ActivityPresenter{
            return ActivityPresenter(activity)
        }
    }
}
