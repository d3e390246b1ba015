/*
 * Exercises small helper classes the way their callers use them: range coercion and progressions,
 * radix checking, the clock singleton, Pair hashing, class tags, file-change text,
 * close-with-suppression, the line-splitting log writer, analytics forwarding, intent dumps and
 * certificate fingerprints. Log output is checked through Robolectric's ShadowLog, collected per
 * tag by the messages helper. The fingerprint check loads a PKCS12 truststore from the working
 * directory and compares against a SHA-1 computed here.
 */
package r7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import analytics.bridge.CrashlyticsEventForwarder;
import analytics.bridge.SkippingEventLogger;
import app.io.CloseablesKt;
import app.io.FileChangeKt;
import app.radix.RadixUtils;
import app.util.CertificateFingerprints;
import app.util.IntentDumper;
import app.util3.LogWriter;
import app.util3.ObjectTags;
import app.util3.ObjectsCompat;
import app.util3.Pair;
import time.clock.SystemClock;

/** Job 35: the library-like pieces, used as their callers would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryPiecesTest {

    @Test
    public void rangesRadixAndClock() {
        // coerceIn clamps to the inclusive bounds, so 15 becomes 10 and -3 becomes 0.
        assertEquals(10, RangesKt.coerceIn(15, 0, 10));
        assertEquals(0, RangesKt.coerceIn(-3, 0, 10));
        assertEquals(5L, RangesKt.coerceAtLeast(3L, 5L));
        assertEquals(5, RangesKt.coerceAtMost(7, 5));
        // Counting down from 10 to 1 in steps of 3 gives 10, 7, 4, 1. The next value, -2, is past
        // the end and is not produced.
        assertEquals(Arrays.asList(10, 7, 4, 1), ints(RangesKt.step(RangesKt.downTo(10, 1), 3)));
        // until leaves out its end, so 0 until 3 yields 0, 1 and 2.
        assertEquals(Arrays.asList(0, 1, 2), ints(RangesKt.until(0, 3)));
        // No int lies below Integer.MIN_VALUE, so this range must be empty rather than wrapping
        // around to a huge one.
        assertTrue(RangesKt.until(0, Integer.MIN_VALUE).isEmpty());
        try {
            // A minimum of 5 above a maximum of 0 describes an empty range, which coerceIn must
            // reject with IllegalArgumentException.
            RangesKt.coerceIn(1, 5, 0);
            fail("an empty range is refused");
        } catch (IllegalArgumentException expected) {
        }

        // An accepted radix comes back unchanged, so callers can pass it straight through.
        assertEquals(36, RadixUtils.checkRadix(36));
        try {
            RadixUtils.checkRadix(37);
            fail("radix 37 is refused");
        } catch (IllegalArgumentException e) {
            // The exact message text is asserted, so any change to its wording breaks this test.
            assertEquals("radix 37 was not in valid range 2..36", e.getMessage());
        }

        // The clock reading is bracketed between two system readings, so it must come from the
        // same wall clock and not from an offset or monotonic source.
        long before = System.currentTimeMillis();
        long now = SystemClock.getInstance().currentTimeMillis();
        // getInstance must hand back one shared instance.
        assertSame(SystemClock.getInstance(), SystemClock.getInstance());
        assertTrue(now >= before && now <= System.currentTimeMillis());
    }

    @Test
    public void smallUtilities() throws Exception {
        // Pair.create and the constructor must give equal pairs, including when the second element
        // is null.
        assertEquals(Pair.create("a", null), new Pair<>("a", null));
        // Swapping the two elements must not change the hash, so the hash has to combine the
        // elements symmetrically.
        assertEquals(Pair.create("a", "b").hashCode(), Pair.create("b", "a").hashCode());
        // ObjectsCompat.hash must give the same value as java.util.Objects.hash for the same
        // arguments.
        assertEquals(Objects.hash(1, "x"), ObjectsCompat.hash(1, "x"));
        StringBuilder tag = new StringBuilder();
        ObjectTags.buildShortClassTag("s", tag);
        // The tag is the simple class name, an opening brace and the identity hash in hex, with no
        // closing brace. Callers append the rest.
        assertEquals("String{" + Integer.toHexString(System.identityHashCode("s")), tag.toString());

        // With both files and a reason, the text reads "first -> second: reason". With both null,
        // only the first file's name is left.
        assertEquals("a.txt -> b.txt: renamed", FileChangeKt.describeFileChange(new File("a.txt"), new File("b.txt"), "renamed"));
        assertEquals("a.txt", FileChangeKt.describeFileChange(new File("a.txt"), null, null));
        IOException cause = new IOException("read");
        Closeable failing = () -> { throw new IOException("close"); };
        // Closing fails while an earlier exception is pending. closeFinally must attach the close
        // failure as suppressed on that earlier cause and not throw it.
        CloseablesKt.closeFinally(failing, cause);
        assertEquals("close", cause.getSuppressed()[0].getMessage());

        // LogWriter emits one log entry per line under its tag. Text with no line ending yet is
        // held until later input or close completes it.
        PrintWriter writer = new PrintWriter(new LogWriter("LW"));
        // The blank line between "one" and "tw" must produce no entry, and "tw" stays buffered.
        writer.print("one\n\ntw");
        writer.print("o");
        // Closing flushes the buffered "two" (made of "tw" plus "o"), giving exactly two entries.
        writer.close();
        assertEquals(Arrays.asList("one", "two"), messages("LW"));
    }

    @Test
    public void eventBridgesAndDumps() throws Exception {
        List<String> seen = new ArrayList<>();
        Bundle params = new Bundle();
        // The forwarder must call the listener with origin "clx", the event name and the very same
        // Bundle instance, not a copy.
        new CrashlyticsEventForwarder((origin, name, p) -> seen.add(origin + "/" + name + "/" + (p == params)))
                .logEvent("crash", params);
        assertEquals(Arrays.asList("clx/crash/true"), seen);
        new SkippingEventLogger().logEvent("crash", params);
        // The skipping logger does not forward anything but leaves exactly one entry under the
        // AnalyticsBridge tag.
        assertEquals(1, messages("AnalyticsBridge").size());

        IntentDumper.dumpIntentExtras("ID", new Intent().putExtra("k", 7));
        // The dump is framed by start and end lines, with each extra shown as [key=value].
        assertEquals(Arrays.asList("Dumping Intent start", "[k=7]", "Dumping Intent end"), messages("ID"));

        // The truststore path is relative, so the test must run from the project root for the file
        // to be found.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/tls/truststore.p12")) {
            store.load(in, "standin".toCharArray());
        }
        Certificate certificate = store.getCertificate(store.aliases().nextElement());
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        // The expected fingerprint is the unpadded Base64 of the SHA-1 of the certificate's DER
        // encoding.
        assertEquals(Base64.getEncoder().withoutPadding().encodeToString(sha1),
                CertificateFingerprints.sha1Fingerprint(certificate.getEncoded()));
        // Bytes that do not parse as a certificate yield null rather than an exception.
        assertNull(CertificateFingerprints.sha1Fingerprint(new byte[]{1, 2, 3}));
    }

    /**
     * Copies a progression into a list so it can be compared with assertEquals.
     */
    private static List<Integer> ints(Iterable<Integer> progression) {
        List<Integer> out = new ArrayList<>();
        progression.forEach(out::add);
        return out;
    }

    /**
     * Gathers the messages Robolectric captured for one tag, in the order they were logged.
     */
    private static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }
}
