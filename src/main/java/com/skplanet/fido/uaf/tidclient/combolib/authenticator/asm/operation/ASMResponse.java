package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

import png.PngExtension;

import z4.c_2;

/**
 * asm response json object.
 */
public class ASMResponse<T> {

    /**
     * Stays 0 until setStatusCode is called.
     */
    @c_2("statusCode")
    private int statusCode;

    @c_2("responseData")
    private T responseData;

    @c_2("exts")
    private PngExtension[] exts;

    public void setExts(PngExtension[] exts) {
        this.exts = exts;
    }

    public void setResponseData(T responseData) {
        this.responseData = responseData;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
