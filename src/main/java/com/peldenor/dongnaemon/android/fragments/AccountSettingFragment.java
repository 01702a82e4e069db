/*
 * Shows the logged-in user's email and nickname and sends the change-password, block-list and
 * leave buttons to screens opened by MainActivity. The Facebook button acts as a toggle.
 * checkFacebookConnection treats the cached user as linked when its Facebook id is non-empty, and
 * the click then either disconnects or connects. Both actions first read the current profile id
 * and access token from the Facebook SDK through loadFacebookSession, then call AuthController. On
 * success, onFacebookChanged writes the new id into mMe: the linked id after connecting, or an
 * empty string after disconnecting. The next check then reflects the change without reloading the
 * user.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.AuthController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.ResponseCallback;

public class AccountSettingFragment extends BaseFragment {

    static private final String TAG = "AccountSettingFragment";

    /**
     * Set by loadFacebookSession and read straight after by the connect or disconnect call, so
     * they hold whatever Facebook session was current at the last click.
     */
    private String mFacebookID;
    private String mFacebookToken;

    private ImageButton mBtnAbBack;
    private Button mBtnFacebookConnect;
    private Button mBtnChangePassword;
    private Button mBtnBlockList;
    private Button mBtnLeave;

    private TextView mTxtUserEmail;
    private TextView mTxtUserName;

    private View mView;

    /**
     * Cached user object. It is refreshed from Auth on each checkFacebookConnection call, and the
     * Facebook callbacks change its Facebook id in place.
     */
    private User mMe;

    public static AccountSettingFragment newInstance() {
        AccountSettingFragment fragment = new AccountSettingFragment();

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_account_setting, container, false);

        mBtnAbBack = (ImageButton) mView.findViewById(R.id.account_btn_ab_back);
        mBtnFacebookConnect = (Button) mView.findViewById(R.id.account_btn_facebook_connect);
        mBtnChangePassword = (Button) mView.findViewById(R.id.account_btn_change_password);
        mBtnBlockList = (Button) mView.findViewById(R.id.account_btn_list_blocked);
        mBtnLeave = (Button) mView.findViewById(R.id.account_btn_leave);

        mBtnAbBack.setOnClickListener(onBtnClickListener);
        mBtnFacebookConnect.setOnClickListener(onBtnClickListener);
        mBtnChangePassword.setOnClickListener(onBtnClickListener);
        mBtnBlockList.setOnClickListener(onBtnClickListener);
        mBtnLeave.setOnClickListener(onBtnClickListener);

        mTxtUserEmail = (TextView) mView.findViewById(R.id.account_txt_user_email);
        mTxtUserName = (TextView) mView.findViewById(R.id.account_txt_user_nickname);

        // This call has no null check, unlike checkFacebookConnection, so the screen expects a
        // logged-in user when its view is created.
        mMe = Auth.getUser();

        mTxtUserEmail.setText(mMe.getEmail());
        mTxtUserName.setText(mMe.getNickname());

        // The return value is not used here, but the call refreshes mMe from Auth.
        checkFacebookConnection();

        return mView;
    }

    @Override
    public void update() {
    }

    private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.account_btn_ab_back:
                    finish();
                    break;

                case R.id.account_btn_facebook_connect:
                    // 페이스북 연결해제
                    if (checkFacebookConnection()) {
                        attemptFacebookDisconnect();
                    }
                    // 페이스북 연결
                    else {
                        attemptFacebookConnect();
                    }
                    break;

                case R.id.account_btn_change_password:
                    ((MainActivity) getActivity()).openChangePasswordFragment();
                    break;

                case R.id.account_btn_list_blocked:
                    ((MainActivity) getActivity()).openBlockListFragment();
                    break;

                case R.id.account_btn_leave:
                    ((MainActivity) getActivity()).openLeaveFragment();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returns false when not logged in, when Auth has no user, or when the user's Facebook id is
     * null or empty. Only a non-empty id counts as connected.
     */
    private boolean checkFacebookConnection() {
        if (Auth.isLogin()) {
            mMe = Auth.getUser();
            if (mMe != null) {
                String facebook_id = mMe.getFacebookId();
                if (facebook_id != null && !facebook_id.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void attemptFacebookConnect() {
        if (loadFacebookSession()) {
            // Passing the linked id means a successful connect stores that same id on mMe.
            AuthController.connectFacebook(mFacebookID, mFacebookToken, onFacebookChanged(mFacebookID));
        }
    }

    private void attemptFacebookDisconnect() {
        if (loadFacebookSession()) {
            // Passing an empty string means a successful disconnect leaves mMe with an empty id,
            // so checkFacebookConnection returns false afterwards.
            AuthController.disconnectFacebook(mFacebookID, mFacebookToken, onFacebookChanged(""));
        }
    }

    /**
     * 페이스북에 로그인된 사용자의 id 와 토큰을 읽는다. 로그인되어 있지 않으면 알리고 false.
     */
    private boolean loadFacebookSession() {
        // With no current Facebook profile, the user is asked to sign in to Facebook and no server
        // request is made.
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            MDialog.alert(getActivity(), getString(R.string.msg_facebook_not_signed_in));
            return false;
        }
        mFacebookID = profile.getId();
        mFacebookToken = AccessToken.getCurrentAccessToken().getToken();
        return true;
    }

    // 연결 상태가 바뀌면 내 정보의 페이스북 id 도 바꾼다
    private ResponseCallback onFacebookChanged(final String facebookId) {
        // The id is captured when the request starts and applied to mMe only on success. On
        // failure, mMe keeps its old value.
        return new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                mMe.setFacebookId(facebookId);
            }

            @Override
            public void onFail(String msg, int code) {
                MDialog.alert(getActivity(), msg);
            }

            @Override
            public void onError(VolleyError error) {
            }
        };
    }
}
