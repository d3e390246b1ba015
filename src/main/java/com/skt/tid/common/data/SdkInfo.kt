/*
 * Holds the client's SDK identity and login flags, with a fixed client type.
 */
package com.skt.tid.common.data

import androidx.annotation.Keep

@Keep
data class SdkInfo constructor (
    val clientId: String,
    val clientName: String,
    val isChnlLogin: Boolean,
    val isRealName: Boolean
) {
    /**
     * Not a constructor parameter, so equals, hashCode and copy ignore it.
     */
    val clientType = "AND"
}
