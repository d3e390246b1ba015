/*
 * Each ASM operation has two steps around the authenticator. A prepare method makes the command
 * bytes, parseCommandResponse turns the authenticator's reply into an AuthCommandResponse, and the
 * matching process method builds the ASM response data (for deregister and open settings it
 * returns nothing). getRegistrations answers from the ASM's own records and sends no command. The
 * same callerId must be used across calls for a caller's keys to be found.
 */
package fido.asm.impl;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.AsmStatusException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.exception.AuthenticatorException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import messages.DeregisterResponse;
import messages.OpenSettingsResponse;
import messages.AsmResponseData;
import messages.AuthCommandResponse;
import messages.AuthenticateRequest;
import messages.SignResponse;
import messages.DeregisterRequest;
import messages.GetInfoResponse;
import messages.KeyIdsResponse;
import messages.RegisterRequest;
import messages.RegisterResponse;

/**
 * The ASM's side of each request: it turns an ASM request into an authenticator command, and the
 * command's response into the ASM response data.
 */
public interface AsmService {

    byte[] prepareGetInfoCommand() throws IOException;

    /**
     * callerId ties the new key to the calling app; sign, deregister and getRegistrations find the
     * key only under that same value.
     */
    byte[] prepareRegisterCommand(Integer authenticatorIndex, RegisterRequest request, String callerId)
            throws NoSuchAlgorithmException, IOException;

    /** A non-null keyHandle limits the command to that one key handle. */
    byte[] prepareSignCommand(Integer authenticatorIndex, AuthenticateRequest request, String callerId, byte[] keyHandle, String userName)
            throws NoSuchAlgorithmException, IOException, AsmStatusException;

    /**
     * Throws AsmStatusException when the ASM holds no such key for this caller.
     */
    byte[] prepareDeregisterCommand(Integer authenticatorIndex, DeregisterRequest request, String callerId)
            throws NoSuchAlgorithmException, IOException, AsmStatusException;

    byte[] prepareOpenSettingsCommand(Integer authenticatorIndex) throws IOException;

    /**
     * Answers from stored registrations without any authenticator command; a null index covers
     * every authenticator.
     */
    KeyIdsResponse getRegistrations(Integer authenticatorIndex, String callerId);

    AuthCommandResponse parseCommandResponse(byte[] response) throws AuthenticatorException, UnsupportedEncodingException;

    AsmResponseData processGetInfoResponse(GetInfoResponse response);

    /**
     * Called after a successful register response. userName is stored with the key, and
     * authenticatorIndex is a plain int here, so it must be known by this point.
     */
    AsmResponseData processRegisterResponse(RegisterResponse response, String appId, String callerId, int authenticatorIndex, String userName);

    AsmResponseData processSignResponse(SignResponse response, String appId, String callerId, int authenticatorIndex);

    void processDeregisterResponse(DeregisterResponse response);

    void processOpenSettingsResponse(OpenSettingsResponse response);
}
