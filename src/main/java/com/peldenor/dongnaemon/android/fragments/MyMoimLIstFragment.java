/*
 * Shows the fragment_my_moim_list layout without binding any data or listeners.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldenor.dongnaemon.android.R;

public class MyMoimLIstFragment extends Fragment {
    /**
     * Inflates without attaching to container, because the fragment manager adds the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_moim_list, container, false);
    }

}
