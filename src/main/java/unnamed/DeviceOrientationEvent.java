/*
 * An immutable code, message and details triple, shaped like FlutterError's fields but not a
 * throwable.
 */
package unnamed;

public final class DeviceOrientationEvent {
    public final String code;
    public final String message;
    public final Object details;

    public DeviceOrientationEvent(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
