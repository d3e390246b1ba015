/*
 * Translates between the numeric tags and algorithm identifiers of UAF authenticator messages and
 * enum constants. Every enum keeps its number in a final field. getValue hands that number to an
 * encoder, and toEnumType decodes by scanning values() in declaration order and returning the
 * first constant whose number matches. The enums share no state and can be used in any order. Only
 * AuthCmdTag's declaration order matters, because code outside the class switches on its ordinals.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator;

/**
 * Tag and algorithm values of the UAF authenticator messages. The numbers are those of the public
 * FIDO UAF specifications (Authenticator Commands, "Tags"; UAF Registry of Predefined Values).
 * Each toEnumType answers a value it does not know with the enum's unknown constant, never null.
 */
public class CommonConstants {

    /** Command and command-response tags (FIDO UAF Authenticator Commands). */
    public enum CommandTag {
        /**
         * Value 0 also decodes to this constant, so a tag of 0 cannot be told apart from an
         * unknown one.
         */
        TAG_UNKNOWN(0),
        TAG_UAFV1_GETINFO_CMD(0x3401),
        TAG_UAFV1_REGISTER_CMD(0x3402),
        TAG_UAFV1_SIGN_CMD(0x3403),
        TAG_UAFV1_DEREGISTER_CMD(0x3404),
        TAG_UAFV1_OPEN_SETTINGS_CMD(0x3406),
        TAG_UAFV1_GETINFO_CMD_RESPONSE(0x3601),
        TAG_UAFV1_REGISTER_CMD_RESPONSE(0x3602),
        TAG_UAFV1_SIGN_CMD_RESPONSE(0x3603),
        TAG_UAFV1_DEREGISTER_CMD_RESPONSE(0x3604),
        TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE(0x3606);

        private final int value;

        CommandTag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A linear scan over the eleven constants; for example, 0x3603 returns
         * TAG_UAFV1_SIGN_CMD_RESPONSE and 0x3405 returns TAG_UNKNOWN.
         */
        public static CommandTag toEnumType(int value) {
            for (CommandTag tag : values()) {
                if (tag.value == value) return tag;
            }
            return TAG_UNKNOWN;
        }

        public static boolean isCommandTag(int value) {
            // True only for a known command. 0x3402 & 0xFF00 is 0x3400 and it decodes to
            // TAG_UAFV1_REGISTER_CMD, so true. 0x3405 passes the mask but decodes to TAG_UNKNOWN,
            // so false. 0x3602 fails the mask.
            return (value & 0xFF00) == 0x3400 && toEnumType(value) != TAG_UNKNOWN;
        }

        public static boolean isCommandResponseTag(int value) {
            // The same test for the 0x36 response range: for example, 0x3601 gives true and 0x3401
            // gives false.
            return (value & 0xFF00) == 0x3600 && toEnumType(value) != TAG_UNKNOWN;
        }
    }

    /**
     * Tags inside authenticator commands (FIDO UAF Authenticator Commands). TlvMessageParser's
     * authenticator-info parser switches on ordinal(), so the order is fixed: ordinal is the low
     * byte of the tag, except that TC_DISPLAY_CONTENT_TYPE (10) and ASSERTION_SCHEME (12) trade
     * places, as that parser reads 10 as the content type and 12 as the assertion scheme.
     */
    public enum AuthCmdTag {
        TAG_UNKNOWN(0),
        TAG_KEYHANDLE(0x2801),
        TAG_USERNAME_AND_KEYHANDLE(0x3802),
        TAG_USERVERIFY_TOKEN(0x2803),
        TAG_APPID(0x2804),
        TAG_KEYHANDLE_ACCESS_TOKEN(0x2805),
        TAG_USERNAME(0x2806),
        TAG_ATTESTATION_TYPE(0x2807),
        TAG_STATUS_CODE(0x2808),
        TAG_AUTHENTICATOR_METADATA(0x2809),
        TAG_TC_DISPLAY_CONTENT_TYPE(0x280C),
        TAG_TC_DISPLAY_PNG_CHARACTERISTICS(0x280B),
        TAG_ASSERTION_SCHEME(0x280A),
        TAG_AUTHENTICATOR_INDEX(0x280D),
        TAG_API_VERSION(0x280E),
        TAG_AUTHENTICATOR_ASSERTION(0x280F),
        TAG_TRANSACTION_CONTENT(0x2810),
        TAG_AUTHENTICATOR_INFO(0x3811),
        TAG_SUPPORTED_EXTENSION_ID(0x2812);

