package com.valrerel.gayhub.java

import com.mob.secverify.datatype.LandUiSettings
import com.mob.secverify.datatype.UiSettings

/**
 * The look of SecVerify's one-click sign-in page, portrait and landscape: the SDK's own defaults.
 */
object CustomizeUtils {
    fun customizeUi(): UiSettings = UiSettings()

    fun customizeLandUi(): LandUiSettings = LandUiSettings()
}
