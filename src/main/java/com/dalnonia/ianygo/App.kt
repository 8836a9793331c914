package com.dalnonia.ianygo

import android.app.Application
import android.content.Context
import com.dalnonia.ianygo.common.event.moudel.AppType
import unnamed.AppTypeReporter
import unnamed.BaseContextHolder
import unnamed.HealthConnectManager

class App : Application() {
    companion object {
        /**
         * Set only in onCreate, so getInstance() throws before the application has been created.
         */
        private lateinit var instance: App
        fun getInstance(): App {
            return instance
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate, while instance is still unset.
        BaseContextHolder.setContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        HealthConnectManager.initialize(this)
        AppTypeReporter.setAppType(AppType.MAC_ULTFONE.value)
    }
}
