/*
 * Supplies the MessageCodec; ApiHandler holds one for Utils.setUpAdsRequest.
 */
package unnamed;

public interface CodecProvider {
    MessageCodec getCodec();
}
