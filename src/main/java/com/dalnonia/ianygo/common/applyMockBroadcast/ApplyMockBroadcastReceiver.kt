package com.dalnonia.ianygo.common.applyMockBroadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalnonia.ianygo.service.ConnectSocketService

class ApplyMockBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intent contents are ignored, so every broadcast delivered here triggers applyMock.
        ConnectSocketService.applyMock()
    }
}
