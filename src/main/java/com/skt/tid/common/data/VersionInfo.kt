/*
 * Holds the app and SDK version strings, plus the device OS release and API level read at
 * construction.
 */
package com.skt.tid.common.data

import android.os.Build

import androidx.annotation.Keep

@Keep
data class VersionInfo(
    val appVer: String,
    val sdkVer: String
) {
    val osVer: String = Build.VERSION.RELEASE // OS 버전
    val apiVer: Int = Build.VERSION.SDK_INT   // API 버전
}
