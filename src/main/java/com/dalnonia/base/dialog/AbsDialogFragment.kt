package com.dalnonia.base.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment

/**
 * A DialogFragment that shows [dialogView], or else inflates [getLayoutRes], and applies the
 * window size, gravity, dim amount, cancelable, key listener and theme its subclass gives.
 */
abstract class AbsDialogFragment : DialogFragment() {

    abstract fun getLayoutRes(): Int

    abstract val dialogView: View?

    abstract fun getWidth(): Int

    abstract fun getHeight(): Int

    abstract fun getGravity(): Int

    abstract fun getDimAmount(): Float

    abstract fun getKeyListener(): DialogInterface.OnKeyListener?

    abstract fun isDialogCancelable(): Boolean

    abstract val dialogTheme: Int

    /**
     * A theme of 0 keeps the DialogFragment's own.
     */
    override fun getTheme(): Int = if (dialogTheme != 0) dialogTheme else super.getTheme()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        isCancelable = isDialogCancelable()
        dialog.setOnKeyListener(getKeyListener())
        return dialog
    }

    /**
     * A view kept across a configuration change is taken out of the old dialog first. Restored
     * from a parcel there is neither a view nor a layout: the dialog is then empty.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialogView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        return dialogView ?: getLayoutRes().takeIf { it > 0 }?.let { inflater.inflate(it, container, false) }
    }

    /**
     * A width or height of 0 wraps the content.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        window.setLayout(
            getWidth().takeIf { it > 0 } ?: WindowManager.LayoutParams.WRAP_CONTENT,
            getHeight().takeIf { it > 0 } ?: WindowManager.LayoutParams.WRAP_CONTENT
        )
        window.setGravity(getGravity())
        window.setDimAmount(getDimAmount())
    }
}
