package com.dalnonia.ianygo.common.event

/**
 * Each value spells its constant's name exactly, including the lowercase "l" in Applanguage.
 */
object Name {
    const val BackgroundProcess = "BackgroundProcess"
    const val BeenSet = "BeenSet"
    const val NotSet = "NotSet"
    const val AppStart = "AppStart"
    const val Applanguage = "Applanguage"
    const val PrivacyPopup = "PrivacyPopup"
    const val Agree = "Agree"
    const val Disagree = "Disagree"
    const val Error = "Error"
}
