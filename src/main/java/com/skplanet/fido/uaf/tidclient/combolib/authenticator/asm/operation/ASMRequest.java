package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

import png.PngExtension;
import png.PngVersion;

import z4.c_2;

/**
 * asm request json object.
 */
public class ASMRequest<T> {
    @c_2("requestType")
    private Request requestType;

    @c_2("aaid")
    private String aaid;

    @c_2("asmVersion")
    private PngVersion asmVersion;

    @c_2("authenticatorIndex")
    private Integer authenticatorIndex;

    @c_2("exts")
    private PngExtension[] exts;

    @c_2("args")
    private T args;

    /**
     * The only setter, so the AAID can be filled in after the rest of the request is populated.
     */
    public String getAaid() {
        return aaid;
    }

    public T getArgs() {
        return args;
    }

    public PngVersion getAsmVersion() {
        return asmVersion;
    }

    /**
     * Boxed Integer, so this returns null when no index is set, and unboxing it into an int would
     * then throw.
     */
    public Integer getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public PngExtension[] getExts() {
        return exts;
    }

    public Request getRequestType() {
        return requestType;
    }

    /*
    only checks whether the mandatory request type is set.
     */
    public boolean isValid() {
        // Only the request type is checked; aaid, version, index and args may all still be null
        // when this returns true.
        return requestType != null;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }
}
