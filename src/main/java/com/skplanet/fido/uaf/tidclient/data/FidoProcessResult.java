/*
 * A holder with public mutable fields. Both constructors set only code and result, leaving
 * requestCode at 0 and errorDescription, serverResponse and cookies null until assigned. The
 * status constructor copies the status's code and message; for example, USER_CANCELLED gives code
 * 3 and result "The user cancelled".
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.ServerUAFRegResponse;

/**
 * What RpClient reports to its FidoListener. On onResult, code tells what the server asked for:
 * 0 done (serverResponse.location holds the result), 1 a new UAF request follows
 * (serverResponse.newUAFRequest), 2 a deregistration was done, 4 the user must consent on the web
 * page at serverResponse.location first (with cookies); any other value is the server's status code.
 * On onFailure, code is an AuthenticatorStatus code.
 */
public class FidoProcessResult {

	public int code;
	public int requestCode;
	public String errorDescription;
	public String result;
	public ServerUAFRegResponse serverResponse;
	public String cookies;

	public FidoProcessResult(AuthenticatorStatus status) {
		this(status.getCode(), AuthenticatorStatus.getMessage(status.getCode()));
	}

	public FidoProcessResult(int code, String result) {
		this.code = code;
		this.result = result;
	}

	@Override
	public String toString() {
		return "code=" + code + ", requestCode=" + requestCode + ", result=" + result
				+ ", errorDescription=" + errorDescription;
	}
}
