/*
 * Robolectric tests drive PigeonMessageHandler instances, each built from an integer type that
 * picks which behaviour handleCall, handleResponse and the other instance methods run. Calls go
 * through reply, which passes the arguments as a list with a reply callback and requires exactly
 * one reply. That reply is VOID_REPLY on success, a list holding a returned value, or a
 * three-element error list. Exceptions carrying code, message and details come back as
 * ERROR_REPLY, while other exceptions become generic errors checked by assertGenericError. The
 * static cast and throw helpers are checked for exception type and message, and apply is driven
 * through the shared static WriterHolder.writer, which its test resets afterwards.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.PigeonMessageHandler.asMeasurementManager;
import static unnamed.PigeonMessageHandler.asMediaMetricsManager;
import static unnamed.PigeonMessageHandler.asPerformancePoint;
import static unnamed.PigeonMessageHandler.throwConcatenated;
import static unnamed.PigeonMessageHandler.throwIllegalArgument;
import static unnamed.PigeonMessageHandler.throwIllegalArgumentCause;
import static unnamed.PigeonMessageHandler.throwIllegalState;
import static unnamed.PigeonMessageHandler.throwNullSubfield;
import static unnamed.PigeonMessageHandler.throwRuntime;

import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.ads.interactivemedia.v3.api.BaseDisplayContainer;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PigeonMessageHandlerTest {
    /**
     * Reply for a call that succeeds without a value: a one-element list holding null, built with
     * singletonList because List.of rejects null elements.
     */
    static final List<?> VOID_REPLY = Collections.singletonList(null);
    /**
     * Matches the code, message and details that flutterError and platformException both use, so
     * equality shows all three fields were copied into the reply.
     */
    static final List<?> ERROR_REPLY = List.of("c", "m", "d");
    /**
     * One shared listener instance, so adding and removing it on a slot can be checked against the
     * same object.
     */
    static final CompanionAdSlot.ClickListener CLICK_LISTENER = new CompanionAdSlot.ClickListener() {};

    /**
     * Each call constructs its own handler object for the given type.
     */
    static PigeonMessageHandler handlerOfType(int type) {
        return new PigeonMessageHandler(type);
    }

    /**
     * Passes the varargs as the call's argument list and collects replies into a local list; the
     * size check fails the test if handleCall has replied zero times or more than once by the time
     * it returns.
     */
    static List<?> reply(int type, Object... message) {
        List<Object> replies = new ArrayList<>();
        handlerOfType(type).handleCall(Arrays.asList(message), replies::add);
        assertEquals(1, replies.size());
        return (List<?>) replies.get(0);
    }

    /**
     * Generic errors are recognised by the exception's simple name in slot 0 and by details in
     * slot 2 that start with the cause's string form and a stacktrace; slot 1, the message, is not
     * checked.
     */
    static void assertGenericError(String exceptionName, String cause, List<?> errorReply) {
        assertEquals(exceptionName, errorReply.get(0));
        assertTrue(errorReply.get(2).toString().startsWith("Cause: " + cause + ", Stacktrace: "));
    }

    static RuntimeException flutterError() {
        return new FlutterError("c", "m", "d");
    }

    static RuntimeException platformException() {
        return new PlatformException("c", "m", "d");
    }

    /**
     * Asserts the action throws the expected type and hands back only its message for comparison.
     */
    static String thrownMessage(Class<? extends Throwable> expected, ThrowingRunnable action) {
        return assertThrows(expected, action).getMessage();
    }

    /**
     * Splits the four-character id into separate chars for matchesFourCc; three-character ids are
     * padded by the caller with a trailing space.
     */
    static boolean fourCcMatches(int majorVersion, String id) {
        return handlerOfType(0).matchesFourCc(majorVersion, id.charAt(0), id.charAt(1), id.charAt(2), id.charAt(3));
    }

    /**
     * Certificate stub whose getEncoded outcome is chosen by the argument: null throws the checked
     * CertificateEncodingException, a byte array is returned as is, and anything else must be a
     * RuntimeException and is thrown; the remaining members only satisfy the abstract class.
     */
    static Certificate certificate(Object encodedOrFailure) {
        return new Certificate("X") {
            public byte[] getEncoded() throws CertificateEncodingException {
                if (encodedOrFailure == null) {
                    throw new CertificateEncodingException();
                }
                if (encodedOrFailure instanceof byte[]) {
                    return (byte[]) encodedOrFailure;
                }
                throw (RuntimeException) encodedOrFailure;
            }

            public void verify(PublicKey key) {
            }

            public void verify(PublicKey key, String sigProvider) {
            }

            public String toString() {
                return "";
            }

            public PublicKey getPublicKey() {
                return null;
            }
        };
    }

    /**
     * Slot whose add and remove both throw the given exception; passing null makes each throw a
     * NullPointerException, as throwing null does in Java.
     */
    static CompanionAdSlot failingSlot(RuntimeException failure) {
        return new CompanionAdSlot() {
            public void addClickListener(ClickListener listener) {
                throw failure;
            }

            public void removeClickListener(ClickListener listener) {
                throw failure;
            }
        };
    }

    @Test
    public void matchesFourCc() {
        // Version 3 accepts COMM, version 4 accepts MLLT, and version 2 accepts their first three
        // characters followed by a space.
        assertTrue(fourCcMatches(3, "COMM") && fourCcMatches(4, "MLLT") && fourCcMatches(2, "COM ") && fourCcMatches(2, "MLL "));
        // The padded three-character forms fail under version 3, and other ids fail under versions
        // 3 and 2, so a match needs both the right version and every character.
        assertFalse(fourCcMatches(3, "COM ") || fourCcMatches(3, "MLL ") || fourCcMatches(3, "TIT2")
                || fourCcMatches(2, "MLM ") || fourCcMatches(3, "CLLT"));
    }

    @Test
    public void apply() {
        // The finally block puts the static writer back to null so a lambda set here cannot carry
        // into other tests.
        try {
            byte[] bytes = {1, 2};
            WriterHolder.writer = (out, payload) -> out.write(payload.bytes);
            assertArrayEquals(bytes, (byte[]) handlerOfType(0).apply(new Payload(bytes)));
            // This writer emits one byte and then fails; apply still returns that byte, so the
            // IOException does not reach the caller and output written before it is kept.
            WriterHolder.writer = (out, payload) -> {
                out.write(payload.bytes, 0, 1);
                throw new IOException();
            };
            assertArrayEquals(new byte[] {1}, (byte[]) handlerOfType(0).apply(new Payload(bytes)));
            // With no writer set, apply throws a NullPointerException even for an empty payload.
            WriterHolder.writer = null;
            assertThrows(NullPointerException.class, () -> handlerOfType(0).apply(new Payload(new byte[0])));
        } finally {
            WriterHolder.writer = null;
        }
    }

    @Test
    public void isSoftwareCodec() {
        String results = "";
        // Expected 110000: only names beginning OMX.google or c2.android in exactly that case
        // count, so lowercase omx, uppercase C2, OMX.qcom and a match in the middle of the name
        // all give false.
        for (String name : "OMX.google.a c2.android.a omx.google.a C2.android.a OMX.qcom x.OMX.google".split(" ")) {
            results += handlerOfType(0).isSoftwareCodec(new CodecInfo(name));
        }
        assertEquals("110000", results);
    }

    @Test
    public void createHandlers() {
        // Type 12 yields a ChannelRegistration first, whose channel and value joined read
        // DEFAULT16; type 3 yields a DefaultHandler first.
        ChannelRegistration registration = (ChannelRegistration) handlerOfType(12).createHandlers()[0];
        assertEquals("DEFAULT16", registration.channel + "" + registration.value);
        assertTrue(handlerOfType(3).createHandlers()[0] instanceof DefaultHandler);
    }

    @Test
    public void handleCallSuccess() {
        // One-element array so the lambda can record which message the main looper delivered;
        // returning true only for a positive what.
        int[] handledWhat = {0};
        Handler mainHandler = new Handler(Looper.getMainLooper(), message -> (handledWhat[0] = message.what) > 0);
        // Type 25 replies success while the message is still queued; its callback runs only once
        // idle() drains the main looper, after which what is 7.
        assertEquals(VOID_REPLY, reply(25, Message.obtain(mainHandler, 7)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, handledWhat[0]);
        BaseDisplayContainer container = new BaseDisplayContainer();
        List<?> slots = List.of();
        // Type 26 stores the list as the container's companion slots; assertSame shows the very
        // same list object is kept.
        assertEquals(VOID_REPLY, reply(26, container, slots));
        assertSame(slots, container.getCompanionSlots());
        byte[] encoded = {9};
        // Type 27 replies with the encoded bytes; List.equals compares arrays by identity, so this
        // passes only if the reply holds the stub's own array.
        assertEquals(List.of(encoded), reply(27, certificate(encoded)));
        CompanionAdSlot slot = new CompanionAdSlot();
        // Type 28 adds the listener to the slot, and type 0 then removes it, leaving the list
        // empty.
        assertEquals(VOID_REPLY, reply(28, slot, CLICK_LISTENER));
        assertEquals(List.of(CLICK_LISTENER), slot.getClickListeners());
        assertEquals(VOID_REPLY, reply(0, slot, CLICK_LISTENER));
        assertTrue(slot.getClickListeners().isEmpty());
    }

    @Test
    public void handleCallFailures() {
        // Message.obtain() has no target handler, so sending it throws NullPointerException inside
        // the call, which comes back as a generic error reply whose cause prints as null.
        assertGenericError("NullPointerException", "null", reply(25, Message.obtain()));
        // Overriding sendMessageAtTime makes the send itself throw, showing type 25 keeps all
        // three fields of a PlatformException.
        assertEquals(ERROR_REPLY, reply(25, Message.obtain(new Handler(Looper.getMainLooper()) {
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                throw platformException();
            }
        })));
        // A container whose setter throws shows type 26 keeps all three fields of a FlutterError.
        assertEquals(ERROR_REPLY, reply(26, new BaseDisplayContainer() {
            public void setCompanionSlots(Collection<CompanionAdSlot> slots) {
                throw flutterError();
            }
        }, List.of()));
        // The checked encoding exception reaches the reply wrapped in a RuntimeException, with the
        // cause printed as its class name since it has no message.
        assertGenericError("RuntimeException", "java.security.cert.CertificateEncodingException", reply(27, certificate(null)));
        // Type 27 also keeps all three fields of a thrown PlatformException.
        assertEquals(ERROR_REPLY, reply(27, certificate(platformException())));
        // Both listener types, 28 and 0, keep all three fields of a FlutterError thrown by the
        // slot.
        assertEquals(ERROR_REPLY, reply(28, failingSlot(flutterError()), CLICK_LISTENER));
        assertEquals(ERROR_REPLY, reply(0, failingSlot(flutterError()), CLICK_LISTENER));
        // keeps FlutterError fields only
        assertGenericError("PlatformException", "null", reply(0, failingSlot(platformException()), CLICK_LISTENER));
        // Any reply fails the test, so the following calls must throw straight out of handleCall
        // instead of replying.
        ResponseHandler unexpectedReply = response -> fail();
        // For each type, a null first argument escapes as a NullPointerException rather than
        // becoming an error reply, unlike the NullPointerException from the targetless message
        // above.
        for (int type : new int[] {25, 26, 27, 28, 0}) {
            assertThrows(NullPointerException.class,
                    () -> handlerOfType(type).handleCall(Arrays.asList(null, CLICK_LISTENER), unexpectedReply));
            // For the two listener types, a null listener also escapes handleCall as a
            // NullPointerException with no reply.
            if (type == 28 || type == 0) {
                assertThrows(NullPointerException.class,
                        () -> handlerOfType(type).handleCall(Arrays.asList(failingSlot(null), null), unexpectedReply));
            }
        }
    }

    @Test
    public void handleResponse() {
        // Null, a string, an empty list, a one-element list and a full three-element error list
        // all return normally, yet a two-element list throws IndexOutOfBoundsException.
        for (int type : new int[] {23, 22, 8, 0}) {
            for (Object response : new Object[] {null, "x", List.of(), List.of("a"), ERROR_REPLY}) {
                handlerOfType(type).handleResponse(response);
            }
            assertThrows(IndexOutOfBoundsException.class, () -> handlerOfType(type).handleResponse(List.of("c", "m")));
            // type 8 does no null checks
            if (type == 8) {
                handlerOfType(type).handleResponse(Arrays.asList(null, null, null));
            } else {
                // A three-element list with a null code throws NullPointerException for every type
                // here except 8.
                assertThrows(NullPointerException.class,
                        () -> handlerOfType(type).handleResponse(Arrays.asList(null, "m", "d")));
            }
        }
    }

    @Test
    public void castAndThrow() {
        // A real PerformancePoint checks the identity cast and also serves as wrongly typed input
        // for the two manager casts.
        PerformancePoint point = new PerformancePoint(64, 64, 30);
        assertSame(point, asPerformancePoint(point));
        ThrowingRunnable[] badCasts = {() -> asMeasurementManager(point), () -> asMediaMetricsManager(point),
                () -> asPerformancePoint(""), PigeonMessageHandler::throwClassCast};
        for (ThrowingRunnable badCast : badCasts) {
            assertThrows(ClassCastException.class, badCast);
        }
        Class<IllegalStateException> illegalState = IllegalStateException.class;
        // The index and trailing text are placed into a fixed message.
        assertEquals("Source subfield 2 is present but null: o", thrownMessage(illegalState, () -> throwNullSubfield(2, "o")));
        assertEquals("s", thrownMessage(illegalState, () -> throwIllegalState("s")));
        // The string and each int are joined with no separator.
        assertEquals("a1234", thrownMessage(illegalState, () -> throwConcatenated("a", 1, 2, 3, 4)));
        // One builder is shared: throwRuntime appends y, then throwIllegalArgument appends z and
        // 1, so both the second message and the builder itself read xyz1, showing the passed
        // builder is written to.
        StringBuilder builder = new StringBuilder("x");
        assertEquals("xy", thrownMessage(RuntimeException.class, () -> throwRuntime(builder, "y")));
        assertEquals("xyz1", thrownMessage(IllegalArgumentException.class, () -> throwIllegalArgument(builder, "z", 1)));
        assertEquals("xyz1", builder.toString());
        Error cause = new Error();
        // The cause passed in must come back as the same object from getCause.
        assertSame(cause, assertThrows(IllegalArgumentException.class, () -> throwIllegalArgumentCause(cause)).getCause());
    }
}
