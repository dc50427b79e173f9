package unnamed;

import java.util.Base64;

/**
 * The account file's plain, reversible encoding: Base64, with no key.
 */
public final class AccountCodec {
    public static byte[] encode(byte[] plain) {
        return Base64.getEncoder().encode(plain);
    }

    public static byte[] decode(byte[] encoded) {
        return Base64.getDecoder().decode(encoded);
    }
}
