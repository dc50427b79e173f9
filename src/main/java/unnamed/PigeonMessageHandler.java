/*
 * Bundles several unrelated callbacks into one class whose behavior in each method is chosen by
 * the integer type passed at construction. handleCall unpacks a List of arguments, invokes one
 * Android or ads SDK operation, and sends a success or failure list to the given ResponseHandler.
 * handleResponse reads a reply list coming back over a channel. The other interface methods filter
 * four-byte frame ids, serialize a Payload to bytes, score codec names and supply channel
 * handlers, while the static helpers perform unchecked casts and throw preformatted exceptions.
 */
package unnamed;

import android.adservices.measurement.MeasurementManager;
import android.media.MediaCodecInfo;
import android.media.metrics.MediaMetricsManager;
import android.os.Message;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.BaseDisplayContainer;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.List;
import java.util.Objects;

public final class PigeonMessageHandler implements FrameIdFilter, ObjectTransform, CodecScore, HandlerFactory, RegistrarAware, CallHandler, ResponseHandler {
    /**
     * Set once at construction and never changed. createHandlers, handleCall and handleResponse
     * each switch on it, and a value no case matches falls to that method's default branch, so one
     * instance can behave differently in each method.
     */
    public final int type;

    public PigeonMessageHandler(int type){
        this.type = type;
    }

