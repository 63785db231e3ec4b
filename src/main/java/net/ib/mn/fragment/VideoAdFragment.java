/*
 * Adds and removes a fragment tagged "video_ad" through a FragmentManager. showAd first removes
 * any fragment already found under that tag, then adds a new one. Both transactions commit with
 * state loss allowed, so they do not throw after the activity has saved its state.
 */
package net.ib.mn.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class VideoAdFragment extends BaseFragment {
    private final int displayDelay = 900;

    public static void showAd(FragmentManager fragmentManager) {
        removeAd(fragmentManager);
        fragmentManager.beginTransaction().add(new VideoAdFragment(), "video_ad")
                .commitAllowingStateLoss();
    }

    public static void removeAd(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentByTag("video_ad");
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }


    }
}
