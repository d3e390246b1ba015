/*
 * Turns little-endian TLV byte messages into command and response objects and checks which tags
 * each message carries. The public entry points, parseCommand and parseResponse, read the whole
 * buffer into one flat list of entries. The first entry picks the message type, and the same
 * ListIterator then goes to a per-type parser that consumes the remaining entries. Each parser
 * records the tags it saw as bits in a local int and compares them after its loop against the tags
 * that type requires, throwing AuthenticatorException on a mismatch. Register and sign responses
 * carry a nested assertion whose bytes are read again as a separate TLV list by
 * parseRegistrationAssertion or parseSignedData.
 */
package app.uaf.message;

import messages.DeregisterResponse;
import messages.OpenSettingsResponse;
import messages.SignResponse;
import messages.AuthCommandResponse;
import messages.GetInfoResponse;
import messages.RegisterResponse;
import messages.RegistrationData;
import messages.SignedData;
import messages.UsernameAndKeyHandle;

import command.AuthCommand;
import command.DeregisterCommand;
import command.GetInfoCommand;
import command.OpenSettingsCommand;
import command.RegisterCommand;
import command.SignCommand;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthCmdTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthenticationAlgorithm;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.PubKeyRepresentationFormat;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UAFProtocolTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.exception.AuthenticatorException;

import png.AuthenticatorMetadata;
import png.PngHeader;
import png.AuthenticatorInfo;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import tlv.ByteConverter;
import tlv.TlvReader;
import tlv.TlvReader.TlvEntry;
import tlv.TlvReader.TlvRoot;

/**
 * One instance holds one TlvReader that every parse call reuses. This includes the nested read of
 * an assertion, which runs while an outer list from the same reader is still being iterated.
 */
public class TlvMessageParser {
    private TlvReader tlvReader;
    /**
     * Every multi-byte field decoded here through ByteBuffer (assertion info, counters) is read
     * little-endian, and the reader is built with the same order. For example, the bytes 02 01
     * read with getShort give 0x0102, which is 258.
     */
    private final static ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

    public TlvMessageParser() {
        tlvReader = new TlvReader(byteOrder);
    }

    /**
     * Reads every remaining entry of the iterator into signedData, so it must be the last step on
     * that list. Tags that match no case are skipped and set no bit. A repeated tag overwrites the
     * earlier value and sets the same bit again.
     */
    private void parseSignedDataTags(
            ListIterator<TlvEntry> tlvEntryListIterator,
            SignedData signedData) throws AuthenticatorException {

        int bitMap = 0;
        while (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();


            switch (UAFProtocolTag.toEnumType(tlv.getTag())) {
                case TAG_AAID:
                    bitMap |= 0x01;
                    // The AAID bytes are decoded with the platform default charset, while the
                    // command parsers below name UTF-8 explicitly.
                    signedData.setAaid(new String(tlv.getValue()));
                    break;
                case TAG_KEYID:
                    bitMap |= 0x08;
                    signedData.setKeyId(tlv.getValue());
                    break;
                case TAG_FINAL_CHALLENGE:
                    bitMap |= 0x04;
                    signedData.setFinalChallenge(tlv.getValue());
                    break;
                case TAG_AUTHENTICATOR_NONCE:
                    bitMap |= 0x40;
                    signedData.setAuthenticatorNonce(tlv.getValue());
                    break;
                case TAG_ASSERTION_INFO:

                    bitMap |= 0x02;

                    // The assertion info value is read as a 2-byte version, a 1-byte mode and a
                    // 2-byte algorithm code, five bytes in all. A shorter value makes ByteBuffer
                    // throw BufferUnderflowException. For example, 01 00 01 02 00 gives version 1,
                    // mode 1 and algorithm code 2.
                    final java.nio.ByteBuffer byteBuffer = ByteBuffer.wrap(tlv.getValue());
                    byteBuffer.order(byteOrder);
                    signedData.setAuthenticatorVersion(ByteConverter.toInt(byteBuffer.getShort()));
                    signedData.setAuthenticationMode(ByteConverter.toInt(byteBuffer.get()));
                    signedData.setSignatureAlgorithm(
                            AuthenticationAlgorithm.toEnumType(ByteConverter.toInt(byteBuffer.getShort())));
                    break;
                case TAG_TRANSACTION_CONTENT_HASH:
                    bitMap |= 0x80;
                    signedData.setTransactionContentHash(tlv.getValue());
                    break;
                case TAG_COUNTERS:
                    bitMap |= 0x10;
                    // Only the first four bytes are read, as one little-endian int. Any further
                    // bytes in the value are ignored.
                    final ByteBuffer counters =
                            java.nio.ByteBuffer.wrap(tlv.getValue());
                    counters.order(byteOrder);
                    signedData.setCounter(ByteConverter.toInt(counters.getInt()));


                    break;
                case TAG_SIGNATURE:
                    bitMap |= 0x100;
                    signedData.setSignature(tlv.getValue());
                    break;
            }
        }

        // The eight required bits add up to 0x1DF, so every one of the eight tags must have
        // appeared. Extra unrecognised tags set no bit and do not affect the comparison.
        if ((0x01 |
                0x08 |
                0x04 |
                0x40 |
                0x80 |
                0x02 |
                0x10 |
                0x100)
                !=
                bitMap) {

            throw new AuthenticatorException("[AssertionTLVParser] missing auth assertion tag, invalid tag composition in" + " TAG_UAFV1_SIGNED_DATA", 0);
        }

    }

