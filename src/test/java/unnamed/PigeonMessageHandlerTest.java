package unnamed;

import static org.junit.Assert.*;
import static unnamed.PigeonMessageHandler.*;

import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint;
import android.os.*;
import com.google.ads.interactivemedia.v3.api.*;
import java.io.*;
import java.security.PublicKey;
import java.security.cert.*;
import java.util.*;
import org.junit.*;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PigeonMessageHandlerTest {
    static final List<?> OK = Collections.singletonList(null), CMD = List.of("c", "m", "d");
    static final CompanionAdSlot.ClickListener L = new CompanionAdSlot.ClickListener() {};
    static final Class<NullPointerException> NPE = NullPointerException.class;

    static PigeonMessageHandler h(int t) { return new PigeonMessageHandler(t); }

    static List<?> call(int t, Object... a) {
        List<Object> r = new ArrayList<>();
        h(t).handleCall(Arrays.asList(a), r::add);
        assertEquals(1, r.size());
        return (List<?>) r.get(0);
    }

    static void generic(String name, String cause, List<?> r) {
        assertEquals(name, r.get(0));
        assertTrue(r.get(2).toString().startsWith("Cause: " + cause + ", Stacktrace: "));
    }

    static RuntimeException fe() { return new FlutterError("c", "m", "d"); }
    static RuntimeException pe() { return new PlatformException("c", "m", "d"); }

    static String msg(Class<? extends Throwable> c, ThrowingRunnable r) { return assertThrows(c, r).getMessage(); }

    static boolean fc(int v, String s) { return h(0).matchesFourCc(v, s.charAt(0), s.charAt(1), s.charAt(2), s.charAt(3)); }

    static Certificate cert(Object e) {
        return new Certificate("X") {
            public byte[] getEncoded() throws CertificateEncodingException {
                if (e == null) throw new CertificateEncodingException();
                if (e instanceof byte[]) return (byte[]) e;
                throw (RuntimeException) e;
            }
            public void verify(PublicKey k) {}
            public void verify(PublicKey k, String s) {}
            public String toString() { return ""; }
            public PublicKey getPublicKey() { return null; }
        };
    }

    static CompanionAdSlot slot(RuntimeException e) {
        return new CompanionAdSlot() {
            public void addClickListener(ClickListener l) { throw e; }
            public void removeClickListener(ClickListener l) { throw e; }
        };
    }

    @Test
    public void matchesFourCc() {
        assertTrue(fc(3, "COMM") && fc(4, "MLLT") && fc(2, "COM ") && fc(2, "MLL "));
        assertFalse(fc(3, "COM ") || fc(3, "MLL ") || fc(3, "TIT2") || fc(2, "MLM ") || fc(3, "CLLT"));
    }

    @Test
    public void apply() {
        try {
            byte[] b = {1, 2};
            WriterHolder.writer = (o, p) -> o.write(p.bytes);
            assertArrayEquals(b, (byte[]) h(0).apply(new Payload(b)));
            WriterHolder.writer = (o, p) -> { o.write(p.bytes, 0, 1); throw new IOException(); };
            assertArrayEquals(new byte[] {1}, (byte[]) h(0).apply(new Payload(b)));
            WriterHolder.writer = null;
            assertThrows(NPE, () -> h(0).apply(new Payload(new byte[0])));
        } finally {
            WriterHolder.writer = null;
        }
    }

    @Test
    public void isSoftwareCodec() {
        String n = "";
        for (String s : "OMX.google.a c2.android.a omx.google.a C2.android.a OMX.qcom x.OMX.google".split(" "))
            n += h(0).isSoftwareCodec(new CodecInfo(s));
        assertEquals("110000", n);
    }

    @Test
    public void createHandlers() {
        ChannelRegistration a = (ChannelRegistration) h(12).createHandlers()[0];
        assertEquals("DEFAULT16", a.channel + "" + a.value);
        assertTrue(h(3).createHandlers()[0] instanceof DefaultHandler);
    }

    @Test
    public void handleCallSuccess() {
        int[] got = {0};
        assertEquals(OK, call(25, Message.obtain(new Handler(Looper.getMainLooper(), m -> (got[0] = m.what) > 0), 7)));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, got[0]);
        BaseDisplayContainer c = new BaseDisplayContainer();
        List<?> slots = List.of();
        assertEquals(OK, call(26, c, slots));
        assertSame(slots, c.getCompanionSlots());
        byte[] enc = {9};
        assertEquals(List.of(enc), call(27, cert(enc)));
        CompanionAdSlot s = new CompanionAdSlot();
        assertEquals(OK, call(28, s, L));
        assertEquals(List.of(L), s.getClickListeners());
        assertEquals(OK, call(0, s, L));
        assertTrue(s.getClickListeners().isEmpty());
    }

    @Test
    public void handleCallFailures() {
        generic("NullPointerException", "null", call(25, Message.obtain()));
        assertEquals(CMD, call(25, Message.obtain(new Handler(Looper.getMainLooper()) {
            public boolean sendMessageAtTime(Message m, long t) { throw pe(); }
        })));
        assertEquals(CMD, call(26, new BaseDisplayContainer() {
            public void setCompanionSlots(Collection<CompanionAdSlot> s) { throw fe(); }
        }, List.of()));
        generic("RuntimeException", "java.security.cert.CertificateEncodingException", call(27, cert(null)));
        assertEquals(CMD, call(27, cert(pe())));
        assertEquals(CMD, call(28, slot(fe()), L));
        assertEquals(CMD, call(0, slot(fe()), L));
        generic("PlatformException", "null", call(0, slot(pe()), L)); // keeps FlutterError fields only
        ResponseHandler no = r -> fail();
        for (int t : new int[] {25, 26, 27, 28, 0}) {
            assertThrows(NPE, () -> h(t).handleCall(Arrays.asList(null, L), no));
            if (t == 28 || t == 0) assertThrows(NPE, () -> h(t).handleCall(Arrays.asList(slot(null), null), no));
        }
    }

    @Test
    public void handleResponse() {
        for (int t : new int[] {23, 22, 8, 0}) {
            for (Object o : new Object[] {null, "x", List.of(), List.of("a"), CMD}) h(t).handleResponse(o);
            assertThrows(IndexOutOfBoundsException.class, () -> h(t).handleResponse(List.of("c", "m")));
            // type 8 does no null checks
            if (t == 8) h(t).handleResponse(Arrays.asList(null, null, null));
            else assertThrows(NPE, () -> h(t).handleResponse(Arrays.asList(null, "m", "d")));
        }
    }

    @Test
    public void castAndThrow() {
        PerformancePoint pp = new PerformancePoint(64, 64, 30);
        assertSame(pp, asPerformancePoint(pp));
        for (ThrowingRunnable r : new ThrowingRunnable[] {() -> asMeasurementManager(pp),
                () -> asMediaMetricsManager(pp), () -> asPerformancePoint(""), PigeonMessageHandler::throwClassCast})
            assertThrows(ClassCastException.class, r);
        Class<IllegalStateException> ise = IllegalStateException.class;
        assertEquals("Source subfield 2 is present but null: o", msg(ise, () -> throwNullSubfield(2, "o")));
        assertEquals("s", msg(ise, () -> throwIllegalState("s")));
        assertEquals("a1234", msg(ise, () -> throwConcatenated("a", 1, 2, 3, 4)));
        StringBuilder sb = new StringBuilder("x");
        assertEquals("xy", msg(RuntimeException.class, () -> throwRuntime(sb, "y")));
        assertEquals("xyz1", msg(IllegalArgumentException.class, () -> throwIllegalArgument(sb, "z", 1)));
        assertEquals("xyz1", sb.toString());
        Error e = new Error();
        assertSame(e, assertThrows(IllegalArgumentException.class, () -> throwIllegalArgumentCause(e)).getCause());
    }
}
