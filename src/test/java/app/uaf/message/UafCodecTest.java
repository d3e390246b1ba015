/*
 * Checks the UAF TLV encoding used between the ASM and the authenticator. TlvBuilder writes
 * little-endian tag and length fields of two bytes each, and TlvReader reads them back, opening
 * some tags into their children. Requests built by UafMessageBuilder go through TlvMessageParser
 * and must come out with the same fields. FingerprintAuthenticator plays the authenticator side:
 * it builds the GetInfo response and keeps a registration counter and per-key sign counters.
 */
package app.uaf.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.exception.AuthenticatorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import app.fido.fingerprint.FingerprintAuthenticator;
import command.AuthCounters;
import command.RegisterCommand;
import command.SignCommand;
import messages.GetInfoResponse;
import png.AuthenticatorInfo;
import tlv.TlvBuilder;
import tlv.TlvReader;

/** The UAF TLV codec and the authenticator's counters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UafCodecTest {

    private final FingerprintAuthenticator keyManager =
            new FingerprintAuthenticator(RuntimeEnvironment.getApplication(), null);

    @Test
    public void tlvIsLittleEndianAndOnlyContainerTagsAreOpened() {
        // Nested containers: the outer one holds a two-byte field and a container that wraps
        // another container holding a one-byte field.
        byte[] bytes = new TlvBuilder(ByteOrder.LITTLE_ENDIAN).startTag(0x3602).putTag(0x2808, new byte[]{0, 0})
                .startTag(0x280F).startTag(0x3E01).putTag(0x2E06, new byte[]{7}).endTag().endTag().endTag().toByteArray();

        // Each header is the tag and then the length, low byte first, so 0x3602 becomes 0x02, 0x36
        // and its length 19 becomes 19, 0. The 19 is 6 for the first field (4 header bytes plus 2)
        // and 13 for the next container (4 plus 9). That 9 is 4 plus the 5-byte leaf.
        assertArrayEquals(new byte[]{0x02, 0x36, 19, 0, 0x08, 0x28, 2, 0, 0, 0, 0x0F, 0x28, 9, 0, 0x01, 0x3E, 5, 0}, java.util.Arrays.copyOf(bytes, 18));
        // The reader opens the outer tag into its children but returns 0x280F as one entry, so
        // there are three entries: the root and its two children.
        List<TlvReader.TlvEntry> entries = new TlvReader(ByteOrder.LITTLE_ENDIAN).read(4096, bytes);
        assertEquals(3, entries.size());
        assertEquals(19, ((TlvReader.TlvRoot) entries.get(0)).getLength());
        // The root's offset is 4, where its value begins after its header.
        assertEquals(4, ((TlvReader.TlvRoot) entries.get(0)).getOffset());
        // Reading the unopened entry's value again opens 0x3E01, giving that tag followed by its
        // one-byte child.
        List<TlvReader.TlvEntry> assertion = new TlvReader(ByteOrder.LITTLE_ENDIAN).read(4096, entries.get(2).getValue());
        assertEquals(0x3E01, assertion.get(0).getTag());
        assertArrayEquals(new byte[]{7}, assertion.get(1).getValue());
    }

    @Test
    public void assertionInfoHasTheSpecFieldSizes() throws Exception {
        UafMessageBuilder builder = new UafMessageBuilder();
        // Fields come out little-endian: the int 1 as two bytes and the short as one byte, then
        // the algorithm and the key format as two bytes each.
        assertArrayEquals(new byte[]{1, 0, 1, 2, 0, 1, 1}, builder.buildAssertionInfo(1, (short) 1,
                CommonConstants.AuthenticationAlgorithm.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER,
                CommonConstants.PubKeyRepresentationFormat.UAF_ALG_KEY_ECC_X962_DER));
        // With the short 2 and format NONE, the last two bytes are absent, leaving five bytes.
        assertArrayEquals(new byte[]{1, 0, 2, 2, 0}, builder.buildAssertionInfo(1, (short) 2,
                CommonConstants.AuthenticationAlgorithm.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER,
                CommonConstants.PubKeyRepresentationFormat.NONE));
    }

    @Test
    public void getInfoResponseReadsBackAsWritten() throws Exception {
        // Builds the response from the info for "PIN" and parses it back as if it had come from an
        // authenticator.
        byte[] response = keyManager.buildInfoResponse(keyManager.getAuthenticatorInfos("PIN"));

        GetInfoResponse info = (GetInfoResponse) new TlvMessageParser().parseResponse(response);

        assertEquals(0, info.getStatusCode());
        assertEquals(1, info.getApiVersion());
        AuthenticatorInfo metadata = info.getAuthenticatorInfos().get(0);
        assertEquals("CD01#07D1", metadata.getAaid());
        assertEquals(1, metadata.getAuthenticatorIndex());
        assertEquals("image/png", metadata.getTcDisplayContentType());
        assertEquals("UAFV1TLV", metadata.getAssertionScheme());
        assertEquals(Collections.singletonList(0x3E08), metadata.getAttestationTypes());
        assertEquals(320, metadata.getTcDisplayPNGCharacteristics().get(0).getWidth());
        assertEquals(4, metadata.getAuthenticatorMetadata().getUserVerification());
        assertEquals(2, metadata.getAuthenticatorMetadata().getAuthenticationAlg());
    }

    @Test
    public void commandsParseAsTheAsmBuildsThem() throws Exception {
        UafMessageBuilder builder = new UafMessageBuilder();
        TlvMessageParser parser = new TlvMessageParser();
        byte[] token = {1, 2, 3};
        byte[] challenge = {9, 8};

        // The register request carries the display name, token and challenge, and the parser must
        // return each of them unchanged.
        RegisterCommand register = (RegisterCommand) parser.parseCommand(
                builder.buildRegisterRequest((short) 0, "app", "alice", 0x3E08, token, null, challenge));
        assertEquals("alice", register.getDisplayName());
        assertArrayEquals(token, register.getAccessToken());
        assertArrayEquals(challenge, register.getChallenge());

        SignCommand sign = (SignCommand) parser.parseCommand(builder.buildSignRequest((short) 0, "app", token, null,
                challenge, null, Collections.<byte[]>emptyList()));
        // An empty list of key handles parses back as empty.
        assertTrue(sign.getKeyHandles().isEmpty());

        // Two inputs that are not valid commands: a bare header with zero length, and a container
        // holding only a single one-byte field. Both must raise AuthenticatorException rather than
        // return.
        for (byte[] bad : new byte[][]{{0x05, 0x34, 0, 0}, new TlvBuilder(ByteOrder.LITTLE_ENDIAN)
                .startTag(0x3402).putTag(0x2E0B, new byte[]{1}).endTag().toByteArray()}) {
            try {
                parser.parseCommand(bad);
                fail();
            } catch (AuthenticatorException expected) {
            }
        }
    }

    @Test
    public void countersOnlyGoUpAndResetPerKey() {
        // Repeating the stored value is refused, so the same counter a second time returns false.
        assertTrue(keyManager.updateRegCounter(1));
        assertTrue(keyManager.updateSignCounter("k", 2));
        assertFalse(keyManager.updateSignCounter("k", 2));
        assertFalse(keyManager.updateRegCounter(1));

        AuthCounters counters = keyManager.getCounters("k");
        assertEquals(1, counters.getRegCounter());
        assertEquals(2, counters.getSignCounter());
        // A key with no counters yet reads as 0.
        assertEquals(0, keyManager.getCounters("other").getSignCounter());

        // After the reset the sign counter for "k" starts over, so 1 is accepted again.
        keyManager.resetSignCounter("k");
        assertTrue(keyManager.updateSignCounter("k", 1));
    }
}
