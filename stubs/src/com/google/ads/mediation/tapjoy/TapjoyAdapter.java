/*
 * Stand-in for the AdMob Tapjoy mediation adapter (not available here): only the extras builder,
 * which makes a Bundle of the options it is given.
 */
package com.google.ads.mediation.tapjoy;

import android.os.Bundle;

public class TapjoyAdapter {

    public static final class TapjoyExtrasBundleBuilder {

        private boolean debug;

        public TapjoyExtrasBundleBuilder() {
        }

        public TapjoyExtrasBundleBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Bundle build() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("enable_debug", debug);
            return bundle;
        }
    }
}
