/*
 * Keeps the fixed settings shared by the authenticators: the two AAIDs with their indexes 0 and 1
 * and mode names FPT and PIN, the signing algorithm and the hash algorithm derived from it, the
 * public key format, the attestation tag list and the one transaction display PNG format.
 */
package app.fido.fingerprint;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import java.util.ArrayList;
import java.util.List;

import png.PngHeader;

public final class AuthConfig {

    /**
     * Inverse of indexToAaid; any other string, null included, gives -1.
     */
    public static int aaidToIndex(String aaid) {
        if (TextUtils.equals(aaid, "CD01#07D2")) {
            return 0;
        } else if (TextUtils.equals(aaid, "CD01#07D1")) {
            return 1;
        } else {
            return -1;
        }
    }

    public static String indexToAaid(int value) {
        switch (value) {
            case 0:
                return "CD01#07D2";
            case 1:
                return "CD01#07D1";
            default:
                return "";
        }
    }

    /**
     * Shares the indexes above: 0 pairs FPT with "CD01#07D2", and 1 pairs PIN with "CD01#07D1".
     */
    public static String indexToMode(int value) {
        switch (value) {
            case 0:
                return "FPT";
            case 1:
                return "PIN";
            default:
                return "";
        }
    }

    /**
     * Case is ignored: "pin" gives "CD01#07D1", and "Fpt" or "BIO-FPT" give "CD01#07D2"; null,
     * empty or other modes give an empty string.
     */
    public static String modeToAaid(String mode) {
        if (TextUtils.isEmpty(mode)) {
            return "";
        } else if (TextUtils.equals(mode.toUpperCase(), "PIN")) {
            return "CD01#07D1";
        } else if (TextUtils.equals(mode.toUpperCase(), "FPT")
                || TextUtils.equals(mode.toLowerCase(), "bio-fpt")) {
            return "CD01#07D2";
        } else {
            return "";
        }
    }

    public static final CommonConstants.AuthenticationAlgorithm signAlgorithm = CommonConstants.AuthenticationAlgorithm.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER;
    /**
     * Used by FingerprintAuthenticator.hashData, so changing signAlgorithm changes the digest too.
     */
    public static final String hashAlgorithm = CommonConstants.AuthenticationAlgorithm.getHashAlgorithm(signAlgorithm);
    public static final CommonConstants.PubKeyRepresentationFormat pubKeyFormat = CommonConstants.PubKeyRepresentationFormat.UAF_ALG_KEY_ECC_X962_DER;

    public static final List<Integer> attestationTags = new ArrayList<Integer>() {{
            add(CommonConstants.UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE.getValue());
        }};

    /**
     * Both authenticator records in FingerprintAuthenticator advertise this single 320 by 240
     * entry.
     */
    public static final List<PngHeader> transactionDisplays = new ArrayList<PngHeader>() {{
            PngHeader pngHeader = new PngHeader();
            pngHeader.setWidth(320);
            pngHeader.setHeight(240);
            pngHeader.setBitDepth((short) 16);
            pngHeader.setColorType((short) 2);
            pngHeader.setCompression((short) 0);
            pngHeader.setFilter((short) 0);
            pngHeader.setInterlace((short) 0);
            add(pngHeader);
        }};
}
