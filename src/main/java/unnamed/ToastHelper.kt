/*
 * Shows a short toast for a string or a string resource; the resource overload resolves the text
 * and delegates.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {
    fun show(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun show(context: Context, @StringRes id: Int) {
        show(context, context.getString(id))
    }
}
