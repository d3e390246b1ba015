/*
 * Serializes authenticator command requests and responses, and the key registration data, signed
 * data and assertion info blocks inside them, into little-endian tag-length-value byte arrays.
 * Most methods open an outer tag on the shared TlvBuilder, add child tags in a fixed order, close
 * every tag they opened, and return toByteArray(). Since every method writes into the same builder
 * field, each call must close all of its tags before the next call begins. Strings are written as
 * UTF-8 bytes, and numbers are converted through ByteConverter. buildAssertionInfo alone writes
 * raw fields to its own stream instead of using the builder.
 */
package app.uaf.message;

import messages.UsernameAndKeyHandle;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.List;

import png.PngHeader;

import png.AuthenticatorInfo;

import tlv.ByteConverter;

import tlv.TlvBuilder;

public class UafMessageBuilder
{
	// One builder is reused for every message; toByteArray() hands out the finished message
	private TlvBuilder builder = new TlvBuilder(ByteOrder.LITTLE_ENDIAN);

	public UafMessageBuilder()
	{
	}

	/**
	 * The GetInfo request is an empty command tag with no children.
	 */
	public byte[] buildGetInfoRequest()
	{
		return builder.startTag(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD.getValue()).endTag().toByteArray();
	}

	/**
	 * Children are written in this order: index, optional appId, final challenge, username,
	 * attestation type, key handle access token, then optional user verify token; userName must be
	 * non-null because getBytes is called on it directly.
	 */
	public byte[] buildRegisterRequest(short authIndex, String appId, String userName, int attestationType, byte[] kha, byte[] uvt, byte[] finalChallenge)
			throws UnsupportedEncodingException
	{
		builder.startTag(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD.getValue()).putTag(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteConverter.shortToBytes(authIndex));

		// A null appId leaves out the tag entirely instead of writing an empty one.
		if (appId != null)
			builder.putTag(CommonConstants.AuthCmdTag.TAG_APPID.getValue(), appId.getBytes("UTF-8"));

		builder.putTag(CommonConstants.UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge).putTag(CommonConstants.AuthCmdTag.TAG_USERNAME.getValue(), userName.getBytes("UTF-8"))
				.putTag(CommonConstants.AuthCmdTag.TAG_ATTESTATION_TYPE.getValue(), ByteConverter.intToBytes(attestationType))
				.putTag(CommonConstants.AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), kha);

		if (uvt != null)
			builder.putTag(CommonConstants.AuthCmdTag.TAG_USERVERIFY_TOKEN.getValue(), uvt);

		builder.endTag();

