/*
 * Stand-in for the ARCore device library (not served by any registry here): a camera held at a
 * fixed height over a flat floor, so the app's AR code runs without a device.
 */
package com.google.ar.core

import android.app.Activity
import android.content.Context

class ArCoreApk private constructor() {
    enum class Availability { UNKNOWN_CHECKING, UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_INSTALLED }
    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    /** Supported only where the device declares the AR camera feature. */
    fun checkAvailability(ctx: Context): Availability =
        if (ctx.packageManager.hasSystemFeature("android.hardware.camera.ar")) Availability.SUPPORTED_INSTALLED
        else Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE

    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus = InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()
        @JvmStatic fun getInstance(): ArCoreApk = instance
    }
}
