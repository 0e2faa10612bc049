// Stand-in for the Heyzap ads SDK (an ad service, not served here): the members DDHeyzap calls.
// No network and no ad: a fetched ad is simply there, and showing it runs its callbacks.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class HeyzapAds {

    public interface OnStatusListener {
        void onAvailable(String tag);
        void onShow(String tag);
        void onClick(String tag);
        void onHide(String tag);
        void onFailedToFetch(String tag);
        void onFailedToShow(String tag);
        void onAudioStarted();
        void onAudioFinished();
    }

    public interface OnIncentiveResultListener {
        void onComplete(String tag);
        void onIncomplete(String tag);
    }

    public static void start(String publisherId, Activity activity, int flags) {
    }
}