    /**
     * Unlike the signed-data reader, this stops after at most six entries, leaving the attestation
     * entries that follow for the caller's loop. Six equals the number of required tags, so a
     * repeated tag uses up a slot and leaves another tag unread, which the bit check then reports.
     * hasNext is tested before count++, so the counter only advances while entries remain.
     */
    private void parseKeyRegistrationTags(
            ListIterator<TlvEntry> tlvEntryListIterator,
            RegistrationData registrationData) throws AuthenticatorException {
        short count = 0;
        short maxTlvAllowed = 6;
        int bitMap = 0;

        while ((tlvEntryListIterator.hasNext()) && ((count++) < maxTlvAllowed)) {

            TlvEntry tlv = tlvEntryListIterator.next();

            switch (UAFProtocolTag.toEnumType(tlv.getTag())) {
                case TAG_AAID:
                    bitMap |= 0x01;
                    registrationData.setAaid(new String(tlv.getValue()));
                    break;
                case TAG_KEYID:
                    bitMap |= 0x08;
                    registrationData.setKeyId(tlv.getValue());
                    break;
                case TAG_FINAL_CHALLENGE:
                    bitMap |= 0x04;
                    registrationData.setFinalChallenge(tlv.getValue());
                    break;
                case TAG_ASSERTION_INFO:
                    bitMap |= 0x02;
                    // Reads seven bytes: version (2), mode (1), signature algorithm (2) and
                    // public-key format (2), each multi-byte field little-endian. A shorter value
                    // throws BufferUnderflowException.
                    final ByteBuffer byteBuffer = ByteBuffer.wrap(tlv.getValue());

                    byteBuffer.order(byteOrder);
                    registrationData.setAuthenticatorVersion(ByteConverter.toInt(byteBuffer.getShort()));
                    registrationData.setAuthenticationMode(ByteConverter.toInt(byteBuffer.get()));

                    registrationData.setSignatureAlgorithm(
                            AuthenticationAlgorithm.toEnumType(
                                    ByteConverter.toInt(
                                            byteBuffer.getShort())));
                    registrationData.setPublicKeyAlgorithm(
                            PubKeyRepresentationFormat.toEnumType(
                                    ByteConverter.toInt(
                                            byteBuffer.getShort())));

                    break;
                case TAG_COUNTERS:
                    bitMap |= 0x10;
                    // Reads two consecutive little-endian ints, the counter and then the sign
                    // counter, so the value must hold at least eight bytes.
                    final ByteBuffer counters = java.nio.ByteBuffer.wrap(tlv.getValue());
                    counters.order(byteOrder);
                    registrationData.setCounter(ByteConverter.toInt(counters.getInt()));
                    registrationData.setSignCounter(ByteConverter.toInt(counters.getInt()));
                    break;
                case TAG_PUB_KEY:
                    bitMap |= 0x20;
                    registrationData.setPublicKey(tlv.getValue());
                    break;
            }
        }

        // The six required bits add up to 0x3F. Each of the six tags must be among the entries
        // read above.
        if ((0x01 |
                0x08 |
                0x04 |
                0x02 |
                0x10 |
                0x20)
                !=
                bitMap) {

            throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, invalid tag composition in" + " TAG_UAFV1_KRD", 0);

        }
    }

