package com.lorrato.mgbottle.ui.base;

import android.support.v4.app.Fragment;

/**
 * Base of the main screen's tabs. MainActivity calls onFragmentResume / onFragmentPause when a tab
 * is shown or hidden.
 */
public class BaseFragment extends Fragment {
    protected String TAG = getClass().getSimpleName();

    /**
     * True once the fragment has no activity, so callbacks from other threads must stop.
     */
    public boolean activityDestroyed() {
        return getActivity() == null || getActivity().isFinishing();
    }

    public void onFragmentResume() {
    }

    public void onFragmentPause() {
    }
}
