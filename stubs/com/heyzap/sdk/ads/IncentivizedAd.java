// Stand-in for the Heyzap ads SDK: rewarded (incentivized) ads, as DDHeyzap calls them.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd {
    private static final AdUnit ads = new AdUnit();

    public static void fetch(String tag) {
        ads.fetch(tag);
    }

    /**
     * The activity is ignored here, while Heyzap shows the ad in it.
     */
    public static void display(Activity activity, String tag) {
        ads.display(tag);
    }

    public static boolean isAvailable(String tag) {
        return ads.isAvailable(tag);
    }

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        ads.statusListener = listener;
    }

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
        ads.incentiveListener = listener;
    }
}