    /**
     * Consumes attestation certificate and signature entries until the list ends or another tag
     * appears. That other tag is pushed back with previous() so the caller's loop reads it next.
     * Both entries are required, in either order, and a repeated one overwrites the earlier value.
     */
    private void parseAttestationBasicFull(
            ListIterator<TlvEntry> tlvEntryListIterator,
            RegistrationData registrationData) throws AuthenticatorException {

        boolean done = false;
        int bitMap = 0;
        while (tlvEntryListIterator.hasNext() && !done) {

            TlvEntry tlv = tlvEntryListIterator.next();

            switch (UAFProtocolTag.toEnumType(tlv.getTag())) {
                case TAG_ATTESTATION_CERT:
                    bitMap |= 0x200;
                    registrationData.setAttestationCert(tlv.getValue());
                    break;
                case TAG_SIGNATURE:
                    bitMap |= 0x100;
                    registrationData.setSignature(tlv.getValue());
                    break;
                default:
                    // not part of this section: step back and stop
                    tlvEntryListIterator.previous();
                    done = true;
                    break;

            }
        }

        if ((0x100 |
                0x200
        )
                !=
                bitMap) {
            throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, " +
                    "invalid tag composition in " + "TAG_ATTESTATION_BASIC_FULL", 0);
        }

    }

    /**
     * This attestation form carries only a signature, so the very next entry must be a signature
     * tag. Its raw tag value is compared with the enum's value, and anything else, or an empty
     * remainder, throws.
     */
    private void parseAttestationBasicSurrogate(
            ListIterator<TlvEntry> tlvEntryListIterator,
            RegistrationData registrationData) throws AuthenticatorException {
        UAFProtocolTag key = UAFProtocolTag.TAG_SIGNATURE;
        if (!tlvEntryListIterator.hasNext()) {
            throw new AuthenticatorException
                    ("[AssertionTLVParser] missing reg assertion tag, " + key.name(), 0);
        } else {
            TlvEntry tlv = tlvEntryListIterator.next();
            if (tlv.getTag() != key.getValue()) {
                throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, " +
                        "invalid tag composition in " + "TAG_ATTESTATION_BASIC_SURROGATE", 0);
            }
            registrationData.setSignature(tlv.getValue());
        }

    }

    /**
     * Reads the assertion bytes as their own TLV list, passing 4096 to read as the other entry
     * points do. It walks the top-level sections and hands each section's child entries to the
     * helpers above. Top-level tags other than the three handled are skipped. A repeated key data
     * section is parsed again over the same object and is not reported.
     */
    private RegistrationData parseRegistrationAssertion(byte[] data) throws AuthenticatorException {

        List<TlvEntry> list = tlvReader.read(4096, data);
        ListIterator<TlvEntry> tlvEntryListIterator = list.listIterator();
        RegistrationData registrationData = new RegistrationData();
        boolean keyRegDataFound = false;
        boolean attestationFound = false;
        boolean attestationUnknown = false;

        while (tlvEntryListIterator.hasNext()) {

            // The helpers consume each section's child entries, so this loop only reaches the next
            // section entry, which is cast to TlvRoot.
            TlvRoot tlv = (TlvRoot) tlvEntryListIterator.next();

            switch (UAFProtocolTag.toEnumType(tlv.getTag())) {

                case TAG_UAFV1_KRD:
                    parseKeyRegistrationTags(tlvEntryListIterator, registrationData);
                    // raw copy includes the 4 bytes preceding the value
                    byte[] assertionData = new byte[4 + tlv.getLength()];
                    System.arraycopy(data, tlv.getOffset() - 4, assertionData, 0, assertionData.length);
                    registrationData.setRawKeyData(assertionData);
                    keyRegDataFound = true;
                    break;

                case TAG_ATTESTATION_BASIC_FULL:
                    // A second attestation section is not parsed. It only sets attestationUnknown,
                    // and the error is raised after the loop.
                    if (!attestationFound) {
                        registrationData.setAttestationType(UAFProtocolTag.TAG_ATTESTATION_BASIC_FULL);
                        parseAttestationBasicFull(tlvEntryListIterator, registrationData);
                        attestationFound = true;
                    } else {
                        attestationUnknown = true;
                    }
                    break;

                case TAG_ATTESTATION_BASIC_SURROGATE:
                    if (!attestationFound) {
                        registrationData.setAttestationType(UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE);
                        parseAttestationBasicSurrogate(tlvEntryListIterator, registrationData);
                        attestationFound = true;
                    } else {
                        attestationUnknown = true;
                    }
                    break;
            }
        }

        // Missing key data is reported first, then missing attestation, then a duplicated
        // attestation.
        if (!keyRegDataFound)
            throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, key data section", 0);
        if (!attestationFound)
            throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, attestation section", 0);
        if (attestationUnknown)
            throw new AuthenticatorException("[AssertionTLVParser] missing reg assertion tag, duplicated attestation section", 0);

        return registrationData;
    }

    /**
     * Same pattern as parseRegistrationAssertion with a single section type, and other top-level
     * tags are skipped. parseSignedDataTags drains the iterator, so the loop ends after the first
     * signed-data section.
     */
    private SignedData parseSignedData(byte[] data) throws AuthenticatorException {

        List<TlvEntry> list = tlvReader.read(4096, data);
        ListIterator<TlvEntry> tlvEntryListIterator = list.listIterator();
        SignedData signedData = new SignedData();
        boolean uafv1SignedData = false;

        while (tlvEntryListIterator.hasNext()) {

            TlvRoot tlv = (TlvRoot) tlvEntryListIterator.next();

            switch (UAFProtocolTag.toEnumType(tlv.getTag())) {

                case TAG_UAFV1_SIGNED_DATA:
                    parseSignedDataTags(tlvEntryListIterator, signedData);
                    // Same raw copy as for the key data: the four bytes before the value plus the
                    // value itself.
                    byte[] signedDataBytes = new byte[4 + tlv.getLength()];
                    System.arraycopy(data, tlv.getOffset() - 4, signedDataBytes, 0, signedDataBytes.length);
                    signedData.setSignedDataBytes(signedDataBytes);
                    uafv1SignedData = true;
                    break;

            }
        }

        if (!uafv1SignedData) {
            throw new AuthenticatorException("[AssertionTLVParser] missing auth assertion tag, signed data section", 0);
        }

        return signedData;
    }

    /**
     * Consumes every remaining command entry. AuthCmdTag values are matched first. Any other tag
     * must be the final challenge, a UAFProtocolTag, or the method throws, so unknown tags are
     * rejected here, unlike in parseSignCommand.
     */
    private RegisterCommand parseRegisterCommand(
            ListIterator<TlvEntry> tlvEntryListIterator) throws AuthenticatorException, UnsupportedEncodingException {
        RegisterCommand registerCommand = new RegisterCommand();

        int bitMap = 0;

        while (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();

            switch (CommonConstants.AuthCmdTag.toEnumType(tlv.getTag())) {

                case TAG_AUTHENTICATOR_INDEX:
                    bitMap |= 0x400;
                    // The index is converted from the raw value bytes by ByteConverter.toInt.
                    registerCommand.setAuthenticatorIndex(ByteConverter.toInt(tlv.getValue()));
                    break;

                case TAG_APPID:
                    bitMap |= 0x800;
                    registerCommand.setAppId(new String(tlv.getValue(), "UTF-8"));
                    break;

                case TAG_USERNAME:
                    bitMap |= 0x1000;
                    registerCommand.setUsername(new String(tlv.getValue(), "UTF-8"));
                    break;

                case TAG_ATTESTATION_TYPE:
                    bitMap |= 0x2000;
                    registerCommand.setAttestationType(ByteConverter.toCode(tlv.getValue()));
                    break;

                case TAG_KEYHANDLE_ACCESS_TOKEN:
                    bitMap |= 0x4000;
                    registerCommand.setKeyHandleAccessToken(tlv.getValue());
                    break;

                case TAG_USERVERIFY_TOKEN:
                    bitMap |= 0x20000;
                    registerCommand.setUserVerifyToken(tlv.getValue());
                    break;

                default:

                    if (UAFProtocolTag.toEnumType(tlv.getTag()) != UAFProtocolTag.TAG_FINAL_CHALLENGE) {
                        throw new AuthenticatorException("[Undefined] tag, invalid tag composition in" + " TAG_UAFV1_REGISTER_CMD", 0);
                    }

                    bitMap |= 0x04;
                    registerCommand.setFinalChallenge(tlv.getValue());
                    break;
            }
        }

        // The mask 0x7404 keeps only the bits of the five required tags, so the optional app ID
        // (0x800) and user-verify token (0x20000) neither satisfy nor break the check. Example:
        // all tags except the attestation type give bitMap & 0x7404 = 0x5404, which differs from
        // 0x7404, so this throws.
        if ((0x400 |
                0x1000 |
                0x2000 |
                0x4000 |
                0x04)
                !=
                (bitMap & 0x7404)) {
            throw new AuthenticatorException("[Command] missing tag, invalid tag composition in" + " TAG_UAFV1_REGISTER_CMD", 0);
        }

        return registerCommand;
    }

    /**
     * Key handles are collected in arrival order into a local list. Unrecognised tags other than
     * the final challenge fall into the default case and are ignored without error.
     */
    private SignCommand parseSignCommand(
            final ListIterator<TlvEntry> tlvEntryListIterator
    ) throws AuthenticatorException, UnsupportedEncodingException {

        SignCommand signCommand = new SignCommand();
        List<byte[]> keyHandles = new ArrayList<>();


        int bitMap = 0;

        while (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();

            switch (CommonConstants.AuthCmdTag.toEnumType(tlv.getTag())) {

                case TAG_AUTHENTICATOR_INDEX:
                    bitMap |= 0x400;
                    signCommand.setAuthenticatorIndex(ByteConverter.toInt(tlv.getValue()));
                    break;

                case TAG_APPID:
                    bitMap |= 0x800;
                    signCommand.setAppId(new String(tlv.getValue(), "UTF-8"));
                    break;

                case TAG_KEYHANDLE_ACCESS_TOKEN:
                    bitMap |= 0x4000;
                    signCommand.setKeyHandleAccessToken(tlv.getValue());
                    break;

                case TAG_USERVERIFY_TOKEN:
                    bitMap |= 0x20000;
                    signCommand.setUserVerifyToken(tlv.getValue());
                    break;

                case TAG_TRANSACTION_CONTENT:
                    bitMap |= 0x8000;
                    signCommand.setTransactionContent(tlv.getValue());
                    break;

                case TAG_KEYHANDLE:
                    keyHandles.add(tlv.getValue());
                    bitMap |= 0x10000;
                    break;

                default:
                    if (UAFProtocolTag.toEnumType(tlv.getTag()) == UAFProtocolTag.TAG_FINAL_CHALLENGE) {

                        bitMap |= 0x04;
                        signCommand.setFinalChallenge(tlv.getValue());
                    }
                    break;
            }
        }

        // The setter is called only when at least one key handle was seen, so a command without
        // key handles never receives an empty list.
        if (keyHandles.size() > 0) {
            signCommand.setKeyHandles(keyHandles);
        }


        // The mask 0x4c04 requires authenticator index, app ID, key-handle access token and final
        // challenge. Transaction content, user-verify token and key handles lie outside the mask
        // and are optional.
        if ((0x400 |
                0x800 |
                0x4000 |
                0x04)
                !=
                (bitMap & 0x4c04)) {
            throw new AuthenticatorException("[Command] missing tag, invalid tag composition in" + " TAG_UAFV1_SIGN_CMD", 0);

        }

        return signCommand;
    }


    /**
     * A deregister command needs authenticator index, access token and key ID, and the app ID is
     * optional. The key ID is decoded here as a UTF-8 string, while the signed-data parser keeps
     * it as bytes.
     */
    private DeregisterCommand parseDeregisterCommand(
            final ListIterator<TlvEntry> entries
    ) throws AuthenticatorException, UnsupportedEncodingException {

        DeregisterCommand deregisterCommand = new DeregisterCommand();
        int bitMap = 0;

        while (entries.hasNext()) {

            TlvEntry tlv = entries.next();

            switch (CommonConstants.AuthCmdTag.toEnumType(tlv.getTag())) {

                case TAG_AUTHENTICATOR_INDEX:
                    bitMap |= 0x400;
                    deregisterCommand.setAuthenticatorIndex(ByteConverter.toInt(tlv.getValue()));
                    break;

                case TAG_APPID:
                    bitMap |= 0x800;
                    deregisterCommand.setAppId(new String(tlv.getValue(), "UTF-8"));
                    break;

                case TAG_KEYHANDLE_ACCESS_TOKEN:
                    bitMap |= 0x4000;
                    deregisterCommand.setKeyHandleAccessToken(tlv.getValue());
                    break;

                default:
                    // Tags that are neither AuthCmdTag cases nor the key ID are ignored without
                    // error.
                    if (UAFProtocolTag.toEnumType(tlv.getTag()) == UAFProtocolTag.TAG_KEYID) {

                        bitMap |= 0x08;
                        deregisterCommand.setKeyId(new String(tlv.getValue(), "UTF-8"));
                    }
                    break;
            }
        }

        if ((0x400 |
                0x4000 |
                0x08)
                !=
                (bitMap & 0x4408)) {
            throw new AuthenticatorException("[Command] missing tag, invalid tag composition in"
                    + " TAG_UAFV1_DEREGISTER_CMD", 0);

        }
        return deregisterCommand;
    }

    private OpenSettingsCommand parseOpenSettingsCommand(
            final ListIterator<TlvEntry> entries
    ) throws AuthenticatorException {

        OpenSettingsCommand openSettingsCommand = new OpenSettingsCommand();
        int bitMap = 0;

        while (entries.hasNext()) {

            TlvEntry tlv = entries.next();

            // Only the authenticator index is read. The switch has no default, so every other tag
            // is ignored.
            switch (AuthCmdTag.toEnumType(tlv.getTag())) {

                case TAG_AUTHENTICATOR_INDEX:
                    bitMap |= 0x400;
                    openSettingsCommand.setAuthenticatorIndex(ByteConverter.toInt(tlv.getValue()));
                    break;
            }
        }

        // The index is the only required tag. Without it the command is rejected.
        if ((0x400)
                !=
                (bitMap & 0x400)) {
            throw new AuthenticatorException("[Command] missing tag, invalid tag composition in TAG_UAFV1_OPEN_SETTINGS_CMD", 0);

        }
        return openSettingsCommand;
    }

    /**
     * Reads the buffer, and the first entry selects the command type. An empty buffer leaves
     * commandTag at TAG_UNKNOWN, which reaches the default case and throws, as does any root tag
     * not handled by the switch.
     */
    public AuthCommand parseCommand(byte[] data) throws AuthenticatorException, UnsupportedEncodingException {

        List<TlvEntry> list = tlvReader.read(4096, data);
        ListIterator<TlvEntry> tlvEntryListIterator = list.listIterator();
        AuthCommand authCommand = null;
        CommandTag commandTag = CommandTag.TAG_UNKNOWN;


        if (tlvEntryListIterator.hasNext()) {
            TlvEntry root = tlvEntryListIterator.next();
            CommandTag.isCommandTag(root.getTag());

            commandTag = CommandTag.toEnumType(root.getTag());
        }

        switch (commandTag) {
            case TAG_UAFV1_GETINFO_CMD:
                // GetInfo carries no fields, so any entries after the root are left unread.
                authCommand = new GetInfoCommand();
                break;
            case TAG_UAFV1_REGISTER_CMD:
                authCommand = parseRegisterCommand(tlvEntryListIterator);
                break;
            case TAG_UAFV1_SIGN_CMD:
                authCommand = parseSignCommand(tlvEntryListIterator);
                break;

            case TAG_UAFV1_DEREGISTER_CMD:
                authCommand = parseDeregisterCommand(tlvEntryListIterator);
                break;

            case TAG_UAFV1_OPEN_SETTINGS_CMD:
                authCommand = parseOpenSettingsCommand(tlvEntryListIterator);
                break;
            default:
                throw new AuthenticatorException("[Undefined] tag, invalid tag composition in AUTH CMD", 0);
        }
        return authCommand;
    }


    /**
     * Wraps the raw value bytes in a PngHeader, whose constructor does any decoding.
     */
    private PngHeader parsePngCharacteristics(final byte[] bytes) {
        return new PngHeader(bytes);
    }

    /**
     * Reads every remaining entry into one AuthenticatorInfo. In a GetInfo response, a second info
     * entry or any other entry after the first is therefore handled here and not by
     * parseGetInfoResponse. Tags are accepted by enum ordinal, an AAID is accepted by its raw tag
     * value, and anything else throws with the tag number in the message.
     */
    private AuthenticatorInfo parseAuthenticatorInfo(
            final ListIterator<TlvEntry> tlvEntryListIterator
    ) throws AuthenticatorException, UnsupportedEncodingException {

        final AuthenticatorInfo info = new AuthenticatorInfo();
        final List<PngHeader> headerList = new ArrayList<>();
        final List<String> nameList = new ArrayList<>();
        final List<Integer> codeList = new ArrayList<>();


        while (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();

            AuthCmdTag tag = AuthCmdTag.toEnumType(tlv.getTag());

            // cases are AuthCmdTag ordinals
            switch (tag.ordinal()) {

                case 18:
                    nameList.add(new String(tlv.getValue(), "UTF-8"));
                    break;

                case 11:
                    headerList.add(parsePngCharacteristics(tlv.getValue()));
                    break;

                case 10:
                    info.setTcDisplayContentType(new String(tlv.getValue(), "UTF-8"));
                    break;

                case 12:
                    info.setAssertionScheme(new String(tlv.getValue(), "UTF-8"));
                    break;

                case 9:
                    info.setAuthenticatorMetadata(new AuthenticatorMetadata(tlv.getValue()));
                    break;

                case 13:
                    // The code is narrowed to short by a cast, so a value above 32767 wraps to a
                    // negative number.
                    info.setAuthenticatorIndex((short) ByteConverter.toCode(tlv.getValue()));
                    break;

                case 7:
                    // Codes accumulate in arrival order and become the attestation types list
                    // after the loop.
                    codeList.add(ByteConverter.toCode(tlv.getValue()));
                    break;

                default:
                    if (tlv.getTag() == UAFProtocolTag.TAG_AAID.getValue()) {
                        info.setAaid(new String(tlv.getValue(), "UTF-8"));
                    } else {
                        throw new AuthenticatorException("[Undefined] tag, (" + tlv.getTag() +
                                ")invalid tag composition in TAG_AUTHENTICATOR_INFO", 0);
                    }
                    break;
            }
        }

        // Each list is passed on only when non-empty, so absent entries leave the matching setters
        // uncalled.
        if (headerList.size() > 0) info.setTcDisplayPNGCharacteristics(headerList);
        if (codeList.size() > 0) info.setAttestationTypes(codeList);
        if (nameList.size() > 0) info.setSupportedExtensionIDs(nameList);

        return info;
    }

    /**
     * Groups entries two at a time: the first of each pair creates a new object and the second
     * fills the same one. Example: username, key handle, username yields two objects, the second
     * without a key handle. Order within a pair is not checked, and two usernames in a row make
     * one object with the second value. The iterator is drained, so a status code placed after
     * this entry in a sign response reaches the default case and throws.
     */
    private List<UsernameAndKeyHandle> parseUsernameAndKeyHandles(
            final ListIterator<TlvEntry> tlvEntryListIterator
    ) throws AuthenticatorException {
        List<UsernameAndKeyHandle> list = new ArrayList<>();
        int count = 0;
        while (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();
            AuthCmdTag tag = AuthCmdTag.toEnumType(tlv.getTag());

            // a new pair starts every second entry
            if (count % 2 == 0) list.add(new UsernameAndKeyHandle());

            switch (tag) {

                case TAG_USERNAME:
                    list.get(list.size() - 1).setUsername(tlv.getValue());
                    break;

                case TAG_KEYHANDLE:
                    list.get(list.size() - 1).setKeyHandle(tlv.getValue());
                    break;

                default:
                    throw new AuthenticatorException("[Undefined] tag, (" + tlv.getTag() +
                            ")invalid tag composition in TAG_USERNAME_AND_KEYHANDLE", 0);
            }

            ++count;
        }

        return list;
    }

    /**
     * Any tag other than key handle, status code or assertion throws. Without a status entry, code
     * stays at OK, so the final check demands both status and assertion. A non-OK status lets the
     * assertion be absent.
     */
    private RegisterResponse parseRegisterResponse(
            final ListIterator<TlvEntry> tlvEntryListIterator) throws AuthenticatorException {
        RegisterResponse registerResponse = new RegisterResponse();
        int code = AuthenticatorStatus.OK.getCode();
        int bitMap = 0;

        while (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();
            AuthCmdTag tag = AuthCmdTag.toEnumType(tlv.getTag());


            switch (tag) {
                case TAG_KEYHANDLE:
                    bitMap |= 0x10000;
                    registerResponse.setKeyHandle(tlv.getValue());
                    break;

                case TAG_STATUS_CODE:
                    bitMap |= 0x800000;
                    code = ByteConverter.toCode(tlv.getValue());
                    registerResponse.setStatusCode(code);
                    break;

                case TAG_AUTHENTICATOR_ASSERTION:
                    bitMap |= 0x4000000;
                    // The assertion value is parsed as its own TLV message into registration data
                    // and also kept unchanged as raw bytes.
                    registerResponse.setRegistrationData(parseRegistrationAssertion(tlv.getValue()));
                    registerResponse.setAuthenticatorAssertion(tlv.getValue());
                    break;

                default:
                    throw new AuthenticatorException("[Undefined] tag, (" + tlv.getTag() +
                            ")invalid tag composition in TAG_UAFV1_REGISTER_CMD_RESPONSE", 0);
            }
        }

        // The mask 0x4800000 keeps the status and assertion bits. The check applies only while
        // code equals OK, so a response whose status code is not OK passes even without an
        // assertion.
        if ((0x800000
                |
                0x4000000)
                !=
                (bitMap & 0x4800000)
                && AuthenticatorStatus.OK.getCode() == code) {
            throw new AuthenticatorException("[CommandResponse] missing tag, invalid tag composition in" + " TAG_UAFV1_REGISTER_CMD_RESPONSE", 0);
        }
        return registerResponse;
    }

    /**
     * pickList lets only one of the two alternatives appear, a username and key-handle list or an
     * assertion. A second occurrence of either throws.
     */
    private SignResponse parseSignResponse(
            final ListIterator<TlvEntry> tlvEntryListIterator) throws AuthenticatorException {

        SignResponse signResponse = new SignResponse();
        boolean pickList = false;
        int code = AuthenticatorStatus.OK.getCode();
        int bitMap = 0;
        while (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();
            AuthCmdTag tag = AuthCmdTag.toEnumType(tlv.getTag());

            switch (tag) {

                case TAG_USERNAME_AND_KEYHANDLE:
                    if (pickList) {
                        throw new AuthenticatorException("[AlternativeSelection] tag, " + tlv.getTag() +
                                "invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE", 0);
                    } else {
                        pickList = true;
                        bitMap |= 0x2000000;
                        // Everything after this entry is read as username and key-handle pairs.
                        signResponse.setUsernameAndKeyHandles(parseUsernameAndKeyHandles(tlvEntryListIterator));
                    }
                    break;


                case TAG_AUTHENTICATOR_ASSERTION:
                    if (pickList) {
                        throw new AuthenticatorException("[AlternativeSelection] tag, " + tlv.getTag() +
                                "invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE", 0);
                    } else {
                        pickList = true;
                        bitMap |= 0x4000000;
                        // Parsed as a nested signed-data message and also stored raw, as in the
                        // register response.
                        signResponse.setSignedData(parseSignedData(tlv.getValue()));
                        signResponse.setAuthenticatorAssertion(tlv.getValue());
                    }
                    break;

                case TAG_STATUS_CODE:
                    bitMap |= 0x800000;
                    code = ByteConverter.toCode(tlv.getValue());
                    signResponse.setStatusCode(code);
                    break;

                default:
                    throw new AuthenticatorException("[Undefined] tag, (" + tlv.getTag() +
                            ")invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE", 0);
            }
        }

        // Throws only if neither alternative is complete together with the status bit and code is
        // still OK. Example: status OK plus assertion makes bitMap & 0x4800000 equal 0x4800000, so
        // the second comparison is false and nothing is thrown. With no status entry both
        // comparisons fail, code stays OK, and this throws.
        if (((0x2000000
                |
                0x800000)
                !=
                (bitMap & 0x2800000)
                && (0x4000000
                |
                0x800000)
                !=
                (bitMap & 0x4800000)
                && AuthenticatorStatus.OK.getCode() == code
                )
                ) {

            throw new AuthenticatorException("[CommandResponse] missing tag, invalid tag composition in" + " TAG_UAFV1_SIGN_CMD_RESPONSE", 0);
        }
        return signResponse;
    }

    /**
     * Only the status code is accepted, and any other tag throws. With no status entry code stays
     * at OK, so the final check throws, which makes the status entry required.
     */
    private DeregisterResponse parseDeregisterResponse(
            final ListIterator<TlvEntry> tlvEntryListIterator) throws AuthenticatorException {

        DeregisterResponse deregisterResponse = new DeregisterResponse();
        int bitMap = 0;
        int code = AuthenticatorStatus.OK.getCode();

        while (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();
            AuthCmdTag tag = AuthCmdTag.toEnumType(tlv.getTag());

            switch (tag) {

                case TAG_STATUS_CODE:
                    bitMap |= 0x800000;
                    code = ByteConverter.toCode(tlv.getValue());
                    deregisterResponse.setStatusCode(code);
                    break;

                default:
                    throw new AuthenticatorException("[Undefined] tag, (" + tlv.getTag() +
                            ")invalid tag composition in TAG_UAFV1_DEREGISTER_CMD_RESPONSE", 0);
            }
        }

        if ((0x800000
                &
                bitMap)
                !=
                0x800000
                && AuthenticatorStatus.OK.getCode() == code) {
            throw new AuthenticatorException("[CommandResponse] missing tag, invalid tag composition in" + " TAG_UAFV1_DEREGISTER_CMD_RESPONSE", 0);
        }
        return deregisterResponse;
    }

    /**
     * Any tag other than the status code throws. The flag clears only once a status code is seen,
     * so a status entry is required whatever its value.
     */
    private OpenSettingsResponse parseOpenSettingsResponse(
            final ListIterator<TlvEntry> tlvEntryListIterator) throws AuthenticatorException {

        OpenSettingsResponse openSettingsResponse = new OpenSettingsResponse();
        boolean unknownTag = true;

        while (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();
            AuthCmdTag tag = AuthCmdTag.toEnumType(tlv.getTag());

            switch (tag) {

                case TAG_STATUS_CODE:
                    unknownTag = false;
                    openSettingsResponse.setStatusCode(ByteConverter.toCode(tlv.getValue()));
                    break;

                default:
                    throw new AuthenticatorException("[Undefined] tag, (" + tlv.getTag() +
                            ")invalid tag composition in TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE", 0);
            }
        }

        if (unknownTag) {
            throw new AuthenticatorException("[CommandResponse] missing tag, invalid tag composition in"
                    + " TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE", 0);
        }
        return openSettingsResponse;
    }


    /**
     * Status and API version must come before the first info entry, because parseAuthenticatorInfo
     * consumes everything after it. Any other tag seen here throws.
     */
    private GetInfoResponse parseGetInfoResponse(
            final ListIterator<TlvEntry> tlvEntryListIterator) throws AuthenticatorException, UnsupportedEncodingException {

        final GetInfoResponse getInfoResponse = new GetInfoResponse();
        final List<AuthenticatorInfo> authenticatorInfoList = new ArrayList<>();

        int bitMap = 0;
        int code = AuthenticatorStatus.OK.getCode();
        while (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();
            AuthCmdTag tag = AuthCmdTag.toEnumType(tlv.getTag());

            switch (tag) {

                case TAG_STATUS_CODE:
                    bitMap |= 0x800000;
                    code = ByteConverter.toCode(tlv.getValue());
                    getInfoResponse.setStatusCode(code);
                    break;

                case TAG_API_VERSION:
                    bitMap |= 0x40000;
                    getInfoResponse.setApiVersion(ByteConverter.toInt(tlv.getValue()));
                    break;


                case TAG_AUTHENTICATOR_INFO:
                    // One OR sets every bit an info entry contributes. Status 0x800000, API
                    // version 0x40000 and these bits together equal the mask 0x18c2401. Example:
                    // status and info without an API version give 0x1882401, which differs from
                    // the mask, so the check throws while code is OK.
                    bitMap |= 0x1082401;
                    authenticatorInfoList.add(parseAuthenticatorInfo(tlvEntryListIterator));
                    break;
                default:
                    throw new AuthenticatorException("[Undefined] tag, (" + tlv.getTag() +
                            ")invalid tag composition in TAG_UAFV1_GETINFO_CMD_RESPONSE", 0);
            }
        }

        if (((0x800000 |
                0x40000 |
                0x1082401)
                !=
                (bitMap & 0x18c2401))
                &&
                AuthenticatorStatus.OK.getCode() == code) {
            throw new AuthenticatorException("[CommandResponse] missing tag, invalid tag composition in" + " TAG_UAFV1_GETINFO_CMD_RESPONSE", 0);
        }

        // The list is set only when at least one info entry was parsed.
        if (authenticatorInfoList.size() > 0) {
            getInfoResponse.setAuthenticatorInfos(authenticatorInfoList);
        }

        return getInfoResponse;
    }

    /**
     * Response counterpart of parseCommand. An empty buffer leaves tag at TAG_UNKNOWN and reaches
     * the throwing default, as does any root tag not handled by the switch.
     */
    public AuthCommandResponse parseResponse(byte[] data) throws AuthenticatorException, UnsupportedEncodingException {

        List<TlvEntry> list = tlvReader.read(4096, data);
        final ListIterator<TlvEntry> tlvEntryListIterator = list.listIterator();
        AuthCommandResponse authCommandResponse = null;
        CommandTag tag = CommandTag.TAG_UNKNOWN;

        if (tlvEntryListIterator.hasNext()) {

            TlvEntry tlv = tlvEntryListIterator.next();
            CommandTag.isCommandResponseTag(tlv.getTag());

            tag = CommandTag.toEnumType(tlv.getTag());
        }

        switch (tag) {
            case TAG_UAFV1_GETINFO_CMD_RESPONSE:
                authCommandResponse = parseGetInfoResponse(tlvEntryListIterator);
                break;

            case TAG_UAFV1_REGISTER_CMD_RESPONSE:
                authCommandResponse = parseRegisterResponse(tlvEntryListIterator);
                break;

            case TAG_UAFV1_SIGN_CMD_RESPONSE:
                authCommandResponse = parseSignResponse(tlvEntryListIterator);
                break;

            case TAG_UAFV1_DEREGISTER_CMD_RESPONSE:
                authCommandResponse = parseDeregisterResponse(tlvEntryListIterator);
                break;

            case TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE:
                authCommandResponse = parseOpenSettingsResponse(tlvEntryListIterator);
                break;

            default:
                throw new AuthenticatorException("[Undefined] tag, invalid tag composition in AUTH CMD RESP", 0);
        }
        return authCommandResponse;
    }

}