		return builder.toByteArray();
	}

	/**
	 * The order matches the register request, except that transaction content comes after the
	 * final challenge and one key handle tag follows per list entry; keyHandles must be non-null,
	 * and an empty list simply writes no key handle tags.
	 */
	public byte[] buildSignRequest(short authIndex, String appId, byte[] kha, byte[] uvt, byte[] finalChallenge, byte[] trxContent, List<byte[]> keyHandles)
			throws UnsupportedEncodingException
	{
		builder.startTag(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD.getValue()).putTag(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteConverter.shortToBytes(authIndex));

		if (appId != null)
			builder.putTag(CommonConstants.AuthCmdTag.TAG_APPID.getValue(), appId.getBytes("UTF-8"));

		builder.putTag(CommonConstants.UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge);

		// Transaction content is omitted when null or zero length, so no empty tag is ever sent
		// here.
		if ((trxContent != null) && (trxContent.length > 0))
		{
			builder.putTag(CommonConstants.AuthCmdTag.TAG_TRANSACTION_CONTENT.getValue(), trxContent);
		}

		builder.putTag(CommonConstants.AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), kha);

		if (uvt != null)
			builder.putTag(CommonConstants.AuthCmdTag.TAG_USERVERIFY_TOKEN.getValue(), uvt);

		for (byte[] kh : keyHandles) {
			builder.putTag(CommonConstants.AuthCmdTag.TAG_KEYHANDLE.getValue(), kh);
		}

		builder.endTag();

		return builder.toByteArray();
	}

	/**
	 * The userName argument's UTF-8 bytes are placed under the key ID tag, not the username tag,
	 * followed by the access token before the command tag closes.
	 */
	public byte[] buildDeregisterRequest(short authIndex, String appId, String userName, byte[] kha)
			throws UnsupportedEncodingException
	{
		builder.startTag(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD.getValue()).putTag(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteConverter.shortToBytes(authIndex));

		if (appId != null)
			builder.putTag(CommonConstants.AuthCmdTag.TAG_APPID.getValue(), appId.getBytes("UTF-8"));

		builder.putTag(CommonConstants.UAFProtocolTag.TAG_KEYID.getValue(), userName.getBytes("UTF-8")).putTag(CommonConstants.AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), kha).endTag();

		return builder.toByteArray();
	}

	/**
	 * Open settings carries only the authenticator index.
	 */
	public byte[] buildOpenSettingsRequest(short authIndex)
	{
		return builder.startTag(CommonConstants.CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD.getValue()).putTag(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteConverter.shortToBytes(authIndex)).endTag().toByteArray();
	}

	public byte[] buildGetInfoResponse(int statusCode, List<AuthenticatorInfo> authenticators)
			throws UnsupportedEncodingException
	{
		// The API version is fixed at 1. Each authenticator then gets its own nested info block,
		// indexed by getAuthenticatorIndex().
		builder.startTag(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE.getValue()).putTag(CommonConstants.AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteConverter.intToBytes(statusCode))
				.putTag(CommonConstants.AuthCmdTag.TAG_API_VERSION.getValue(), ByteConverter.shortToBytes((short) 1));

		for (AuthenticatorInfo info : authenticators) {
			builder.startTag(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INFO.getValue()).putTag(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteConverter.shortToBytes(info.getAuthenticatorIndex()))
					.putTag(CommonConstants.UAFProtocolTag.TAG_AAID.getValue(), info.getAaid().getBytes("UTF-8"))
					.putTag(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_METADATA.getValue(), info.getAuthenticatorMetadata().toBytes());

			// Content type and PNG characteristic tags appear only when the metadata's tcDisplay
			// value is positive; in that case getTcDisplayContentType() must be non-null, while a
			// null PNG list is allowed and writes nothing.
			if (info.getAuthenticatorMetadata().getTcDisplay() > 0)
			{
				builder.putTag(CommonConstants.AuthCmdTag.TAG_TC_DISPLAY_CONTENT_TYPE.getValue(), info.getTcDisplayContentType().getBytes("UTF-8"));

				if (info.getTcDisplayPNGCharacteristics() != null) {
					for (PngHeader header : info.getTcDisplayPNGCharacteristics()) {
						builder.putTag(CommonConstants.AuthCmdTag.TAG_TC_DISPLAY_PNG_CHARACTERISTICS.getValue(), header.toBytes());
					}
				}
			}

			builder.putTag(CommonConstants.AuthCmdTag.TAG_ASSERTION_SCHEME.getValue(), info.getAssertionScheme().getBytes("UTF-8"));

			// getAttestationTypes() is iterated without a null check and yields one attestation-type tag
			// per type. getSupportedExtensionIDs() below may be null.
			for (int code : info.getAttestationTypes()) {
				builder.putTag(CommonConstants.AuthCmdTag.TAG_ATTESTATION_TYPE.getValue(), ByteConverter.intToBytes(code));
			}

			if (info.getSupportedExtensionIDs() != null) {
				for (String name : info.getSupportedExtensionIDs()) {
					builder.putTag(CommonConstants.AuthCmdTag.TAG_SUPPORTED_EXTENSION_ID.getValue(), name.getBytes("UTF-8"));
				}

			}

			// Closes this authenticator's info tag, so each list entry becomes a sibling block
			// inside the response.
			builder.endTag();
		}

		// Closes the outer GetInfo response tag opened at the top.
		this.builder.endTag();

		return builder.toByteArray();
	}

	/**
	 * regAssertion must be at least 4 bytes long: a 100-byte assertion yields a 96-byte KRD, while
	 * a 3-byte one makes the array size negative and throws.
	 */
	public byte[] buildRegisterResponse(int statusCode, byte[] regAssertion, byte[] signature, List<byte[]> attCert, byte[] sig, byte[] keyHandle)
	{
		// Skip the 4-byte header in front of the key registration data
		byte[] krd = new byte[regAssertion.length - 4];
		System.arraycopy(regAssertion, 4, krd, 0, krd.length);

		builder.startTag(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE.getValue()).putTag(CommonConstants.AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteConverter.intToBytes(statusCode))
				.startTag(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_ASSERTION.getValue()).startTag(CommonConstants.UAFProtocolTag.TAG_UAFV1_REG_ASSERTION.getValue())
				.putTag(CommonConstants.UAFProtocolTag.TAG_UAFV1_KRD.getValue(), krd);

		// With no certificates, basic surrogate attestation is written using the signature
		// argument; otherwise basic full attestation uses the separate sig argument plus one
		// certificate tag per list entry, in list order.
		if ((attCert == null) || (attCert.size() <= 0))
		{
			builder.startTag(CommonConstants.UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE.getValue()).putTag(CommonConstants.UAFProtocolTag.TAG_SIGNATURE.getValue(), signature).endTag();
		}
		else
		{
			builder.startTag(CommonConstants.UAFProtocolTag.TAG_ATTESTATION_BASIC_FULL.getValue()).putTag(CommonConstants.UAFProtocolTag.TAG_SIGNATURE.getValue(), sig);

			for (byte[] cert : attCert) {
				builder.putTag(CommonConstants.UAFProtocolTag.TAG_ATTESTATION_CERT.getValue(), cert);
			}
			builder.endTag();
		}

		// Closes the registration assertion tag.
		builder.endTag();

		// Closes the authenticator assertion tag, so the optional key handle below sits directly
		// inside the response tag rather than inside the assertion.
		this.builder.endTag();

		if ((keyHandle != null) && (keyHandle.length > 0))
		{
			builder.putTag(CommonConstants.AuthCmdTag.TAG_KEYHANDLE.getValue(), keyHandle);
		}

		// Closes the register response tag, which balances the startTag calls made at the
		// beginning of the method.
		builder.endTag();

		return builder.toByteArray();
	}

	/**
	 * The two branches exclude each other: a non-empty username list writes only username and key
	 * handle pairs and ignores authAssertion and signature, while a null or empty list requires
	 * authAssertion of at least 4 bytes.
	 */
	public byte[] buildSignResponse(int statusCode, List<UsernameAndKeyHandle> usernamesAndHandles, byte[] authAssertion, byte[] signature)
	{
		builder.startTag(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE.getValue()).putTag(CommonConstants.AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteConverter.intToBytes(statusCode));

		if ((usernamesAndHandles != null) && (usernamesAndHandles.size() > 0))
		{
			builder.startTag(CommonConstants.AuthCmdTag.TAG_USERNAME_AND_KEYHANDLE.getValue());
			for (UsernameAndKeyHandle uah : usernamesAndHandles) {
				// Each entry adds a username tag immediately followed by its key handle tag, so
				// the pairs stay adjacent inside one container.
				builder.putTag(CommonConstants.AuthCmdTag.TAG_USERNAME.getValue(), uah.getUsername()).putTag(CommonConstants.AuthCmdTag.TAG_KEYHANDLE.getValue(), uah.getKeyHandle());
			}

			builder.endTag();
		}
		else
		{
			// Skip the 4-byte header in front of the signed data
			byte[] tmp = new byte[authAssertion.length - 4];
			System.arraycopy(authAssertion, 4, tmp, 0, tmp.length);

			// The two endTag calls close the auth assertion tag first and then the authenticator
			// assertion tag.
			builder.startTag(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_ASSERTION.getValue()).startTag(CommonConstants.UAFProtocolTag.TAG_UAFV1_AUTH_ASSERTION.getValue())
					.putTag(CommonConstants.UAFProtocolTag.TAG_UAFV1_SIGNED_DATA.getValue(), tmp).putTag(CommonConstants.UAFProtocolTag.TAG_SIGNATURE.getValue(), signature).endTag().endTag();
		}

		builder.endTag();

		return builder.toByteArray();
	}

	public byte[] buildDeregisterResponse(int statusCode)
	{
		return buildStatusResponse(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE, statusCode);
	}

	/**
	 * Writes only the status code under the caller's command tag; the deregister response uses
	 * this path with its own tag.
	 */
	public byte[] buildStatusResponse(CommonConstants.CommandTag cmdTag, int statusCode)
	{
		return builder.openTag(cmdTag.getValue()).putTag(CommonConstants.AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteConverter.intToBytes(statusCode)).endTag().toByteArray();
	}

	public byte[] buildRegistrationKrd(byte[] aaid, byte[] assertionInfo, byte[] finalChallenge, byte[] keyId, byte[] authenticatorCounters, byte[] pubKeyTLV)
	{
		// The KRD children follow a fixed sequence: AAID, assertion info, final challenge, key ID,
		// counters, public key. All six arrays are written exactly as passed.
		return builder.startTag(CommonConstants.UAFProtocolTag.TAG_UAFV1_KRD.getValue()).putTag(CommonConstants.UAFProtocolTag.TAG_AAID.getValue(), aaid)
				.putTag(CommonConstants.UAFProtocolTag.TAG_ASSERTION_INFO.getValue(), assertionInfo)
				.putTag(CommonConstants.UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge)
				.putTag(CommonConstants.UAFProtocolTag.TAG_KEYID.getValue(), keyId)
				.putTag(CommonConstants.UAFProtocolTag.TAG_COUNTERS.getValue(), authenticatorCounters)
				.putTag(CommonConstants.UAFProtocolTag.TAG_PUB_KEY.getValue(), pubKeyTLV).endTag().toByteArray();
	}

	public byte[] buildSignedData(byte[] aaid, byte[] assertionInfo, byte[] authenticatorNonce, byte[] transactionFinalChallenge, byte[] transactionContentHash, byte[] keyId, byte[] authenticatorCounters)
	{
		builder.startTag(CommonConstants.UAFProtocolTag.TAG_UAFV1_SIGNED_DATA.getValue()).putTag(CommonConstants.UAFProtocolTag.TAG_AAID.getValue(), aaid)
				.putTag(CommonConstants.UAFProtocolTag.TAG_ASSERTION_INFO.getValue(), assertionInfo)
				.putTag(CommonConstants.UAFProtocolTag.TAG_AUTHENTICATOR_NONCE.getValue(), authenticatorNonce)
				.putTag(CommonConstants.UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), transactionFinalChallenge);

		// A missing or zero-length hash still produces the tag through putEmptyTag, so signed data
		// always carries a content hash field.
		if ((transactionContentHash != null) && (transactionContentHash.length > 0))
		{
			builder.putTag(CommonConstants.UAFProtocolTag.TAG_TRANSACTION_CONTENT_HASH.getValue(), transactionContentHash);
		}
		else
		{
			builder.putEmptyTag(CommonConstants.UAFProtocolTag.TAG_TRANSACTION_CONTENT_HASH.getValue());
		}

		// The key ID and counters are written last, and the single endTag closes the signed data
		// tag.
		builder.putTag(CommonConstants.UAFProtocolTag.TAG_KEYID.getValue(), keyId)
				.putTag(CommonConstants.UAFProtocolTag.TAG_COUNTERS.getValue(), authenticatorCounters).endTag();

		return builder.toByteArray();
	}

	/**
	 * The fields are written raw, with no enclosing tag, in this order: version (int),
	 * authentication mode (short), algorithm (int), then the public key format (int). Because a
	 * private stream is used, the shared builder is left untouched.
	 */
	public byte[] buildAssertionInfo(int authenticatorVersion, short authenticationMode, CommonConstants.AuthenticationAlgorithm alg, CommonConstants.PubKeyRepresentationFormat pubKeyFormat)
			throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(ByteConverter.intToBytes(authenticatorVersion));
		baos.write(ByteConverter.shortToBytes(authenticationMode));
		baos.write(ByteConverter.intToBytes(alg.getValue()));

		// The format field is left out for NONE, making the result one int shorter.
		if (pubKeyFormat != CommonConstants.PubKeyRepresentationFormat.NONE) {
			baos.write(ByteConverter.intToBytes(pubKeyFormat.getValue()));
		}
		return baos.toByteArray();
	}
}
