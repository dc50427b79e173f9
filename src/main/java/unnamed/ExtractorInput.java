package unnamed;

/**
 * Input that can be peeked ahead of its read position without moving it.
 */
public interface ExtractorInput {
    void resetPeekPosition();

    // With allowEndOfInput, a clean end of input before any byte returns false.
    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws ParserException;

    long getPosition();

    // Copies length bytes at the peek position into target from offset, then moves past them.
    void peek(int offset, int length, byte[] target) throws ParserException;

    void advancePeekPosition(int length) throws ParserException;
}
