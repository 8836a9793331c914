package com.dalnonia.ianygo.common.event.moudel

/**
 * value repeats the constant name; App passes MAC_ULTFONE.value.
 */
enum class AppType(val value: String) {
    WIN_TS("WIN_TS"),
    WIN_ULTFONE("WIN_ULTFONE"),
    MAC_TS("MAC_TS"),
    MAC_ULTFONE("MAC_ULTFONE")
}
