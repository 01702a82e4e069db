/*
 * Signs the user in with either an email and password or the current Facebook session, and on
 * success finishes with RESULT_OK and is_login set to true. Email login checks the fields first,
 * then runs AuthController.login on an AsyncTask and saves the email for the next visit. When the
 * server refuses a Facebook login, the join screen opens with the Facebook token. A join screen
 * that returns RESULT_FIRST_USER counts as a finished login.
 */
package com.peldenor.dongnaemon.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.AuthController;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.ResponseCallback;

/**
 * 로그인 화면. 로그인에 성공하면 is_login 을 담아 돌려준다.
 */
public class LoginActivity extends Activity {

    // JoinActivity 요청 코드
    private static final int REQUEST_JOIN = 1;

    private EditText mTxtEmail;
    private EditText mTxtPassword;

    /**
     * Set before the task starts and cleared in onPostExecute or onCancelled; while it is true,
     * attemptLogin ignores taps.
     */
    private boolean isProcessing;

    // 프로그래스 다이얼로그
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must run before attemptFacebook reads Profile and AccessToken.
        FacebookSdk.sdkInitialize(getApplicationContext());

        mTxtEmail = (EditText) findViewById(R.id.login_txt_email);
        mTxtPassword = (EditText) findViewById(R.id.login_txt_password);

        // 마지막으로 로그인한 이메일
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty on the first run, before anything has been saved under last_email.
        mTxtEmail.setText(pref.getString("last_email", ""));

        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.login_btn_ab_back) {
                    finish();
                } else if (id == R.id.login_btn_login) {
                    attemptLogin();
                } else if (id == R.id.login_btn_facebook) {
                    attemptFacebook();
                } else if (id == R.id.login_btn_join) {
                    // Started for a result so that onActivityResult can close this screen when the
                    // join also logged the user in.
                    startActivityForResult(new Intent(LoginActivity.this, JoinActivity.class), REQUEST_JOIN);
                } else if (id == R.id.login_btn_find_pw) {
                    // Started without a result, because nothing comes back from the password
                    // screen.
                    startActivity(new Intent(LoginActivity.this, FindPwActivity.class));
                }
            }
        };
        findViewById(R.id.login_btn_ab_back).setOnClickListener(btnClickListener);
        findViewById(R.id.login_btn_login).setOnClickListener(btnClickListener);
        findViewById(R.id.login_btn_facebook).setOnClickListener(btnClickListener);
        findViewById(R.id.login_btn_join).setOnClickListener(btnClickListener);
        findViewById(R.id.login_btn_find_pw).setOnClickListener(btnClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 가입 후 로그인까지 마친 경우
        if (requestCode == REQUEST_JOIN && resultCode == RESULT_FIRST_USER) {
            finishLogin();
        }
    }

    /**
     * 이메일 로그인
     */
    private void attemptLogin() {
        if (isProcessing)
            return;

        String email = mTxtEmail.getText().toString();
        String password = mTxtPassword.getText().toString();

        // Old errors are cleared first, so only the field that fails now shows one.
        mTxtEmail.setError(null);
        mTxtPassword.setError(null);
        // Checks stop at the first failure, in field order; the email check only looks for an @,
        // so "a@b" passes.
        if (TextUtils.isEmpty(email)) {
            mTxtEmail.setError(getString(R.string.error_field_required));
            mTxtEmail.requestFocus();
            return;
        } else if (!email.contains("@")) {
            mTxtEmail.setError(getString(R.string.error_invalid_email));
            mTxtEmail.requestFocus();
            return;
        } else if (TextUtils.isEmpty(password)) {
            mTxtPassword.setError(getString(R.string.error_field_required));
            mTxtPassword.requestFocus();
            return;
        }

        // The flag and the dialog go up before execute, so a quick second tap is already blocked.
        isProcessing = true;
        showProgress(true);
        new UserLoginTask(email, password).execute();
    }

    /**
     * 페이스북 로그인. 가입되지 않은 계정이면 페이스북 정보로 가입 화면을 연다.
     */
    private void attemptFacebook() {
        final Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            MDialog.alert(this, getString(R.string.msg_facebook_not_signed_in));
            return;
        }

        // Captured as final so that the fail branch can hand the token to the join screen.
        final String token = AccessToken.getCurrentAccessToken().getToken();
        AuthController.loginWithFacebook(profile.getId(), token, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                finishLogin();
            }

            @Override
            public void onFail(String msg, int code) {
                // Opens the join screen with WITH_FACEBOOK set and the token, so the user can sign
                // up from the Facebook account.
                Intent intent = new Intent(LoginActivity.this, JoinActivity.class);
                intent.putExtra("WITH_FACEBOOK", true);
                intent.putExtra("facebook_token", token);
                startActivityForResult(intent, REQUEST_JOIN);
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    private void finishLogin() {
        // The caller reads is_login from this result; the email, Facebook and join paths all end
        // here.
        Intent intent = new Intent();
        intent.putExtra("is_login", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows or hides the progress dialog.
     */
    private void showProgress(final boolean show) {
        // One dialog is created lazily and reused for every show and dismiss.
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(this);

        if (show) {
            mProgressDialog.setTitle(getString(R.string.msg_wait));
            mProgressDialog.setMessage(getString(R.string.msg_logging_in));
            mProgressDialog.setIndeterminate(true);
            // Cancelling the dialog with back does not stop the task; isProcessing stays true
            // until the task ends.
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 로그인 요청은 HttpRequest 로 동기 처리되므로 별도 스레드에서 한다.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mPassword;
        /**
         * Kept in a field so that onPostExecute, on the main thread, can show the failure message.
         */
        protected Bundle result;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the background thread; the Bundle carries success and, on failure, a
            // message.
            result = AuthController.login(mEmail, mPassword);
            if (!result.getBoolean("success")) {
                return false;
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
            SharedPreferences.Editor e = pref.edit();
            e.putString("last_email", mEmail);
            // commit writes before it returns; this code already runs off the main thread.
            e.commit();

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so the user can try again after the failure alert.
            isProcessing = false;
            showProgress(false);

            if (success) {
                finishLogin();
            } else {
                MDialog.alert(LoginActivity.this, result.getString("message"));
            }
        }

        @Override
        protected void onCancelled() {
            // Frees attemptLogin for another try if the task is cancelled.
            isProcessing = false;
        }
    }
}
