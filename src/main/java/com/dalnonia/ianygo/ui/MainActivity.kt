package com.dalnonia.ianygo.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.dalnonia.base.component.BaseActivityVB
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.ianygo.R
import com.dalnonia.ianygo.common.utils.FlowBus
import com.dalnonia.ianygo.databinding.ActivityMainBinding
import com.dalnonia.ianygo.databinding.DialogMockPermissionBinding
import com.dalnonia.ianygo.service.ConnectSocketService
import unnamed.PermissionUtils

/**
 * The launcher: starts the link to the PC and shows whether it is up, and asks for the
 * mock-location permission while it is missing.
 */
class MainActivity : BaseActivityVB<ActivityMainBinding>() {

    private var permissionDialog: BaseDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog restored after recreation holds the old screen's listeners: onResume shows a fresh one.
        (supportFragmentManager.findFragmentByTag("XmDialog") as BaseDialog?)?.dismissAllowingStateLoss()
        binding.about.setOnClickListener { openActivity(AboutActivity::class.java) }
        binding.pikminStepEntrance.setOnClickListener {
            openActivity(HealthConnectTutorialActivity::class.java)
        }
        FlowBus.getEventBus<String>("main").register(this) {
            when (it) {
                "even_socket_start" -> binding.content.setText(R.string.pc_connected)
                "even_socket_close" -> binding.content.setText(R.string.pc_disconnected)
            }
        }
        ConnectSocketService.startConnect()
    }

    override fun onResume() {
        super.onResume()
        if (PermissionUtils.isGranted(this)) {
            FlowBus.getEventBus<String>("service").postMain("even_permission_open")
            permissionDialog?.dismissAllowingStateLoss()
            permissionDialog = null
        } else {
            FlowBus.getEventBus<String>("service").postMain("even_permission_close")
            if (permissionDialog == null) {
                permissionDialog = showMockPermissionDialog()
            }
        }
    }

    /**
     * Open leads to the developer settings, where the mock-location app is chosen.
     */
    private fun showMockPermissionDialog(): BaseDialog =
        buildLayoutDialog(R.layout.dialog_mock_permission, false) { view, dialog ->
            val dialogBinding = DialogMockPermissionBinding.bind(view)
            dialogBinding.buttonOpen.setOnClickListener {
                startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
            }
            dialogBinding.buttonClose.setOnClickListener {
                dialog.dismiss()
                permissionDialog = null
            }
        }.show()
}
