// Stands in, for the tests only, for the advertising-id client of Google Play services, which the
// ad SDK asks first. Without it the SDK binds the Play services' id service from a background
// thread, and a bind that lands after one test has ended gets its callback in the next test.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    /**
     * Never uses context and binds nothing; it returns a fresh Info each time.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static class Info {

        public String getId() {
            return "00000000-0000-0000-0000-000000000000";
        }

        public boolean isLimitAdTrackingEnabled() {
            // Always reports ad tracking as limited.
            return true;
        }
    }
}
