/*
 * Robolectric tests for the static helpers in Utils, each calling one or two of them with
 * hand-built input and checking the exact output. Most of the file serves the roUd metadata
 * search: startPng, appendChunk and pngWithTextChunks build chunked bytes in a PngBytes stream,
 * ArrayExtractorInput serves them as an ExtractorInput at a chosen base position, and readRou runs
 * readRouMetadata and checks the peek cursor is left at zero. Other tests cover Kotlin name
 * mapping, email sign-in links, cache file paths, result-node combining, line lookup, ads request
 * channel setup, audio manager access from two threads, hex decoding and argument checks.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Utils.binarySearch;
import static unnamed.Utils.buildEmailLinkCredential;
import static unnamed.Utils.checkExact;
import static unnamed.Utils.combineResults;
import static unnamed.Utils.createWrapper;
import static unnamed.Utils.getAudioManager;
import static unnamed.Utils.getKotlinSimpleName;
import static unnamed.Utils.getOrCreateFile;
import static unnamed.Utils.getTempFile;
import static unnamed.Utils.hexToBytes;
import static unnamed.Utils.indexToCount;
import static unnamed.Utils.isNullOrEmpty;
import static unnamed.Utils.mapToKotlinClass;
import static unnamed.Utils.readRouMetadata;
import static unnamed.Utils.requireNonNegative;
import static unnamed.Utils.setUpAdsRequest;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Named subclass so the chunk builders can take and return the stream for chaining.
     */
    static class PngBytes extends ByteArrayOutputStream {
    }

    /**
     * In-memory ExtractorInput: peeks copy from data at peekPosition and advance it, while
     * getPosition keeps returning the base offset given at construction, so reported spans include
     * that base.
     */
    static class ArrayExtractorInput implements ExtractorInput {
        final byte[] data;
        int peekPosition;
        long position;

        ArrayExtractorInput(byte[] data, long position) {
            this.data = data;
            this.position = position;
        }

        public void resetPeekPosition() {
            peekPosition = 0;
        }

        public long getPosition() {
            return position;
        }

        public void advancePeekPosition(int length) {
            peekPosition += length;
        }

        /**
         * Copies length bytes from the peek cursor into target at offset; a read past the end
         * throws IndexOutOfBoundsException from System.arraycopy.
         */
        public void peek(int offset, int length, byte[] target) {
            System.arraycopy(data, peekPosition, target, offset, length);
            peekPosition += length;
        }

        /**
         * Reports end of input only when allowed and the cursor is already at or past the end; a
         * read that starts inside data but runs past it still throws.
         */
        public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) {
            if (allowEndOfInput && peekPosition >= data.length) {
                return false;
            }
            peek(offset, length, target);
            return true;
        }
    }

    static PngBytes startPng() {
        PngBytes png = new PngBytes();
        png.writeBytes(MetadataSpan.PNG_SIGNATURE);
        return png;
    }

    // length field, type, then byteCount data bytes with firstByte first
    static PngBytes appendChunk(PngBytes png, long lengthField, String type, int byteCount, int firstByte) {
        // Allocates 8 header bytes plus byteCount, so each chunk takes exactly 8 + byteCount
        // bytes; bytes after firstByte stay zero, and the length is cast to int, so 0x80000000L is
        // written as a negative value.
        png.writeBytes(ByteBuffer.allocate(8 + byteCount).putInt((int) lengthField).put(type.getBytes())
                .put((byte) firstByte).array());
        return png;
    }

    static PngBytes appendRouChunk(PngBytes png) {
        // Length 2 with two bytes after the header, the first being 0; a first byte of 1 is
        // rejected in rouRules.
        return appendChunk(png, 2, "roUd", 2, 0);
    }

    /**
     * Each tEXt chunk has length 0 and takes 12 bytes, and one roUd chunk follows the last of
     * them.
     */
    static PngBytes pngWithTextChunks(int count) {
        PngBytes png = startPng();
        while (count-- > 0) {
            appendChunk(png, 0, "tEXt", 4, 0);
        }
        return appendRouChunk(png);
    }

    /**
     * Starts the peek cursor at 3, and the finally block requires it back at 0 whether
     * readRouMetadata returns or throws.
     */
    static MetadataSpan readRou(PngBytes png, long position) throws Exception {
        ArrayExtractorInput input = new ArrayExtractorInput(png.toByteArray(), position);
        input.peekPosition = 3;
        try {
            return readRouMetadata(input);
        } finally {
            assertEquals(0, input.peekPosition);
        }
    }

    /**
     * Compares start and end as one string so a failure shows both numbers.
     */
    static void assertSpan(long start, long end, MetadataSpan span) {
        assertEquals(start + "-" + end, span.start + "-" + span.end);
    }

    static void assertRouRejected(PngBytes png) {
        assertThrows(ParserException.class, () -> readRou(png, 0));
    }

    static String[] strings(String... values) {
        return values;
    }

    @Test
    public void kotlinNames() {
        assertEquals("kotlin.Int", mapToKotlinClass("int"));
        assertEquals("kotlin.collections.Map.Entry", mapToKotlinClass("java.util.Map$Entry"));
    }

    @Test
    public void kotlinSimpleNames() {
        List<String> names = new ArrayList<>();
        String[] primitives = "boolean byte char short int float long double".split(" ");
        String[] boxes = "Boolean Byte Character Short Integer Float Long Double".split(" ");
        // Each primitive must map to the same Kotlin class as its box, such as int and
        // java.lang.Integer.
        for (int i = 0; i < 8; i++) {
            assertEquals(mapToKotlinClass(primitives[i]), mapToKotlinClass("java.lang." + boxes[i]));
            names.add(primitives[i]);
            names.add("java.lang." + boxes[i]);
        }
        String langClasses = "Object Number String CharSequence Throwable Cloneable Comparable Enum Iterable"
                + " annotation.Annotation";
        for (String langClass : langClasses.split(" ")) {
            names.add("java.lang." + langClass);
        }
        for (String utilClass : "Collection Iterator ListIterator List Map Set Map$Entry".split(" ")) {
            names.add("java.util." + utilClass);
        }
        for (String companion : "Boolean Byte Char Short Int Long Float Double String Enum".split(" ")) {
            names.add("kotlin.jvm.internal." + companion + "CompanionObject");
        }
        // Function0 through Function22, 23 names in all.
        for (int arity = 0; arity <= 22; arity++) {
            names.add("kotlin.jvm.functions.Function" + arity);
        }
        // Each simple name must equal the text after the last dot of the mapped class, e.g.
        // kotlin.collections.Map.Entry gives Entry; the name is the failure message.
        for (String name : names) {
            String kotlinClass = mapToKotlinClass(name);
            assertEquals(name, kotlinClass.substring(kotlinClass.lastIndexOf('.') + 1), getKotlinSimpleName(name));
        }
        // java.lang.Void has no mapping, so both calls return null.
        assertNull(mapToKotlinClass("java.lang.Void"));
        assertNull(getKotlinSimpleName("java.lang.Void"));
    }

    static final String SIGN_IN_LINK = "https://a.example/x?mode=signIn&oobCode=c&apiKey=k";

    @Test
    public void emailLinkCredential() {
        EmailCredential credential = buildEmailLinkCredential("key", SIGN_IN_LINK);
        assertEquals("key", credential.apiKey);
        // assertSame shows the link string is stored as the same object it was given.
        assertSame(SIGN_IN_LINK, credential.actionCodeUrl);
    }

    @Test
    public void emailLinkRejects() {
        // A resetPassword or unknown mode, a missing oobCode, a mailto link, an empty string and
        // null must all yield null instead of a credential.
        String[] links = strings(SIGN_IN_LINK.replace("signIn", "resetPassword"), SIGN_IN_LINK.replace("signIn", "x"),
                SIGN_IN_LINK.replace("oobCode", "x"), "mailto:a@b.c", "", null);
        for (String link : links) {
            // The link is the assertion message, so a failure names which input got through.
            assertNull(link, buildEmailLinkCredential("key", link));
        }
    }

    @Test
    public void cacheFiles() throws Exception {
        File tempDir = Files.createTempDirectory("c").toFile();
        File folder = new File(tempDir, "f");
        File cached = new File(folder, "a");
        // folder starts out as a plain file, not a directory.
        assertTrue(folder.createNewFile());
        // getOrCreateFile returns folder/a, and the next check shows folder became a directory
        // while a itself was not created.
        assertEquals(cached, getOrCreateFile(folder.getPath(), "a"));
        assertTrue(folder.isDirectory() && !cached.exists() && cached.createNewFile());
        // getTempFile appends .temp to the name and leaves the existing file in the folder in
        // place.
        assertEquals(new File(folder, "clip.temp"), getTempFile(folder.getPath(), "clip"));
        assertTrue(cached.exists());
        // The missing parents n and m are created as directories.
        assertTrue(getTempFile(tempDir + "/n/m", "x").getParentFile().isDirectory());
    }

    @Test
    public void rouSpan() throws Exception {
        // With the 8-byte signature and an IHDR chunk of 8 + 17 = 25 bytes, roUd starts at 33 and
        // its data at 41; the span starts one byte later at 42 and runs length - 1 = 100 bytes to
        // 142.
        assertSpan(42, 142, readRou(appendChunk(appendChunk(startPng(), 13, "IHDR", 17, 0), 101, "roUd", 105, 0), 0));
    }

    @Test
    public void rouRules() throws Exception {
        // Bytes that do not begin with the signature, or no bytes at all, give null.
        assertNull(readRou(appendChunk(new PngBytes(), 13, "IHDR", 17, 0), 0));
        assertNull(readRou(new PngBytes(), 0));
        // An IEND chunk before roUd ends the search with null.
        assertNull(readRou(appendRouChunk(appendChunk(startPng(), 0, "IEND", 4, 0)), 0));
        // The base position is added: 1000 + 8 + 8 + 1 = 1017, and length 2 gives a one-byte span.
        assertSpan(1017, 1018, readRou(appendRouChunk(startPng()), 1000));
        // A first data byte of 1 is rejected, and so is a roUd length of 1.
        assertRouRejected(appendChunk(startPng(), 2, "roUd", 2, 1));
        assertRouRejected(appendChunk(startPng(), 1, "roUd", 2, 0));
        // 127 tEXt chunks put roUd at 8 + 127 × 12 = 1532, so the span is 1541 to 1542; a 128th
        // tEXt chunk gets the file rejected.
        assertSpan(1541, 1542, readRou(pngWithTextChunks(127), 0));
        assertRouRejected(pngWithTextChunks(128));
        // 8 + 65507 + 12 + 9 = 65536
        assertSpan(65536, 65537, readRou(appendRouChunk(appendChunk(startPng(), 65507, "tEXt", 65511, 0)), 0));
        // One more length byte would move the span start to 65537, past the accepted 65536, and
        // the file is rejected.
        assertRouRejected(appendRouChunk(appendChunk(startPng(), 65508, "tEXt", 65512, 0)));
        // This length reads back as a negative int and the file is rejected.
        assertRouRejected(appendChunk(startPng(), 0x80000000L, "tEXt", 4, 0));
    }

    @Test
    public void combine() {
        ResultNode leafX = new ResultNode();
        ResultNode leafY = new ResultNode();
        ResultNode combined = new ResultNode();
        Map<String, ResultNode> children = Map.of("x", leafX, "y", leafY);
        // With no combined node, null or empty names give null, a single name returns that child
        // itself, and several names build a node whose children follow the name order, with null
        // for the unknown z.
        assertNull(combineResults(null, null, children));
        assertNull(combineResults(null, strings(), children));
        assertSame(leafX, combineResults(null, strings("x"), children));
        assertEquals(Arrays.asList(leafY, null, leafX), combineResults(null, strings("y", "z", "x"), children).children);
        // Given a combined node, each call returns it and appends the named children: nothing,
        // then x, then y and x, leaving x, y, x.
        assertSame(combined, combineResults(combined, null, children));
        assertSame(combined, combineResults(combined, strings("x"), children));
        assertSame(combined, combineResults(combined, strings("y", "x"), children));
        assertEquals(List.of(leafX, leafY, leafX), combined.children);
    }

    @Test
    public void binarySearchLines() {
        // Offsets 0, 5, 10 and 15 with three line slots; each expected digit is the count of
        // offsets not above the index, so 4 gives 1, 6 gives 2, -1 gives 0 and 0 gives 1, while 20
        // gives 3 rather than 4.
        LineOffsets lines = new LineOffsets(new int[] {0, 5, 10, 15}, new String[3]);
        String found = "";
        for (int index : new int[] {4, 6, -1, 0, 20}) {
            found += binarySearch(lines, index);
        }
        assertEquals("12013", found);
    }

    @Test
    public void adsRequest() throws Exception {
        // The messenger is the map's put, so each registration made by setUpAdsRequest lands in
        // handlers keyed by its channel name.
        Map<String, CallHandler> handlers = new HashMap<>();
        BinaryMessenger messenger = handlers::put;
        setUpAdsRequest(messenger, new ApiHandler(() -> null));
        Object[] propertiesAndValues = {"AdTagUrl", "u", "ContentProgressProvider", new ContentProgressProvider() {},
                "AdWillAutoPlay", true, "AdWillPlayMuted", true, "AdsResponse", "r", "ContentDuration", 1.5,
                "ContentKeywords", List.of("k"), "ContentTitle", "t", "ContinuousPlayback", true,
                "LiveStreamPrefetchSeconds", 2.5, "VastLoadTimeout", 3.5};
        // Eleven property and value pairs, stepped two at a time through the 22 entries.
        for (int i = 0; i < 22; i += 2) {
            Object property = propertiesAndValues[i];
            Object value = propertiesAndValues[i + 1];
            AdsRequest request = new AdsRequest();
            List<Object> replies = new ArrayList<>();
            handlers.get("dev.flutter.pigeon.interactive_media_ads.AdsRequest.set" + property)
                    .handleCall(Arrays.asList(request, value), replies::add);
            // Exactly one reply, holding a single null, the success form of a void call.
            assertEquals("[[null]]", replies.toString());
            Object readBack = null;
            // Reads the value back through the getter named get or is plus the property, and
            // compares string forms so numbers, booleans and lists match.
            for (Method method : AdsRequest.class.getMethods()) {
                if (method.getName().matches("(get|is)" + property)) {
                    readBack = method.invoke(request);
                }
            }
            assertEquals(value.toString(), String.valueOf(readBack));
        }
        // Registering again with a null api replaces each of the same 11 channels with a null
        // handler, so the map size stays 11.
        setUpAdsRequest(messenger, null);
        assertEquals(11, handlers.size());
        assertTrue(handlers.values().stream().allMatch(Objects::isNull));
    }

    @Test
    public void audioManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Object expected = context.getSystemService(Context.AUDIO_SERVICE);
        Object[] fromOtherThread = {null};
        // On the test thread the helper must return the context's own audio service.
        assertSame(expected, getAudioManager(context));
        HandlerThread thread = new HandlerThread("a");
        thread.start();
        CountDownLatch done = new CountDownLatch(1);
        // Calls again on a HandlerThread and waits up to 9 seconds on the latch, so the same
        // instance must come back from another thread too.
        new Handler(thread.getLooper()).post(() -> {
            fromOtherThread[0] = getAudioManager(context);
            done.countDown();
        });
        assertTrue(done.await(9, TimeUnit.SECONDS));
        thread.quit();
        assertSame(expected, fromOtherThread[0]);
    }

    @Test
    public void hexDecoding() {
        // Hex digits in either case decode in pairs, so 0a gives 10 and FF gives -1 as a byte.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, hexToBytes("0aFF"));
        assertEquals(0, hexToBytes("").length);
        // An odd length or a non-hex digit in either position gives null, while null input throws.
        assertNull(hexToBytes("0aF"));
        assertNull(hexToBytes("g0"));
        assertNull(hexToBytes("0g"));
        assertThrows(NullPointerException.class, () -> hexToBytes(null));
    }

    @Test
    public void counts() {
        for (int index = -1; index < 8; index++) {
            // Indexes 0 to 5 map to index + 2, e.g. 3 gives 5; -1, 6 and 7 all give 8.
            assertEquals(index < 0 || index > 5 ? 8 : index + 2, indexToCount(index));
        }
    }

    @Test
    public void checks() {
        requireNonNegative(0, "s");
        // The message shows the name and the rejected value.
        assertEquals("size (-1) must be >= 0",
                assertThrows(IllegalArgumentException.class, () -> requireNonNegative(-1, "size")).getMessage());
        checkExact(true);
        assertThrows(ArithmeticException.class, () -> checkExact(false));
        assertTrue(isNullOrEmpty(null) && isNullOrEmpty(""));
        // A lone space counts as non-empty, so the check does no trimming.
        assertFalse(isNullOrEmpty(" "));
    }

    @Test
    public void wrapper() {
        ByteSource source = new ByteSource() {};
        Wrapper wrapper = createWrapper(source, "p");
        // The source is held one level down, inside wrapper.source.
        assertSame(source, wrapper.source.source);
        assertEquals("p", wrapper.name);
    }
}
