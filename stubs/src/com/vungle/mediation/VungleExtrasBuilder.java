/*
 * Stand-in for the AdMob Vungle mediation adapter's VungleExtrasBuilder (not available here): it
 * makes a Bundle of the options it is given.
 */
package com.vungle.mediation;

import android.os.Bundle;

public final class VungleExtrasBuilder {

    private final String[] placements;
    private boolean soundEnabled = true;

    public VungleExtrasBuilder(String[] placements) {
        this.placements = placements;
    }

    public VungleExtrasBuilder setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
        return this;
    }

    public Bundle build() {
        Bundle bundle = new Bundle();
        bundle.putStringArray("allPlacements", placements);
        bundle.putBoolean("startMuted", !soundEnabled);
        return bundle;
    }
}
