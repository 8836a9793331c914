package com.dalnonia.ianygo.bean

class AppEventMsgBean {
    /**
     * Fields left unset stay null.
     */
    var action:String? = null

    var latitude:Double? = null

    var longitude:Double? = null

    var type:Int? = null

    companion object {
        /**
         * Header bytes are held as Int, so values above 0x7F stay positive.
         */
        const val MESSAGE_HEAD_ONE: Int = 0xAA
        const val MESSAGE_HEAD_SECOND: Int = 0x66
        const val ACTION_LOCATION:String = "location"
        const val ACTION_HEART_BEAT:String = "heartbeat"
        const val ACTION_STATE_LOCATION_PERMISSION:String = "simulateLocationPermission"
    }


}
