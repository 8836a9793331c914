/*
 * Shows a dialog fragment whose settings all come from one Controller. Builder fills a
 * ControllerBuilder from an activity, build copies it into a new dialog, and show adds the dialog
 * through the stored fragment manager. Each getter the parent class asks for reads that
 * controller, which is parcelled into saved state and read back in onCreate.
 */
package com.dalnonia.base.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity

/**
 * Generic dialog that configures [Controller], manages lifecycle callbacks, and exposes a builder
 * for its view and cancelability.
 */
class BaseDialog : AbsDialogFragment() {
    private var controller: Controller = Controller()
    private val controllerKey = "Controller"

    private fun getController(): Controller {
        return controller
    }

    override fun getLayoutRes(): Int {
        return getController().layoutRes
    }

    override val dialogView: View?
        get() = getController().view

    override fun getWidth(): Int {
        return getController().width
    }

    override fun getHeight(): Int {
        return getController().height
    }

    override fun getGravity(): Int {
        return getController().gravity
    }

    override fun getDimAmount(): Float {
        return getController().dimAmount
    }

    override fun getKeyListener(): DialogInterface.OnKeyListener? {
        return getController().keyListener
    }

    override fun isDialogCancelable(): Boolean {
        return getController().cancelable
    }

    override val dialogTheme: Int
        get() = getController().theme

    fun show(): BaseDialog {
        try {
            // A null fragment manager or a failing transaction is caught and printed, and the
            // dialog is still returned, unshown. commitAllowingStateLoss lets the add proceed
            // after state is saved.
            getController().fragmentManager!!.beginTransaction()
                .add(this, getController().tag)
                .commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Zero means no window animation, so the dialog appears and leaves without one.
        dialog?.window?.attributes?.windowAnimations = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Replaces the built controller with the parcelled one. That copy carries only the
            // numeric fields, tag and cancelable, so its view, listeners and fragment manager are
            // null.
            controller = savedInstanceState.getParcelable(controllerKey)!!
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (getController().onDismissListener != null) {
            getController().onDismissListener!!.onDismiss(dialog)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(controllerKey, controller)
        super.onSaveInstanceState(outState)
    }

    class Builder(activity: FragmentActivity) {
        private val controllerBuilder: Controller.ControllerBuilder = Controller.ControllerBuilder()

        init {
            // Every dialog built here is shown through this activity's support fragment manager.
            controllerBuilder.setFragmentManager(activity.supportFragmentManager)
        }

        fun setView(view: View?): Builder {
            controllerBuilder.setView(view)
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            controllerBuilder.setCancelable(cancelable)
            return this
        }

        fun build(): BaseDialog {
            val dialog = BaseDialog()
            // Copies the builder's values into the new dialog's own controller, so later builder
            // changes do not reach it.
            controllerBuilder.apply(dialog.getController())
            return dialog
        }
    }
}
