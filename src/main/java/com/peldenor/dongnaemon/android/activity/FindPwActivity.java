/*
 * Password reset screen. It checks the typed email locally, then asks the server through
 * UserController.findPw to send a reset mail, passing the device language. An isProcessing flag
 * and a progress dialog surround the request. Success shows a confirmation that closes the screen
 * when dismissed. A failure turns known codes into local messages, and a network error just lets
 * the form be used again.
 */
package com.peldenor.dongnaemon.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.util.StringUtil;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.ResponseCallback;

/**
 * 비밀번호 찾기 화면
 */
public class FindPwActivity extends Activity {

    /**
     * Set when a request starts and cleared by each of the three callbacks. While it is set,
     * attemptFindPw returns at once, so repeat taps send nothing.
     */
    private boolean isProcessing;

    // 프로그래스 다이얼로그
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pw);

        // 백 버튼 이벤트 처리
        findViewById(R.id.find_pw_btn_ab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 찾기 버튼 이벤트 처리
        findViewById(R.id.find_pw_btn_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptFindPw();
            }
        });
    }

    /**
     * 비밀번호 찾기
     */
    private void attemptFindPw() {
        if (isProcessing)
            return;

        // 이메일 체크
        TextView emailAddress = (TextView) findViewById(R.id.find_pw_txt_email);
        String email = emailAddress.getText().toString();

        // Clearing the old error first means a previous message disappears once the input passes
        // both checks.
        emailAddress.setError(null);
        if (TextUtils.isEmpty(email)) {
            emailAddress.setError(getString(R.string.error_field_required));
            emailAddress.requestFocus();
            return;
        } else if (!email.contains("@")) {
            emailAddress.setError(getString(R.string.error_invalid_email));
            emailAddress.requestFocus();
            return;
        }

        // 비밀번호 찾기 요청
        isProcessing = true;
        showProgress(true);

        // The device language from StringUtil is sent along with the email.
        String language = StringUtil.getLanguage(this);
        UserController.findPw(email, language, new ResponseCallback() {
            @Override
            public void onSuccess(final Object data) {
                isProcessing = false;
                showProgress(false);

                String msg = getResources().getString(R.string.msg_password_reset_email_sent);
                MDialog.alert(FindPwActivity.this, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }

            @Override
            public void onFail(String msg, int code) {
                isProcessing = false;
                showProgress(false);

                // Codes 1 and 2 are replaced by local strings for an empty and an unknown email.
                // Any other code shows the server's message unchanged.
                if (code == 1) {
                    msg = getString(R.string.error_empty_email);
                } else if (code == 2) {
                    msg = getString(R.string.error_not_exists_email);
                }

                MDialog.alert(FindPwActivity.this, msg);
            }

            @Override
            public void onError(VolleyError error) {
                // A network error only resets the flag and the dialog; no message is shown.
                isProcessing = false;
                showProgress(false);
            }
        });
    }

    /**
     * Shows or hides the progress dialog.
     */
    private void showProgress(final boolean show) {

        // The dialog is created on first use and then reused. Because it is cancelable, the user
        // can dismiss it with back, but isProcessing stays set until a callback arrives.
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(this);

        if (show) {
            mProgressDialog.setTitle(getString(R.string.msg_wait));
            mProgressDialog.setMessage(getString(R.string.msg_logging_in));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }


    }
}
