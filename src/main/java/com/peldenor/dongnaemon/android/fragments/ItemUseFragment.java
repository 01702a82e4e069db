package com.peldenor.dongnaemon.android.fragments;

/**
 * A simple {@link Fragment} subclass.
 */
public class ItemUseFragment extends BaseFragment {
    /**
     * The tag is the BaseFragment string, so log lines show that name.
     */
    private static final String TAG = "BaseFragment";

    @Override
    public void update() {

    }
}
