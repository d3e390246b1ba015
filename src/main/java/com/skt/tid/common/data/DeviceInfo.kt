/*
 * Describes the device: the caller supplies ID and network type, while model, locale and time zone
 * are read from the system when each instance is built.
 */
package com.skt.tid.common.data

import android.os.Build
import androidx.annotation.Keep
import java.util.Locale
import java.util.TimeZone

@Keep
data class DeviceInfo constructor (
    val deviceId: String,
    val networkType: String
) {
    val deviceModel: String = Build.MODEL // Device Model Name
    /**
     * Joins default language and country, e.g. en-US; an empty country yields a trailing hyphen
     * such as en-.
     */
    val currentLocale: String = Locale.getDefault().language + "-" + Locale.getDefault().country // ISO639_1 + "-" + ISO3166_1
    val currentTimeZone: String = TimeZone.getDefault().id
}
