package unnamed;

public final class ApiHandler {
    // Utils.setUpAdsRequest takes the channel codec from it.
    public final CodecProvider provider;

    public ApiHandler(CodecProvider provider) {
        this.provider = provider;
    }
}