        private final int value;

        AuthCmdTag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Decoding goes by value, not by position, so the swapped order has no effect here: 0x280A
         * still returns TAG_ASSERTION_SCHEME, which sits at ordinal 12.
         */
        public static AuthCmdTag toEnumType(int value) {
            for (AuthCmdTag tag : values()) {
                if (tag.value == value) return tag;
            }
            return TAG_UNKNOWN;
        }
    }

    /** Tags of the UAF protocol assertions (FIDO UAF Registry of Predefined Values). */
    public enum UAFProtocolTag {
        TAG_UNKNOWN(0),
        TAG_UAFV1_REG_ASSERTION(0x3E01),
        TAG_UAFV1_AUTH_ASSERTION(0x3E02),
        TAG_UAFV1_KRD(0x3E03),
        TAG_UAFV1_SIGNED_DATA(0x3E04),
        TAG_ATTESTATION_CERT(0x2E05),
        TAG_SIGNATURE(0x2E06),
        TAG_ATTESTATION_BASIC_FULL(0x3E07),
        TAG_ATTESTATION_BASIC_SURROGATE(0x3E08),
        TAG_KEYID(0x2E09),
        TAG_FINAL_CHALLENGE(0x2E0A),
        TAG_AAID(0x2E0B),
        TAG_PUB_KEY(0x2E0C),
        TAG_COUNTERS(0x2E0D),
        TAG_ASSERTION_INFO(0x2E0E),
        TAG_AUTHENTICATOR_NONCE(0x2E0F),
        TAG_TRANSACTION_CONTENT_HASH(0x2E10);

        private final int value;

        UAFProtocolTag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns TAG_UNKNOWN for any unlisted value, for example 0x3E05, which lies between
         * listed tags.
         */
        public static UAFProtocolTag toEnumType(int value) {
            for (UAFProtocolTag tag : values()) {
                if (tag.value == value) return tag;
            }
            return TAG_UNKNOWN;
        }
    }

    /** Signature algorithms (FIDO UAF Registry, "Authentication Algorithms"). */
    public enum AuthenticationAlgorithm {
        /**
         * This is the only algorithm, so toEnumType returns a constant only for 0x0002.
         */
        UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER((short) 0x0002, "SHA-256");

        private final short value;
        private final String hashAlgorithm;

        AuthenticationAlgorithm(short value, String hashAlgorithm) {
            this.value = value;
            this.hashAlgorithm = hashAlgorithm;
        }

        public short getValue() {
            return value;
        }

        /** Null for an algorithm this authenticator does not use. */
        public static AuthenticationAlgorithm toEnumType(int value) {
            for (AuthenticationAlgorithm alg : values()) {
                // The short field is widened to int for the comparison, so toEnumType(2) matches
                // 0x0002.
                if (alg.value == value) return alg;
            }
            return null;
        }

        /**
         * The method is static and reads the field directly, so a null algorithm, which toEnumType
         * returns for any other value, throws NullPointerException. The result, "SHA-256", is a
         * standard MessageDigest algorithm name.
         */
        public static String getHashAlgorithm(AuthenticationAlgorithm algorithm) {
            return algorithm.hashAlgorithm;
        }
    }

    /**
     * Public key encodings (FIDO UAF Registry, "Public Key Representation Formats"). NONE is not in
     * the registry: it marks an assertion that carries no public key format (sign assertions).
     */
    public enum PubKeyRepresentationFormat {
        NONE((short) 0),
        UAF_ALG_KEY_ECC_X962_DER((short) 0x0101);

        private final short value;

        PubKeyRepresentationFormat(short value) {
            this.value = value;
        }

        public short getValue() {
            return value;
        }

        public static PubKeyRepresentationFormat toEnumType(int value) {
            for (PubKeyRepresentationFormat format : values()) {
                if (format.value == value) return format;
            }
            // Any unmatched value, such as 0x0102, falls back to NONE, the same constant that
            // value 0 decodes to, so callers cannot tell an unknown format from none.
            return NONE;
        }
    }
}
