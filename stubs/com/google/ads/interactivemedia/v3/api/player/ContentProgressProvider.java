// Stand-in for the library, which Maven Central does not serve in a usable form.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
}
