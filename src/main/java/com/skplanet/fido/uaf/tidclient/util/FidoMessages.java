/*
 * Supplies the user-facing texts of the FIDO screens. Each getter chooses between a Korean and an
 * English string by calling RpClient.isKoreaLanguage() on every call, so nothing is cached and the
 * language check is repeated each time. All texts are fixed literals except the password mismatch
 * message, which embeds a caller-supplied count.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.skplanet.fido.uaf.tidclient.RpClient;

public class FidoMessages {

    /**
     * The Korean text asks the user to enter the simple password, while the English one asks them
     * to create a new FIDO password.
     */
    public static String getCreatePasswordMessage() {
        if (RpClient.isKoreaLanguage()) {
            return "간편 비밀번호를 입력해주세요.";
        }
        return "Please create a new FIDO password";
    }

    /**
     * Password-attempt limit message; getInputTrialExceededMessage is the fingerprint counterpart.
     */
    public static String getPasswordTrialExceededMessage() {
        if (RpClient.isKoreaLanguage()) {
            return "비밀번호 입력 횟수를 초과하였습니다.";
        }
        return "Password input trial is exceeded";
    }

    public static String getCertificateResetMessage() {
        if (RpClient.isKoreaLanguage()) {
            return "안전한 정보보호를 위해 생체인증이 초기화되었습니다. 휴대폰 본인 인증 후 다시 등록해주세요.";
        }
        return "In order to protect your information, FIDO authentication is reset. Please sign up again";
    }

    public static String getCancelRegistrationMessage() {
        if (RpClient.isKoreaLanguage()) {
            return "생체인증 등록을 취소하시겠습니까?";
        }
        return "Are you sure to cancel registration?";
    }

    public static String getScanFingerprintMessage() {
        if (RpClient.isKoreaLanguage()) {
            return "등록된 지문을 인식해주세요.";
        }
        return "Please scan your fingerprint";
    }

    public static String getUsingFidoPasswordMessage() {
        if (RpClient.isKoreaLanguage()) {
            return "간편 비밀번호로 인증";
        }
        return "Using FIDO password";
    }

    public static String getInputTrialExceededMessage() {
        if (RpClient.isKoreaLanguage()) {
            // The embedded newline splits the message into two lines in both languages.
            return "지문 인증 시도 횟수가 초과되었습니다.\n나중에 다시 시도해주세요";
        }
        return "Input trial is exceeded.\nPlease try next time";
    }

    public static String getOkLabel() {
        if (RpClient.isKoreaLanguage()) {
            return "확인";
        }
        return "OK";
    }

    public static String getCancelLabel() {
        if (RpClient.isKoreaLanguage()) {
            return "취소";
        }
        return "Cancel";
    }

    /**
     * Embeds the caller's count against a fixed limit of 5, e.g. count 3 yields "(3/5)". The count
     * is not checked, so values above 5 are printed as given. The English text ends with an extra
     * newline that the Korean one lacks.
     */
    public static String getPasswordMismatchMessage(int count) {
        if (RpClient.isKoreaLanguage()) {
            return "비밀번호가 일치하지 않습니다. (" + count + "/5)\n5회 실패 시 비밀번호가 초기화 됩니다.";
        }
        return "FIDO Password does not match. (" + count +
                "/5)\nPassword will be reset after 5 incorrect attempts\n";
    }
}
