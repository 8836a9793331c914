package com.dalnonia.ianygo.common.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import unnamed.LogUtil

internal class EventCollector<T>(
    private val callback: (T) -> Unit,
    private val scope: CoroutineScope
) : FlowCollector<T> {

    /**
     * Catches the handler's exceptions so one failing callback does not end the surrounding
     * collect.
     */
    override suspend fun emit(value: T) {
        try {
            callback(value)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.log("FlowBus - Error:$e ")
        }
    }
}
