package unnamed

import com.dalnonia.base.component.BaseActivity

/**
 * One per activity, shared with its fragments through [LifecycleHost.presenter].
 */
class ActivityPresenter(val activity: BaseActivity)
