/*
 * Stand-in for play-services-ads (not served here; no ad ever fills): reward.RewardItem.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
