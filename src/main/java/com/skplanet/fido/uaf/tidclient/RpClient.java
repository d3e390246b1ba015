package com.skplanet.fido.uaf.tidclient;

/** The FIDO client between the FIDO server and the ASM (ASMActivity). */
public class RpClient {

	/** The authenticator a FIDO operation uses. */
	public enum FidoType {
		FINGER,
		PIN
	}
}
