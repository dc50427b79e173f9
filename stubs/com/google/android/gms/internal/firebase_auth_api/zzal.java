// Stand-in for the library, which Maven Central does not serve in a usable form.
// A read-only map.
package com.google.android.gms.internal.firebase_auth_api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class zzal {
    private final Map<Object, Object> map;

    public zzal(Map<?, ?> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<Object, Object>(map));
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public Object get(Object key) {
        return map.get(key);
    }
}
