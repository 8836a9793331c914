package com.dalnonia.base.widget.progress

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.sin
import com.dalnonia.ianygo.R.color as Colors
import com.dalnonia.ianygo.R.dimen as Dimens

class LoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) :
    View(context, attrs, defStyleAttr, defStyleRes) {

    private var animator: ValueAnimator? = null
    private var phase = 0
    private var radius = 0
    private var innerRadius = 0
    private lateinit var paint: Paint

    init {
        paint = Paint()
        paint.color = context.resources.getColor(Colors.white)
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = context.resources.getDimension(Dimens.line_width)
        createAnimator()
    }

    private fun createAnimator() {
        // Runs 0..7 over 700 ms with a linear interpolator, so each of the eight phases lasts
        // about 100 ms.
        animator = ValueAnimator.ofInt(0, 7)
        animator!!.duration = 700
        animator!!.interpolator = LinearInterpolator()
        animator!!.repeatCount = ValueAnimator.INFINITE
        // Every animated value redraws the view with the new phase.
        animator!!.addUpdateListener { animation ->
            phase = animation.animatedValue as Int
            invalidate()
        }
    }

    fun startAnimation() {
        animator?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Eight spokes around the centre; each spoke's alpha shifts with the animated phase.
        for (i in 0..7) {
            // (phase + i) ranges 0..14, e.g. phase 3, spoke 5 gives 8 * 31 = 248, while 14 * 31 =
            // 434 wraps to 179.
            paint.alpha = (phase + i) * 31 % 255
            canvas.drawLine(
                (radius + 8 + innerRadius * cos(Math.PI * .25 * i)).toFloat(),
                (radius + 8 - innerRadius * sin(Math.PI * .25 * i)).toFloat(),
                (radius + 8 + radius * cos(Math.PI * .25 * i)).toFloat(),
                (radius + 8 - radius * sin(Math.PI * .25 * i)).toFloat(),
                paint
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Keeps an 8 px margin so the round stroke caps are not clipped. Only the width is used,
        // e.g. width 100 gives radius 42 and innerRadius 28.
        radius = measuredWidth / 2 - 8
        // Integer division happens before the multiply: 42 / 3 * 2 = 28.
        innerRadius = radius / 3 * 2
    }
}
