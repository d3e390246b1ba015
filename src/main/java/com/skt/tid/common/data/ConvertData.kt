/*
 * Bundles a list of error entries with an optional client IP and send time.
 */
package com.skt.tid.common.data

import androidx.annotation.Keep

@Keep
data class ConvertData(
    @Transient val id : List<Int>,
    val errorList : List<ErrorList>,
    var clientIp : String? = null,
    var sendTime : String? = null
)
