// Stand-in for the library, which Maven Central does not serve in a usable form.
// A plain class: it keeps its click listeners in a list.
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

public class CompanionAdSlot {

    public interface ClickListener {
    }

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeClickListener(ClickListener listener) {
        clickListeners.remove(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
