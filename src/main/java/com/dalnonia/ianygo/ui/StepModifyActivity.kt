/*
 * Hosts the step-writing Compose screen and hands it a StepVM that the viewModels delegate keeps
 * across configuration changes.
 */
package com.dalnonia.ianygo.ui

import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.dalnonia.ianygo.vm.StepVM
import unnamed.StepModifyScreen

class StepModifyActivity : BaseComponentActivity() {

    private val vm: StepVM by viewModels()

    @Composable
    override fun contentView() {
        StepModifyScreen(vm)
    }
}
