package com.dalnonia.base.component

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import unnamed.ActivityPresenter
import unnamed.LifecycleHost

/**
 * Base fragment that mirrors activity helpers and exposes consistent lifecycle utilities for feature screens.
 */
open class BaseFragment : Fragment(),LifecycleHost {

    private var mainHandler: Handler = Handler(Looper.getMainLooper())


    override val handler: Handler
        get() = mainHandler

    override val isActivityDestroyed: Boolean
        get() {
            return when {
                // While attached, a finishing or destroyed host activity counts as destroyed.
                activity != null -> requireActivity().isFinishing || requireActivity().isDestroyed
                // With a context but no activity, the fragment counts as alive only while added.
                // With neither, it always counts as destroyed.
                context != null -> !isAdded
                else -> true
            }
        }

    override val presenter: ActivityPresenter?
        get() = if (activity is BaseActivity) (activity as BaseActivity).presenter else null

    override fun onDetach() {
        super.onDetach()
        // Detaching a fragment from a finishing or destroyed host removes that host from
        // ActivityStack, just as the activity's own onDestroy does.
        if (isActivityDestroyed && activity is BaseActivity) (activity as BaseActivity).unregisterFromStack()
    }

}
