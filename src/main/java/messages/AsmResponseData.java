/*
 * Builds the responseData object that Gson writes for ASM responses, through one of two factories.
 * The info factory fills apiVersion and authenticators, and the assertion factory fills assertion
 * and assertionScheme. No setters exist, so the pair a factory leaves unset stays null and drops
 * out of the JSON.
 */
package messages;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import png.PngHeader;
import png.Version;

/**
 * The responseData of GetInfo ("GetInfoOut") or of Register and Authenticate ("RegisterOut",
 * "AuthenticateOut"), FIDO UAF ASM API. Fields a response does not use stay null and Gson leaves
 * them out.
 */
public class AsmResponseData {
    /**
     * Boxed so that an assertion response leaves it null instead of writing 0.
     */
    @SerializedName("apiVersion")
    private Integer apiVersion;

    @SerializedName("authenticators")
    private List<AuthenticatorInfo> authenticators;

    @SerializedName("assertion")
    private String assertion;

    @SerializedName("assertionScheme")
    private String assertionScheme;

    /**
     * The list is stored by reference, so later changes to it show in the written JSON.
     */
    public static AsmResponseData info(int apiVersion, List<AuthenticatorInfo> authenticators) {
        AsmResponseData data = new AsmResponseData();
        data.apiVersion = apiVersion;
        data.authenticators = authenticators;
        return data;
    }

    public static AsmResponseData assertion(String assertion, String assertionScheme) {
        AsmResponseData data = new AsmResponseData();
        data.assertion = assertion;
        data.assertionScheme = assertionScheme;
        return data;
    }

    /** FIDO UAF ASM API, "AuthenticatorInfo". */
    public static class AuthenticatorInfo {
        /**
         * Primitive fields such as this one are always written, as 0 or false when unset, because
         * they cannot be null; only the String, array and list fields can drop out.
         */
        @SerializedName("authenticatorIndex") public int authenticatorIndex;
        @SerializedName("asmVersions") public Version[] asmVersions;
        @SerializedName("isUserEnrolled") public boolean isUserEnrolled;
        @SerializedName("hasSettings") public boolean hasSettings;
        @SerializedName("aaid") public String aaid;
        @SerializedName("assertionScheme") public String assertionScheme;
        @SerializedName("authenticationAlgorithm") public int authenticationAlgorithm;
        @SerializedName("attestationTypes") public List<Integer> attestationTypes;
        @SerializedName("userVerification") public long userVerification;
        @SerializedName("keyProtection") public int keyProtection;
        @SerializedName("matcherProtection") public int matcherProtection;
        @SerializedName("isSecondFactorOnly") public boolean isSecondFactorOnly;
        @SerializedName("isRoamingAuthenticator") public boolean isRoamingAuthenticator;
        @SerializedName("supportedExtensionIDs") public List<String> supportedExtensionIDs;
        @SerializedName("tcDisplay") public int tcDisplay;
        @SerializedName("tcDisplayContentType") public String tcDisplayContentType;
        @SerializedName("tcDisplayPNGCharacteristics") public List<PngHeader> tcDisplayPNGCharacteristics;
    }
}
