/*
 * Enum with a single constant, DEFAULT, used by ChannelRegistration.
 */
package unnamed;

public enum Channels {
    DEFAULT
}
