// Stand-in for the library, which Maven Central does not serve in a usable form.
// A plain class: it keeps the slots it is given.
package com.google.ads.interactivemedia.v3.api;

import java.util.Collection;

public class BaseDisplayContainer {
    private Collection<CompanionAdSlot> companionSlots;

    public void setCompanionSlots(Collection<CompanionAdSlot> companionSlots) {
        this.companionSlots = companionSlots;
    }

    public Collection<CompanionAdSlot> getCompanionSlots() {
        return companionSlots;
    }
}
