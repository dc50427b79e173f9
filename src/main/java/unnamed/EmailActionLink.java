package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An email action link: a URL whose query holds mode, oobCode and apiKey.
 */
public final class EmailActionLink {

    // Action modes and their operation codes; a mode not listed here counts as 3 for the caller.
    public static final Map<String, Integer> CODES_BY_KEY;

    static {
        Map<String, Integer> codes = new LinkedHashMap<>();
        codes.put("resetPassword", 0);
        codes.put("verifyEmail", 1);
        codes.put("recoverEmail", 2);
        codes.put("signIn", 4);
        codes.put("verifyAndChangeEmail", 5);
        codes.put("revertSecondFactorAddition", 6);
        CODES_BY_KEY = Collections.unmodifiableMap(codes);
    }

    // The link's mode
    public final String key;

    public EmailActionLink(String url) {
        String mode;
        String oobCode;
        String apiKey;
        try {
            Uri uri = Uri.parse(url);
            mode = uri.getQueryParameter("mode");
            oobCode = uri.getQueryParameter("oobCode");
            apiKey = uri.getQueryParameter("apiKey");
        } catch (UnsupportedOperationException e) {
            // An opaque URI such as "mailto:..." has no query to read
            throw new IllegalArgumentException("Not an email action link: " + url, e);
        }
        if (TextUtils.isEmpty(mode) || TextUtils.isEmpty(oobCode) || TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("Not an email action link: " + url);
        }
        this.key = mode;
    }
}
