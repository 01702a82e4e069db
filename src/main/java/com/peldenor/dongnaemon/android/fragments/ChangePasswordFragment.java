/*
 * Form for changing the user's password with three fields: current, new and confirm.
 * attemptChangePw checks them in order and stops at the first failure, putting the error and the
 * focus on that field. When all pass, it sends all three values through
 * UserController.changePassword. isProgress blocks a second send until a callback clears it. On
 * success the keyboard is hidden and an alert is shown whose dismissal closes the screen. The
 * keyboard is also hidden on resume and on pause.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.ResponseCallback;

public class ChangePasswordFragment extends BaseFragment {

    private View mView;
    private EditText mTxtCurrent;
    private EditText mTxtNew;
    private EditText mTxtNewConfirm;

    private ImageButton mBtnAbBack;
    private Button mBtnChange;

    /**
     * True from the send until a callback clears it. While true, taps on Change are ignored.
     */
    private boolean isProgress;

    public static Fragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_change_password, container, false);
        mBtnAbBack = (ImageButton) mView.findViewById(R.id.chpass_btn_ab_back);
        mBtnChange = (Button) mView.findViewById(R.id.chpass_btn_change);
        mBtnAbBack.setOnClickListener(onBtnClickListener);
        mBtnChange.setOnClickListener(onBtnClickListener);

        mTxtCurrent = (EditText) mView.findViewById(R.id.chpass_txt_current);
        mTxtNew = (EditText) mView.findViewById(R.id.chpass_txt_new);
        mTxtNewConfirm = (EditText) mView.findViewById(R.id.chpass_txt_new_confirm);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The window token of the current-password field closes the soft keyboard. Any
            // exception is logged so the lifecycle call still completes.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mView.findViewById(R.id.chpass_txt_current).getWindowToken(), 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mView.findViewById(R.id.chpass_txt_current).getWindowToken(), 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener serves both buttons, telling them apart by view id. Back closes the screen and
     * Change starts the attempt.
     */
    private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch(id) {
                case R.id.chpass_btn_ab_back:
                    finish();
                    break;
                case R.id.chpass_btn_change:
                    attemptChangePw();
                    break;
                default: break;
            }
        }
    };

    public void attemptChangePw() {
        // Returns at once while a request is pending, so a double tap sends only one request.
        if( isProgress ) return;

        // Reset errors.
        mTxtCurrent.setError(null);
        mTxtNew.setError(null);
        mTxtNewConfirm.setError(null);

        // Store values at the time of the change attempt.
        String pw_current = mTxtCurrent.getText().toString();
        String pw_new = mTxtNew.getText().toString();
        String pw_confirm = mTxtNewConfirm.getText().toString();

        // check password 1.
        if (TextUtils.isEmpty(pw_current)) {
            mTxtCurrent.setError(getString(R.string.error_field_required));
            mTxtCurrent.requestFocus();
            return;
        } else if (pw_current.length() < 4) {
            mTxtCurrent.setError(getString(R.string.error_invalid_password));
            mTxtCurrent.requestFocus();
            return;
        }

        // check password 2.
        if (TextUtils.isEmpty(pw_new)) {
            mTxtNew.setError(getString(R.string.error_field_required));
            mTxtNew.requestFocus();
            return;
        } else if (pw_new.length() < 4) {
            mTxtNew.setError(getString(R.string.error_invalid_password));
            mTxtNew.requestFocus();
            return;
        }

        // check password 3.
        if (TextUtils.isEmpty(pw_confirm)) {
            mTxtNewConfirm.setError(getString(R.string.error_field_required));
            mTxtNewConfirm.requestFocus();
            return;
        } else if (pw_confirm.length() < 4) {
            mTxtNewConfirm.setError(getString(R.string.error_invalid_password));
            mTxtNewConfirm.requestFocus();
            return;
        } else if (!pw_confirm.equals(pw_new)) {
            mTxtNewConfirm.setError(getString(R.string.error_incorrect_password));
            mTxtNewConfirm.requestFocus();
            return;
        }

        isProgress = true;
        UserController.changePassword(
                pw_current,
                pw_new,
                pw_confirm, new ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // On success the keyboard is hidden, and the screen closes when the dialog
                        // is dismissed. A screen already left shows nothing.
                        if (!isAdded()) return;
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

                        isProgress = false;

                        String msg = getString(R.string.msg_password_changed);
                        MDialog.alert(getActivity(), msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFail(String msg, int code) {
                        isProgress = false;
                        // isProgress is cleared even when the screen is gone, but the dialog is
                        // shown only while it is still attached.
                        if (isAdded()) MDialog.alert(getActivity(), msg);
                    }

                    @Override
                    public void onError(VolleyError error) {

                        // A network error re-enables the button without showing any message.
                        isProgress = false;
                    }
                });

    }

    @Override
    public void update() {

    }
}
