/*
 * Shows the account-deletion screen and sends the deletion request only after local checks pass.
 * The confirmation box must be ticked, and the password must be non-empty, contain no spaces and
 * be at least 4 characters. Only then does AuthController.leave get called. On success an alert is
 * shown, and only when the user dismisses it does the app log out and close all fragments through
 * MainActivity. Server failures and Volley errors are shown as alerts with their message. The back
 * button just finishes the fragment.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.AuthController;
import com.peldenor.util.StringUtil;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.ResponseCallback;

public class AccountLeaveFragment extends BaseFragment {

    private ImageButton mBtnAbBack;
    private Button mBtnLeave;
    private CheckBox mChkConfirm;
    private EditText mTxtPassword;

    private View mView;

    public static AccountLeaveFragment newInstance() {
        AccountLeaveFragment fragment = new AccountLeaveFragment();

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept in mView, and the four widgets are looked up from it once
        // here, so confirmLeave depends on this having run.
        mView = inflater.inflate(R.layout.fragment_account_leave, container, false);

        mBtnAbBack = (ImageButton) mView.findViewById(R.id.account_leave_btn_ab_back);
        mBtnLeave = (Button) mView.findViewById(R.id.account_leave_btn_leave);
        mChkConfirm = (CheckBox) mView.findViewById(R.id.account_leave_chk_confirm);
        mTxtPassword = (EditText) mView.findViewById(R.id.account_leave_txt_password);

        mBtnAbBack.setOnClickListener(onBtnClickListener);
        mBtnLeave.setOnClickListener(onBtnClickListener);


        return mView;
    }

    @Override
    public void update() {
    }

    /**
     * One shared listener serves both buttons and tells them apart by view id.
     */
    private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.account_leave_btn_ab_back:
                    finish();
                    break;

                case R.id.account_leave_btn_leave:
                    confirmLeave();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The checks run in order and stop at the first failure, so the user sees one problem at a
     * time.
     */
    private void confirmLeave() {

        // An unticked box is reported in a dialog, not on the password field, and the password is
        // not read at all in that case.
        if (!mChkConfirm.isChecked()) {
            String msg = getActivity().getResources().getString(R.string.msg_confirm_leave_check);
            MDialog.alert(getActivity(), msg);
        } else {
            String password = mTxtPassword.getText().toString();
            // Clears any error left from an earlier attempt before the field is checked again.
            mTxtPassword.setError(null);
            if (TextUtils.isEmpty(password)) {
                mTxtPassword.setError(getString(R.string.error_field_required));
                mTxtPassword.requestFocus();
            } else if (StringUtil.hasSpace(password)) {
                String msg = getActivity().getResources().getString(R.string.error_invalid_password_contains_space);
                mTxtPassword.setError(msg);
                mTxtPassword.requestFocus();
            } else if (password.length() < 4) {
                String msg = getActivity().getResources().getString(R.string.error_invalid_password_too_short);
                mTxtPassword.setError(msg);
                mTxtPassword.requestFocus();
            } else {
                // Until this callback returns, the server has not acted, so the user stays logged
                // in if the request fails.
                AuthController.leave(password, new ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        String msg = getActivity().getResources().getString(R.string.msg_user_leaved);
                        MDialog.alert(getActivity(), msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logout runs before the fragments close, so no remaining screen
                                // sees the deleted account as logged in.
                                AuthController.logout();
                                ((MainActivity) getActivity()).closeAllFragments();
                            }
                        });

                    }

                    @Override
                    public void onFail(String message, int error_code) {
                        MDialog.alert(getActivity(), message);
                    }

                    @Override
                    public void onError(VolleyError e) {
                        MDialog.alert(getActivity(), e.getMessage());
                    }
                });
            }
        }
    }
}
