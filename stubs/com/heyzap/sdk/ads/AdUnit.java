// Stand-in for the Heyzap ads SDK: one kind of ad. fetch makes the tag's ad available, display
// shows an available ad once (a rewarded one completes) and fails for one never fetched.
package com.heyzap.sdk.ads;

import java.util.HashSet;
import java.util.Set;

class AdUnit {
    private final Set<String> available = new HashSet<String>();
    HeyzapAds.OnStatusListener statusListener;
    HeyzapAds.OnIncentiveResultListener incentiveListener;

    void fetch(String tag) {
        available.add(tag);
        if (statusListener != null) statusListener.onAvailable(tag);
    }

    boolean isAvailable(String tag) {
        return available.contains(tag);
    }

    void display(String tag) {
        if (!available.remove(tag)) {
            if (statusListener != null) statusListener.onFailedToShow(tag);
            return;
        }
        if (statusListener != null) statusListener.onShow(tag);
        if (incentiveListener != null) incentiveListener.onComplete(tag);
        if (statusListener != null) statusListener.onHide(tag);
    }
}
