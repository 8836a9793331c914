package unnamed

import android.content.Context

object DensityUtils {
    /**
     * Rounded to the nearest pixel.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
