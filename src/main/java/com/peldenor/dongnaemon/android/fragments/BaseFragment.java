package com.peldenor.dongnaemon.android.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.activity.StorePickerActivity;

/**
 * Base of the app's screens: update() redraws the screen, finish() closes it in whichever
 * activity hosts it.
 */
public class BaseFragment extends Fragment {

    public BaseFragment() {
        super();
    }

    public void update() {
    }

    /**
     * MainActivity and StorePickerActivity close their top screen themselves. Elsewhere (the
     * camera screens) a fragment on the back stack is popped and any other is removed.
     */
    public void finish() {
        FragmentActivity activity = getActivity();

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).closeFragment(this);
        } else if (activity instanceof StorePickerActivity) {
            ((StorePickerActivity) activity).closeFragment(this);
        } else if (activity != null) {
            FragmentManager manager = getFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            } else {
                manager.beginTransaction().remove(this).commit();
            }
        }
    }
}