    /**
     * These cast helpers throw ClassCastException when obj has another type and return null
     * unchanged when obj is null.
     */
    public static MeasurementManager asMeasurementManager(Object obj) {
        return (MeasurementManager) obj;
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint asPerformancePoint(Object obj) {
        return (MediaCodecInfo.VideoCapabilities.PerformancePoint) obj;
    }
    public static MediaMetricsManager asMediaMetricsManager(Object obj) {
        return (MediaMetricsManager) obj;
    }
    public static void throwClassCast() {
        throw new ClassCastException();
    }
    /**
     * Builds the message from the index and the object, for example i = 3 and obj "x" give "Source
     * subfield 3 is present but null: x".
     */
    public static void throwNullSubfield(int i, Object obj) {
        throw new IllegalStateException("Source subfield " + i + " is present but null: " + obj);
    }
    /**
     * Calls obj.toString(), so a null obj throws NullPointerException instead of
     * IllegalStateException.
     */
    public static void throwIllegalState(Object obj) {
        throw new IllegalStateException(obj.toString());
    }
    /**
     * String concatenation renders null arguments as "null", so any argument may be null.
     */
    public static void throwConcatenated(String first, Object second, Object third, Object fourth, Object fifth) {
        throw new IllegalStateException(first + second + third + fourth + fifth);
    }
    /**
     * Appends to the caller's builder before throwing, so sb stays modified if the caller catches
     * the exception.
     */
    public static void throwRuntime(StringBuilder sb, Object obj) {
        sb.append(obj);
        throw new RuntimeException(sb.toString());
    }
    /**
     * Appends first and then second to the caller's builder, which stays modified after the throw.
     */
    public static void throwIllegalArgument(StringBuilder sb, Object first, Object second) {
        sb.append(first);
        sb.append(second);
        throw new IllegalArgumentException(sb.toString());
    }
    /**
     * Wraps e as the cause, and the IllegalArgumentException(Throwable) constructor takes
     * e.toString() as the message.
     */
    public static void throwIllegalArgumentCause(Throwable e) {
        throw new IllegalArgumentException(e);
    }

    // Accepts the frame ids "COMM" and "MLLT" (three-letter forms for major version 2).
    @Override 
    public boolean matchesFourCc(int majorVersion, int id0, int id1, int id2, int id3) {
        // With majorVersion 2 the fourth byte is not checked, so only the first three must match.
        // For any other version all four must match, so a wrong fourth byte under major version 3
        // returns false.
        return id0 == 67 && id1 == 79 && id2 == 77 && (id3 == 77 || majorVersion == 2) ||  (id0 == 77 && id1 == 76 && id2 == 76 && (id3 == 84 || majorVersion == 2));
    }

    @Override
    public Object apply(Object obj) {
        // The cast runs before the null check, so a non-Payload object fails with
        // ClassCastException while null fails with NullPointerException on the next line.
        Payload payload = (Payload) obj;
        Objects.requireNonNull(payload);
        // Reads the shared writer from a static holder on every call, so it must be set before
        // apply runs or requireNonNull throws.
        StreamWriter writer = WriterHolder.writer;
        Objects.requireNonNull(writer);
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // An IOException is swallowed, so the caller gets whatever bytes were written before the
        // failure, possibly an empty array.
        try {
            writer.write(outputStream, payload);
        } catch (IOException ignored) {

        }
        return outputStream.toByteArray();
    }
    @Override 
    public int isSoftwareCodec(Object obj) {
        // The prefix test is case-sensitive: "c2.android.aac.decoder" scores 1, while a name
        // beginning "C2.android" or any other prefix scores 0. A null name throws
        // NullPointerException.
        String name = ((CodecInfo) obj).name;
        return ((name.startsWith("OMX.google") || name.startsWith("c2.android")) ? 1 : 0);
    }

    @Override
    public ChannelHandler2[] createHandlers() {
        // Type 12 gets a registration of Channels.DEFAULT with the argument 16, and every other
        // type gets a single DefaultHandler. Each call returns a fresh array holding new handler
        // instances.
        switch (type){
            case 12: {
                return new ChannelHandler2[]{new ChannelRegistration(Channels.DEFAULT, 16)};
            }
            default: {
                return new ChannelHandler2[]{new DefaultHandler()};
            }
        }
    }

    @Override
    public void register(Registrar registrar) {

    }

    @Override 
    public void handleCall(Object message, ResponseHandler callback) {
        // Each case expects message to be a List of positional arguments and checks and casts them
        // before the try. A failed check therefore throws to the caller instead of reaching
        // callback, while any failure of the operation itself is reported to callback exactly
        // once.
        switch (type){
            case 25: {
                Objects.requireNonNull(message);
                Object first = Objects.requireNonNull(((List<Object>) message).get(0));
                Message targetMessage = (Message) first;
                List result;
                try {
                    targetMessage.sendToTarget();
                    // success(null) signals completion with no return value.
                    result = ResultFactory.success(null);
                } catch (Throwable error) {
                    // A structured error keeps its own code, message and details. Any other
                    // throwable is reported as its simple class name, its toString, and text
                    // combining its cause and stack trace.
                    if (error instanceof PlatformException) {
                        PlatformException platformException = (PlatformException) error;
                        result = ResultFactory.failure(new Object[]{platformException.code, platformException.message, platformException.details});
                    } else {
                        result = ResultFactory.failure(new String[]{error.getClass().getSimpleName(), error.toString(), TextUtils2.formatCause("Cause: ", ", Stacktrace: ", Log.getStackTraceString(error), error.getCause())});
                    }
                }
                callback.handleResponse(result);
                return;
            }
            case 26: {
                Objects.requireNonNull(message);
                List list = (List) message;

                Objects.requireNonNull(list.get(0));
                BaseDisplayContainer container = (BaseDisplayContainer) list.get(0);

                // The slot list is not null-checked and is passed to setCompanionSlots as given.
                List companionSlots = (List) list.get(1);

                List result;
                try {
                    container.setCompanionSlots(companionSlots);
                    result = ResultFactory.success(null);
                } catch (Throwable error) {
                    // This case, type 28 and the default branch match FlutterError, while types 25
                    // and 27 match PlatformException.
                    if (error instanceof FlutterError) {
                        FlutterError flutterError = (FlutterError) error;
                        result = ResultFactory.failure(new Object[]{flutterError.code, flutterError.message, flutterError.details});
                    } else {
                        result = ResultFactory.failure(new String[]{error.getClass().getSimpleName(), error.toString(), TextUtils2.formatCause("Cause: ", ", Stacktrace: ", Log.getStackTraceString(error), error.getCause())});
                    }
                }
                callback.handleResponse(result);
                return;

            }
            case 27: {
                Objects.requireNonNull(message);
                Objects.requireNonNull(((List) message).get(0));
                Certificate certificate = (Certificate) ((List) message).get(0);
                List result;
                try {
                    byte[] encoded;
                    // The checked CertificateEncodingException is rewrapped as RuntimeException so
                    // it reaches the generic branch below, where it is reported under the name
                    // RuntimeException with the original exception as its cause.
                    try {
                        encoded = certificate.getEncoded();
                    } catch (CertificateEncodingException e){
                        throw new RuntimeException(e);
                    }
                    // On success the reply carries the bytes returned by getEncoded.
                    result = ResultFactory.success(encoded);
                } catch (Throwable error) {
                    if (error instanceof PlatformException) {
                        PlatformException platformException = (PlatformException) error;
                        result = ResultFactory.failure(new Object[]{platformException.code, platformException.message, platformException.details});
                    } else {
                        result = ResultFactory.failure(new String[]{error.getClass().getSimpleName(), error.toString(), TextUtils2.formatCause("Cause: ", ", Stacktrace: ", Log.getStackTraceString(error), error.getCause())});
                    }
                }
                callback.handleResponse(result);
                return;

            }
            case 28: {
                Objects.requireNonNull(message);
                List list = (List) message;

                // Both the slot and the listener must be non-null. Type 28 adds the listener, and
                // the default branch removes a listener given in the same form.
                Objects.requireNonNull(list.get(0));
                CompanionAdSlot companionAdSlot = (CompanionAdSlot) list.get(0);

                Objects.requireNonNull(list.get(1));
                CompanionAdSlot.ClickListener clickListener = (CompanionAdSlot.ClickListener) list.get(1);
                List result;
                try {
                    companionAdSlot.addClickListener(clickListener);
                    result = ResultFactory.success(null);
                } catch (Throwable error) {
                    if (error instanceof FlutterError) {
                        FlutterError flutterError = (FlutterError) error;
                        result = ResultFactory.failure(new Object[]{flutterError.code, flutterError.message, flutterError.details});
                    } else {
                        result = ResultFactory.failure(new String[]{error.getClass().getSimpleName(), error.toString(), TextUtils2.formatCause("Cause: ", ", Stacktrace: ", Log.getStackTraceString(error), error.getCause())});
                    }
                }
                callback.handleResponse(result);
                return;

            }
            // Any type other than 25 to 28 lands here and removes the listener from the slot.
            default:{
                Objects.requireNonNull(message);
                List list = (List) message;

                Objects.requireNonNull(list.get(0));
                CompanionAdSlot companionAdSlot = (CompanionAdSlot) list.get(0);

                Objects.requireNonNull(list.get(1));
                CompanionAdSlot.ClickListener clickListener = (CompanionAdSlot.ClickListener) list.get(1);
                List result;
                try {
                    companionAdSlot.removeClickListener(clickListener);
                    result = ResultFactory.success(null);
                } catch (Throwable error) {
                    if (error instanceof FlutterError) {
                        FlutterError flutterError = (FlutterError) error;
                        result = ResultFactory.failure(new Object[]{flutterError.code, flutterError.message, flutterError.details});
                    } else {
                        result = ResultFactory.failure(new String[]{error.getClass().getSimpleName(), error.toString(), TextUtils2.formatCause("Cause: ", ", Stacktrace: ", Log.getStackTraceString(error), error.getCause())});
                    }
                }
                callback.handleResponse(result);
            }

        }
    }
    
    @Override
    public void handleResponse(Object obj) {
        // In each case a non-List reply means the channel could not be reached. A List of more
        // than one element is read as code, message and details, and a shorter List counts as
        // success and returns at once.
        switch (type){
            case 23: {
                if (obj instanceof List) {
                    List<Object> list = (List<Object>) obj;
                    if (list.size() > 1) {
                        // Code and message must be non-null strings, and the details at index 2
                        // may be null.
                        String code = (String) Objects.requireNonNull(list.get(0));
                        String errorMessage = (String) Objects.requireNonNull(list.get(1));
                        new FlutterError(code, errorMessage, (String) list.get(2));
                        return;
                    }
                    return;
                }else {
                    // Types 22, 23 and the default differ only in the channel name embedded in
                    // this string, which shows which callback could not be reached.
                    new FlutterError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.interactive_media_ads.AdEventListener.onAdEvent'.", "");
                    return;
                }
            }
            case 22: {
                if (obj instanceof List) {
                    List<Object> list = (List<Object>) obj;
                    if (list.size() > 1) {
                        String code = (String) Objects.requireNonNull(list.get(0));
                        String errorMessage = (String) Objects.requireNonNull(list.get(1));
                        new FlutterError(code, errorMessage, (String) list.get(2));
                        return;
                    }
                    return;
                }else {
                    new FlutterError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.interactive_media_ads.AdErrorListener.onAdError'.", "");
                    return;
                }
            }
            case 8: {
                if (obj instanceof List) {
                    List<Object> list = (List<Object>) obj;
                    if (list.size() > 1) {
                        // Type 8 builds a DeviceOrientationEvent from the first three elements
                        // instead of a FlutterError, leaving the third element uncast.
                        new DeviceOrientationEvent((String) list.get(0), (String) list.get(1), list.get(2));
                        return;
                    }
                    return;
                }else {
                    // For type 8 the connection error comes from ChannelErrors using the bare
                    // channel name instead of a literal FlutterError.
                    ChannelErrors.createConnectionError("dev.flutter.pigeon.camera_android.CameraGlobalEventApi.deviceOrientationChanged");
                    return;
                }
            }
            default: {
                if (obj instanceof List) {
                    List<Object> list = (List<Object>) obj;
                    if (list.size() > 1) {
                        String code = (String) Objects.requireNonNull(list.get(0));
                        String errorMessage = (String) Objects.requireNonNull(list.get(1));
                        new FlutterError(code, errorMessage, (String) list.get(2));
                        return;
                    }
                    return;
                }else {
                    new FlutterError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.interactive_media_ads.AdsLoadedListener.onAdsManagerLoaded'.", "");
                    return;
                }
            }
        }
    }

    // The first argument is not used.
    public PigeonMessageHandler(Object owner, int type) {
        this.type = type;
    }

}
