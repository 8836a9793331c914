/*
 * Holds every setting of a BaseDialog. ControllerBuilder keeps defaults and setter values, and
 * apply copies them all onto a controller at once. Only the numeric fields, tag and cancelable
 * pass through the Parcel, written and read in the same order. The key listener, fragment manager,
 * view and dismiss listener stay in memory only. The companion's CREATOR is what the platform uses
 * to rebuild a controller.
 */
package com.dalnonia.base.dialog

import android.content.DialogInterface
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import androidx.fragment.app.FragmentManager
import java.io.Serializable
import unnamed.LogUtil

class Controller : Serializable, Parcelable {
    var layoutRes = 0
    var width = 0
    var height = 0
    var gravity = 0
    var dimAmount = 0f
    var tag: String? = null
    var cancelable: Boolean = false
    var theme = 0
    var keyListener: DialogInterface.OnKeyListener? = null
    var fragmentManager: FragmentManager? = null
    var view: View? = null
    var onDismissListener: DialogInterface.OnDismissListener? = null

    internal constructor() : super()

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding a field means
     * changing both in step.
     */
    constructor(parcel: Parcel) : this() {
        layoutRes = parcel.readInt()
        width = parcel.readInt()
        height = parcel.readInt()
        gravity = parcel.readInt()
        dimAmount = parcel.readFloat()
        tag = parcel.readString()
        // Any nonzero byte reads as true, matching the 1 or 0 written below.
        cancelable = parcel.readByte() != 0.toByte()
        theme = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(layoutRes)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(gravity)
        parcel.writeFloat(dimAmount)
        parcel.writeString(tag)
        parcel.writeByte((if (cancelable) 1 else 0).toByte())
        parcel.writeInt(theme)
    }

    internal class ControllerBuilder {
        private var layoutRes: Int = 0
        private var width: Int = 0
        private var height: Int = 0
        /**
         * Builder defaults are: centered, half dim, a fixed tag, cancelable, and zero layout, size
         * and theme. A dialog built with only a view and cancelable keeps all of these.
         */
        private var gravity: Int = Gravity.CENTER
        private var dimAmount: Float = 0.5f
        private var tag: String? = "XmDialog"
        private var cancelable = true
        private var keyListener: DialogInterface.OnKeyListener? = null
        private var theme: Int = 0
        private var fragmentManager: FragmentManager? = null
        private var view: View? = null
        private var dismissListener: DialogInterface.OnDismissListener? = null


        fun setView(view: View?) {
            this.view = view
        }

        fun setFragmentManager(manager: FragmentManager?) {
            this.fragmentManager = manager
        }

        fun setCancelable(isCancelable: Boolean) {
            this.cancelable = isCancelable
        }

        fun setKeyListener(keyListener: DialogInterface.OnKeyListener?) {
            this.keyListener = keyListener
        }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
            this.dismissListener = listener
        }

        fun apply(controller: Controller) {
            controller.layoutRes = layoutRes
            controller.width = width
            controller.height = height
            controller.gravity = gravity
            controller.dimAmount = dimAmount
            controller.tag = tag
            controller.cancelable = cancelable
            controller.keyListener = keyListener
            controller.theme = theme
            controller.fragmentManager = fragmentManager
            controller.view = view
            controller.onDismissListener = dismissListener
            // With neither a layout nor a view, the settings are still applied. Only a log line
            // warns, and nothing is thrown.
            if (controller.layoutRes <= 0 && controller.view == null) {
                LogUtil.log("请先调用setLayoutRes()方法设置弹窗所需的xml布局!")
            }
        }
    }

    class ControllerCreator : Parcelable.Creator<Controller?> {
        override fun createFromParcel(parcel: Parcel): Controller? {
            return Controller(parcel)
        }

        /**
         * Returns an array of null slots for the platform to fill.
         */
        override fun newArray(size: Int): Array<Controller?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: ControllerCreator = ControllerCreator()
    }
}
