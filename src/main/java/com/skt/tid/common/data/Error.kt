/*
 * Pairs an error code and subcode with a timestamp taken when the instance is created.
 */
package com.skt.tid.common.data

import androidx.annotation.Keep
import app.common.CommonUtils

@Keep
data class Error constructor(
    val errorCode: String,
    val errorSubCode: String
) {
    /**
     * Declared outside the constructor, so equals and hashCode ignore it and copy takes a fresh
     * timestamp.
     */
    private val errorTime: String = CommonUtils.Helpers.getCurrentTimestamp() // Error Timestamp
}
