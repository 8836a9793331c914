/*
 * Sizes an image view from the original image width and height given in its XML attributes, so
 * that it fits the screen. The constructor reads the real screen size and the attributes once, and
 * onMeasure then uses those cached values on every pass. The view first shrinks the height so that
 * at least fixHeight of the screen stays free. It then shrinks the width if the result is wider
 * than the screen, keeping the original height-to-width ratio.
 */
package com.dalnonia.ianygo.common.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatImageView

import unnamed.DensityUtils
import unnamed.R

class PermissionView(context: Context, attrs: AttributeSet?) :
    AppCompatImageView(context, attrs) {
    /**
     * Used only in init, to read the full physical display size, system bars included.
     */
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var screenHeight: Int // 屏幕高度
    private var screenWidth: Int // 屏幕宽度
    private var oldHeight: Float // 原图高度
    private var oldWidth: Float // 原图宽度
    private var fixHeight: Float // 固定高度
    private var aspectRatio: Float // 高宽比

    init {
        val point = Point()
        windowManager.defaultDisplay.getRealSize(point)
        screenWidth = point.x
        screenHeight = point.y

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PermissionView)
        oldWidth = typedArray.getFloat(R.styleable.PermissionView_oldWidth, 0f)
        oldHeight = typedArray.getFloat(R.styleable.PermissionView_oldHeight, 0f)
        fixHeight = DensityUtils.dpToPx(context, typedArray.getFloat(R.styleable.PermissionView_fixHeight, 0f))
            .toFloat()
        typedArray.recycle()
        // The height-to-width ratio; onMeasure derives one side from the other with it (width =
        // height / ratio, height = width * ratio).
        aspectRatio = oldHeight / oldWidth
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size measured by super is kept unless one of the branches below overrides it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val measureHeight =
            MeasureSpec.getSize(heightMeasureSpec).toFloat()
        var measureWidth =
            MeasureSpec.getSize(widthMeasureSpec).toFloat()

        // 优先按固定比例压缩
        if (screenHeight - measureHeight < fixHeight) {
            var height = screenHeight - fixHeight
            // 保证了高度不比原图大
            if (height > oldHeight) height = oldHeight
            // Continuing the example, with oldHeight 1500 the height is capped to 1500, and a
            // ratio of 1.5 gives width 1000.
            val width = height / aspectRatio
            setMeasuredDimension(width.toInt(), height.toInt())
            // The width check below is made against this shrunk width rather than the spec width.
            measureWidth = width
        }

        // 如果宽度大于了屏幕
        if (measureWidth > screenWidth) {
            // The usable width is the screen width minus this view's own padding and its start and
            // end margins. Margins count only when the layout params are MarginLayoutParams.
            val realWidth =
                screenWidth - paddingStart - paddingEnd - ((layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0) - ((layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0)
            val height = realWidth * aspectRatio
            setMeasuredDimension(realWidth, height.toInt())
        }
    }

}
