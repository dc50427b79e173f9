package unnamed;

public final class ApiHandler {
    // A CodecProvider: Utils.setUpAdsRequest takes the channel codec from it.
    public final Object provider;

    public ApiHandler(Object provider) {
        this.provider = provider;
    }
}
