/*
 * Reads a two-element message, runs the AdsRequest setter that type picks, and replies through the
 * callback with a ResultFactory success or failure list. Only the setter switch sits inside the
 * try, so a failure there becomes a failure reply. A null message, a null first element or a bad
 * cast before the try throws to the caller, and no reply is sent.
 */
package unnamed;

import android.util.Log;

import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

import java.util.List;
import java.util.Objects;

/**
 * Runs one AdsRequest setter for a message [AdsRequest, value]. The number picks the setter as
 * Utils.setUpAdsRequest numbers the channels.
 */
public final class ChannelHandler implements CallHandler {
    public final ApiHandler handler;
    public final int type;

    public ChannelHandler(ApiHandler handler, int type) {
        this.handler = handler;
        this.type = type;
    }

    @Override
    public void handleCall(Object message, ResponseHandler callback) {
        // A null message throws here, outside the try, so the callback is never called.
        Objects.requireNonNull(message);
        List list = (List) message;
        Objects.requireNonNull(list.get(0));
        AdsRequest request = (AdsRequest) list.get(0);
        // A list shorter than two elements throws here, also outside the try.
        Object value = list.get(1);
        List result;
        try {
            switch (type) {
                case 0:
                    request.setAdTagUrl((String) value);
                    break;
                case 1:
                    // Float setters get a Double over the channel.
                    request.setLiveStreamPrefetchSeconds(((Double) value).floatValue());
                    break;
                case 2:
                    request.setVastLoadTimeout(((Double) value).floatValue());
                    break;
                case 3:
                    // The value must already be a ContentProgressProvider object; a
                    // ClassCastException becomes a failure reply.
                    request.setContentProgressProvider((ContentProgressProvider) value);
                    break;
                case 4:
                    // A null Boolean throws NullPointerException on unboxing, which is caught
                    // below and sent as a failure reply.
                    request.setAdWillAutoPlay((Boolean) value);
                    break;
                case 5:
                    request.setAdWillPlayMuted((Boolean) value);
                    break;
                case 6:
                    request.setAdsResponse((String) value);
                    break;
                case 7:
                    request.setContentDuration(((Double) value).floatValue());
                    break;
                case 8:
                    request.setContentKeywords((List<String>) value);
                    break;
                case 9:
                    request.setContentTitle((String) value);
                    break;
                case 10:
                    request.setContinuousPlayback((Boolean) value);
                    break;
            }
            // A type outside 0 to 10 also lands here, since the switch has no default: it replies
            // success without running a setter.
            result = ResultFactory.success(null);
        } catch (Throwable error) {
            if (error instanceof FlutterError) {
                FlutterError flutterError = (FlutterError) error;
                // A FlutterError keeps its own code, message and details as the three failure
                // fields.
                result = ResultFactory.failure(new Object[]{flutterError.code, flutterError.message, flutterError.details});
            } else {
                // Any other throwable reports its simple class name, its toString, and text that
                // formatCause builds from the stack trace and the cause.
                result = ResultFactory.failure(new String[]{error.getClass().getSimpleName(), error.toString(), TextUtils2.formatCause("Cause: ", ", Stacktrace: ", Log.getStackTraceString(error), error.getCause())});
            }
        }
        // The single reply for every message that reaches the try.
        callback.handleResponse(result);
    }
}
