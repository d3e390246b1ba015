/*
 * Carries one response that Gson writes to JSON under the SerializedName keys, with the generic
 * responseData holding the operation's result. Fields are only set here, never read, and an unset
 * statusCode serializes as 0.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

import png.Extension;

import com.google.gson.annotations.SerializedName;

/**
 * asm response json object.
 */
public class ASMResponse<T> {

    @SerializedName("statusCode")
    private int statusCode;

    @SerializedName("responseData")
    private T responseData;

    @SerializedName("exts")
    private Extension[] exts;

    public void setExts(Extension[] exts) {
        this.exts = exts;
    }

    public void setResponseData(T responseData) {
        this.responseData = responseData;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
