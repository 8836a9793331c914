/*
 * Inflates a fragment's ViewBinding by reflection in onCreateView and returns its root. The
 * binding class comes from the direct superclass's type argument, as in the activity version.
 */
package com.dalnonia.base.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * Base fragment that inflates ViewBinding classes via reflection.
 */
abstract class BaseFragmentVB<T : ViewBinding> : BaseFragment() {
    lateinit var binding: T

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val cls =
            ((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]) as Class<*>
        // Matches the static inflate(LayoutInflater, ViewGroup, boolean). Passing false leaves
        // attaching the root to the fragment manager, and the fragment's own layoutInflater is
        // used rather than the parameter.
        val method = cls.getDeclaredMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.javaPrimitiveType
        )
        binding =
            method.invoke(null, layoutInflater, container, false) as T
        return binding.root
    }
}
