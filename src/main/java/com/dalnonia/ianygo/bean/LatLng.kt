package com.dalnonia.ianygo.bean

class LatLng {
    var latitude: Double? = null
    var longitude: Double? = null
    /**
     * Coordinates that were never set print as "null".
     */
    override fun toString(): String {
        return "LatLng(latitude=$latitude, longitude=$longitude)"
    }
}
