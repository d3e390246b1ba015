/*
 * Holds one request parsed from JSON through Gson. Each field takes the key in its SerializedName,
 * and the generic args carry the operation-specific payload. Besides the getters, only the aaid
 * can be changed after parsing.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

import png.Extension;
import png.Version;

import com.google.gson.annotations.SerializedName;

/**
 * asm request json object.
 */
public class ASMRequest<T> {
    @SerializedName("requestType")
    private Request requestType;

    @SerializedName("aaid")
    private String aaid;

    @SerializedName("asmVersion")
    private Version asmVersion;

    @SerializedName("authenticatorIndex")
    private Integer authenticatorIndex;

    @SerializedName("exts")
    private Extension[] exts;

    /**
     * Gson needs the concrete type of T at parse time, for example through a TypeToken; without it
     * args arrives as a generic map.
     */
    @SerializedName("args")
    private T args;

    public String getAaid() {
        return aaid;
    }

    public T getArgs() {
        return args;
    }

    public Version getAsmVersion() {
        return asmVersion;
    }

    public Integer getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public Extension[] getExts() {
        return exts;
    }

    public Request getRequestType() {
        return requestType;
    }

    /*
    only checks whether the mandatory request type is set.
     */
    public boolean isValid() {
        return requestType != null;
    }

    /**
     * The only setter in this class, so every other field keeps the value it was parsed with.
     */
    public void setAaid(String aaid) {
        this.aaid = aaid;
    }
}
