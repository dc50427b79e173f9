package unnamed;

import static org.junit.Assert.*;
import static unnamed.Utils.*;

import android.content.Context;
import android.os.*;
import com.google.ads.interactivemedia.v3.api.*;
import com.google.ads.interactivemedia.v3.api.player.*;
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    static class B extends ByteArrayOutputStream {}

    static class In implements ExtractorInput {
        final byte[] d; int p; long pos;
        In(byte[] d, long pos) { this.d = d; this.pos = pos; }
        public void resetPeekPosition() { p = 0; }
        public long getPosition() { return pos; }
        public void advancePeekPosition(int n) { p += n; }
        public void peek(int o, int n, byte[] t) { System.arraycopy(d, p, t, o, n); p += n; }
        public boolean peekFully(byte[] t, int o, int n, boolean e) {
            if (e && p >= d.length) return false;
            peek(o, n, t);
            return true;
        }
    }

    static B png() {
        B o = new B();
        o.writeBytes(MetadataSpan.PNG_SIGNATURE);
        return o;
    }

    // length field, type, then n data bytes with b0 first
    static B ch(B o, long len, String t, int n, int b0) {
        o.writeBytes(ByteBuffer.allocate(8 + n).putInt((int) len).put(t.getBytes()).put((byte) b0).array());
        return o;
    }

    static B rd(B o) { return ch(o, 2, "roUd", 2, 0); }

    static B many(int k) {
        B o = png();
        while (k-- > 0) ch(o, 0, "tEXt", 4, 0);
        return rd(o);
    }

    static MetadataSpan rou(B o, long pos) throws Exception {
        In in = new In(o.toByteArray(), pos);
        in.p = 3;
        try {
            return readRouMetadata(in);
        } finally {
            assertEquals(0, in.p);
        }
    }

    static void span(long s, long e, MetadataSpan m) { assertEquals(s + "-" + e, m.start + "-" + m.end); }
    static void bad(B o) { assertThrows(ParserException.class, () -> rou(o, 0)); }
    static String[] a(String... s) { return s; }

    @Test
    public void kotlinNames() {
        assertEquals("kotlin.Int", mapToKotlinClass("int"));
        assertEquals("kotlin.collections.Map.Entry", mapToKotlinClass("java.util.Map$Entry"));
    }

    @Test
    public void kotlinSimpleNames() {
        List<String> n = new ArrayList<>();
        String[] p = "boolean byte char short int float long double".split(" "),
                b = "Boolean Byte Character Short Integer Float Long Double".split(" ");
        for (int i = 0; i < 8; i++) {
            assertEquals(mapToKotlinClass(p[i]), mapToKotlinClass("java.lang." + b[i]));
            n.add(p[i]);
            n.add("java.lang." + b[i]);
        }
        for (String s : "Object Number String CharSequence Throwable Cloneable Comparable Enum Iterable annotation.Annotation".split(" ")) n.add("java.lang." + s);
        for (String s : "Collection Iterator ListIterator List Map Set Map$Entry".split(" ")) n.add("java.util." + s);
        for (String s : "Boolean Byte Char Short Int Long Float Double String Enum".split(" ")) n.add("kotlin.jvm.internal." + s + "CompanionObject");
        for (int i = 0; i <= 22; i++) n.add("kotlin.jvm.functions.Function" + i);
        for (String s : n) {
            String k = mapToKotlinClass(s);
            assertEquals(s, k.substring(k.lastIndexOf('.') + 1), getKotlinSimpleName(s));
        }
        assertNull(mapToKotlinClass("java.lang.Void"));
        assertNull(getKotlinSimpleName("java.lang.Void"));
    }

    static final String LINK = "https://a.example/x?mode=signIn&oobCode=c&apiKey=k";

    @Test
    public void emailLinkCredential() {
        EmailCredential c = buildEmailLinkCredential("key", LINK);
        assertEquals("key", c.apiKey);
        assertSame(LINK, c.actionCodeUrl);
    }

    @Test
    public void emailLinkRejects() {
        for (String u : a(LINK.replace("signIn", "resetPassword"), LINK.replace("signIn", "x"), LINK.replace("oobCode", "x"), "mailto:a@b.c", "", null))
            assertNull(u, buildEmailLinkCredential("key", u));
    }

    @Test
    public void cacheFiles() throws Exception {
        File d = Files.createTempDirectory("c").toFile(), f = new File(d, "f"), a = new File(f, "a");
        assertTrue(f.createNewFile());
        assertEquals(a, getOrCreateFile(f.getPath(), "a"));
        assertTrue(f.isDirectory() && !a.exists() && a.createNewFile());
        assertEquals(new File(f, "clip.temp"), getTempFile(f.getPath(), "clip"));
        assertTrue(a.exists());
        assertTrue(getTempFile(d + "/n/m", "x").getParentFile().isDirectory());
    }

    @Test
    public void rouSpan() throws Exception {
        span(42, 142, rou(ch(ch(png(), 13, "IHDR", 17, 0), 101, "roUd", 105, 0), 0));
    }

    @Test
    public void rouRules() throws Exception {
        assertNull(rou(ch(new B(), 13, "IHDR", 17, 0), 0));
        assertNull(rou(new B(), 0));
        assertNull(rou(rd(ch(png(), 0, "IEND", 4, 0)), 0));
        span(1017, 1018, rou(rd(png()), 1000));
        bad(ch(png(), 2, "roUd", 2, 1));
        bad(ch(png(), 1, "roUd", 2, 0));
        span(1541, 1542, rou(many(127), 0));
        bad(many(128));
        // 8 + 65507 + 12 + 9 = 65536
        span(65536, 65537, rou(rd(ch(png(), 65507, "tEXt", 65511, 0)), 0));
        bad(rd(ch(png(), 65508, "tEXt", 65512, 0)));
        bad(ch(png(), 0x80000000L, "tEXt", 4, 0));
    }

    @Test
    public void combine() {
        ResultNode x = new ResultNode(), y = new ResultNode(), n = new ResultNode();
        Map<String, ResultNode> m = Map.of("x", x, "y", y);
        assertNull(combineResults(null, null, m));
        assertNull(combineResults(null, a(), m));
        assertSame(x, combineResults(null, a("x"), m));
        assertEquals(Arrays.asList(y, null, x), combineResults(null, a("y", "z", "x"), m).children);
        assertSame(n, combineResults(n, null, m));
        assertSame(n, combineResults(n, a("x"), m));
        assertSame(n, combineResults(n, a("y", "x"), m));
        assertEquals(List.of(x, y, x), n.children);
    }

    @Test
    public void binarySearchLines() {
        LineOffsets l = new LineOffsets(new int[] {0, 5, 10, 15}, new String[3]);
        String r = "";
        for (int i : new int[] {4, 6, -1, 0, 20}) r += binarySearch(l, i);
        assertEquals("12013", r);
    }

    @Test
    public void adsRequest() throws Exception {
        Map<String, CallHandler> m = new HashMap<>();
        BinaryMessenger mn = m::put;
        setUpAdsRequest(mn, new ApiHandler((CodecProvider) () -> null));
        Object[] c = {"AdTagUrl", "u", "ContentProgressProvider", new ContentProgressProvider() {},
                "AdWillAutoPlay", true, "AdWillPlayMuted", true, "AdsResponse", "r", "ContentDuration", 1.5,
                "ContentKeywords", List.of("k"), "ContentTitle", "t", "ContinuousPlayback", true,
                "LiveStreamPrefetchSeconds", 2.5, "VastLoadTimeout", 3.5};
        for (int i = 0; i < 22; i += 2) {
            AdsRequest q = new AdsRequest();
            List<Object> r = new ArrayList<>();
            m.get("dev.flutter.pigeon.interactive_media_ads.AdsRequest.set" + c[i]).handleCall(Arrays.asList(q, c[i + 1]), r::add);
            assertEquals("[[null]]", r.toString());
            Object got = null;
            for (var x : AdsRequest.class.getMethods()) if (x.getName().matches("(get|is)" + c[i])) got = x.invoke(q);
            assertEquals(c[i + 1].toString(), String.valueOf(got));
        }
        setUpAdsRequest(mn, null);
        assertEquals(11, m.size());
        assertTrue(m.values().stream().allMatch(Objects::isNull));
    }

    @Test
    public void audioManager() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Object want = ctx.getSystemService(Context.AUDIO_SERVICE), r[] = {null};
        assertSame(want, getAudioManager(ctx));
        HandlerThread t = new HandlerThread("a");
        t.start();
        CountDownLatch l = new CountDownLatch(1);
        new Handler(t.getLooper()).post(() -> { r[0] = getAudioManager(ctx); l.countDown(); });
        assertTrue(l.await(9, TimeUnit.SECONDS));
        t.quit();
        assertSame(want, r[0]);
    }

    @Test
    public void hexDecoding() {
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, hexToBytes("0aFF"));
        assertEquals(0, hexToBytes("").length);
        assertNull(hexToBytes("0aF"));
        assertNull(hexToBytes("g0"));
        assertNull(hexToBytes("0g"));
        assertThrows(NullPointerException.class, () -> hexToBytes(null));
    }

    @Test
    public void counts() {
        for (int i = -1; i < 8; i++) assertEquals(i < 0 || i > 5 ? 8 : i + 2, indexToCount(i));
    }

    @Test
    public void checks() {
        requireNonNegative(0, "s");
        assertEquals("size (-1) must be >= 0", assertThrows(IllegalArgumentException.class, () -> requireNonNegative(-1, "size")).getMessage());
        checkExact(true);
        assertThrows(ArithmeticException.class, () -> checkExact(false));
        assertTrue(isNullOrEmpty(null) && isNullOrEmpty(""));
        assertFalse(isNullOrEmpty(" "));
    }

    @Test
    public void wrapper() {
        ByteSource s = new ByteSource() {};
        Wrapper w = createWrapper(s, "p");
        assertSame(s, w.source.source);
        assertEquals("p", w.name);
    }
}
