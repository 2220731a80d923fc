/*
 * Stands in for a rewarded ad in tests: show tells the content callback that the ad was shown and
 * then dismissed, and it never calls the reward listener.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import com.google.android.gms.ads.OnUserEarnedRewardListener

/** A rewarded ad that the player closes before it has earned its reward. */
class ClosedEarlyRewardedAd : RewardedAd() {

    override fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}
