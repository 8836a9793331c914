/*
 * Holds the screen's step history as a read-only StateFlow for the UI to collect, and addRecord
 * prepends new entries to it.
 */
package com.dalnonia.ianygo.vm

import androidx.lifecycle.ViewModel
import com.dalnonia.ianygo.bean.StepRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The steps written on this screen, newest first.
 */
class StepVM : ViewModel() {
    private val recordFlow = MutableStateFlow<List<StepRecord>>(emptyList())

    val records: StateFlow<List<StepRecord>> = recordFlow.asStateFlow()

    fun addRecord(record: StepRecord) {
        // The list is replaced rather than mutated, and update retries if another write changed it
        // first, so no concurrent record is lost.
        recordFlow.update { listOf(record) + it }
    }
}
