package com.dalnonia.ianygo.ui

import androidx.compose.runtime.Composable

/**
 * It keeps the default hasBottomInset, so full Scaffold padding applies.
 */
class HealthConnectTutorialActivity : BaseComponentActivity() {

    @Composable
    override fun contentView() {
        HealthConnectScreen()
    }

}
