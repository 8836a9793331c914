package com.dalnonia.ianygo.common.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import unnamed.AppScope
import unnamed.LogUtil

object FlowBus {
    val eventBuses: MutableMap<String, EventBus<*>> = mutableMapOf()

    private val stickEventBuses: MutableMap<String, StickEventBus<*>> = mutableMapOf()

    @Synchronized
    fun <T> getEventBus(key: String): EventBus<T> {
        // Synchronized so concurrent callers get one bus per key. The cast is unchecked, so a type
        // mismatch under one key only fails inside a handler.
        return (eventBuses.getOrPut(key) { EventBus<T>(key) }) as EventBus<T>
    }

    open class EventBus<T> constructor(
        val key: String
    ) : LifecycleObserver {

        private val flowLazy: Lazy<MutableSharedFlow<T>> = lazy {
            createFlow()
        }
        val flow: MutableSharedFlow<T> by flowLazy

        /**
         * Reading flow here initialises the lazy during construction, so createFlow overrides run
         * before subclass fields are set.
         */
        val stateFlow: SharedFlow<T> = flow.asSharedFlow()

        open fun createFlow(): MutableSharedFlow<T> {
            // No replay and a buffer of 5: events emitted with no subscriber are lost, and emit
            // suspends once 5 are pending.
            return MutableSharedFlow(
                0,
                5,
                BufferOverflow.SUSPEND
            )
        }

        fun postMain(event: T) {
            // Emits in a new coroutine, so the caller never waits on a full buffer.
            AppScope.scope.launch {
                flow.emit(event)
            }
        }

        fun register(owner: LifecycleOwner, onReceived: (T) -> Unit) {
            owner.lifecycle.addObserver(this)
            // Collection is cancelled when the owner's lifecycleScope ends.
            owner.lifecycleScope.launch {
                stateFlow.collect(EventCollector<T>(onReceived, this))
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            LogUtil.log("FlowBus - onDestroy: ")
            // Drop the bus once nobody is subscribed to it any more.
            if (flow.subscriptionCount.value <= 0) {
                // Removes only from eventBuses, never from stickEventBuses.
                synchronized(FlowBus) { eventBuses.remove(key) }
            }
        }
    }

    class StickEventBus<T> protected constructor() : EventBus<T>("") {
        override fun createFlow(): MutableSharedFlow<T> {
            // Replays the latest value to each new subscriber, and emit never suspends.
            return MutableSharedFlow(
                1,
                1,
                BufferOverflow.DROP_OLDEST
            )
        }
    }
}
