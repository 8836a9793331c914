/*
 * Adds ViewBinding to BaseActivity. onCreate finds the binding class from the subclass's type
 * argument, calls its static inflate, places the root in the content frame and pads that root for
 * the system bars.
 */
package com.dalnonia.base.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * Layer that uses reflection to inflate ViewBinding classes while installing WindowInsets helpers
 * for edge-to-edge layouts.
 */
open class BaseActivityVB<T : ViewBinding> : BaseActivity() {

    lateinit var binding: T

    open val isTopInsetEnabled: Boolean
        get() = true

    private fun installInsetsListener(target: View) {
        ViewCompat.setOnApplyWindowInsetsListener(target) { inputView, insets ->
            applyInsets(this, inputView, insets)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the direct superclass's type argument. For example, class HomeActivity :
        // BaseActivityVB<ActivityHomeBinding>() yields ActivityHomeBinding. A subclass of such a
        // class has a non-parameterized superclass and fails this cast.
        val cls = ((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]) as Class<T>
        val method = cls.getDeclaredMethod("inflate", LayoutInflater::class.java)
        binding = method.invoke(null, layoutInflater) as T
        setContentView(binding.root)
        installInsetsListener(binding.root)
    }


    companion object {
        /**
         * Pads the top by the system-bar inset only when isTopInsetEnabled is true, always pads
         * the bottom, zeroes left and right, and returns the insets unconsumed.
         */
        private fun applyInsets(vb: BaseActivityVB<*>, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                /* left = */ 0,
                /* top = */ if (vb.isTopInsetEnabled) statusBars.top else 0,
                /* right = */ 0,
                /* bottom = */ statusBars.bottom
            )
            return insets
        }
    }
}
