/*
 * Builds an information screen whose buttons close the fragment, open web pages through the
 * hosting MainActivity, or compose a support email. It also shows two versions: the one installed
 * on the device and the latest one reported by the server. onCreateView inflates the layout and
 * binds every button to one shared listener that tells them apart by view id. It fills in the
 * installed version from the package manager and starts an asynchronous version request whose
 * success callback writes the latest-version field.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.SettingController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.util.Version;
import com.peldenor.util.volley.ResponseCallback;

import org.json.JSONObject;

public class InfoFragment extends BaseFragment {
    private ImageButton mBtnAbBack;
    private Button mBtnNotice;
    private Button mBtnFaq;
    private Button mBtnTou;
    private Button mBtnPrivacy;
    private Button mBtnLbs;
    private Button mBtnContact;
    private TextView mTxtVersionCurrent;
    private TextView mTxtVersionLatest;

    private View mView;

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and empty.
     */
    public InfoFragment() {
        // Required empty public constructor
    }

    /**
     * No argument Bundle is set, because this screen needs nothing beyond its layout.
     */
    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        mView = inflater.inflate(R.layout.fragment_info, container, false);

        mBtnAbBack = (ImageButton) mView.findViewById(R.id.info_btn_ab_back);
        mBtnNotice = (Button) mView.findViewById(R.id.info_btn_notice);
        mBtnFaq = (Button) mView.findViewById(R.id.info_btn_faq);
        mBtnTou = (Button) mView.findViewById(R.id.info_btn_tou);
        mBtnPrivacy = (Button) mView.findViewById(R.id.info_btn_privacy);
        mBtnLbs = (Button) mView.findViewById(R.id.info_btn_lbs);
        mBtnContact = (Button) mView.findViewById(R.id.info_btn_contact);

        // All seven buttons share one listener, which switches on the clicked view's id.
        mBtnAbBack.setOnClickListener(onBtnClickListener);
        mBtnNotice.setOnClickListener(onBtnClickListener);
        mBtnFaq.setOnClickListener(onBtnClickListener);
        mBtnTou.setOnClickListener(onBtnClickListener);
        mBtnPrivacy.setOnClickListener(onBtnClickListener);
        mBtnLbs.setOnClickListener(onBtnClickListener);
        mBtnContact.setOnClickListener(onBtnClickListener);

        mTxtVersionCurrent = (TextView) mView.findViewById(R.id.info_txt_version_current);
        mTxtVersionLatest = (TextView) mView.findViewById(R.id.info_txt_version_latest);

        try {
            // Flag 0 asks only for basic package data for this app's own package. The checked
            // NameNotFoundException is caught, and a fallback label is shown instead.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            mTxtVersionCurrent.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            mTxtVersionCurrent.setText("알 수 없는 버전");
        }

        // The request completes later on its callback. Until onSuccess runs, the latest-version
        // field keeps its layout text, and onFail and onError leave it unchanged.
        SettingController.getVersion(new ResponseCallback() {

            @Override
            public void onSuccess(Object data) {
                JSONObject result = (JSONObject) data;

                // optString returns the same fallback label used for the installed version when
                // the response has no "version" key.
                String version = result.optString("version", "알 수 없는 버전");
                mTxtVersionLatest.setText(version);
            }

            @Override
            public void onFail(String msg, int code) {

            }

            @Override
            public void onError(VolleyError error) {

            }
        });

        return mView;
    }

    /**
     * Builds a prefilled support message with device, account and version details and hands it to
     * an email app chosen by the user.
     */
    private void sendEmail() {
        String[] email = {"help@support.example"};

        String title = "[문의하기] 동네몬 문의";
        String text = "기기 : " + Version.getDeviceName() + "\n";

        // If reading the current user throws for any reason, the account line is left out and the
        // rest of the body is still built.
        try {
            text += "계정 : " + Auth.getUser().getEmail() + " (" + Auth.getUser().getNickname() + ")\n";
        } catch (Exception e) {}

        text += "버전 : " + Version.getVersionName(getActivity()) + " (" + Version.getVersionCode(getActivity()) + ")\n";
        text += "\n========== 문의사항 ==========\n\n";
        text += "이곳에 문의사항을 적어주세요";

        Intent it = new Intent(Intent.ACTION_SEND);

        // EXTRA_EMAIL takes an array of recipient addresses, not a single string.
        it.putExtra(Intent.EXTRA_EMAIL, email);
        it.putExtra(Intent.EXTRA_SUBJECT, title);
        it.putExtra(Intent.EXTRA_TEXT, text);

        // The message/rfc822 type limits the chooser to apps that handle email.
        it.setType("message/rfc822");

        startActivity(Intent.createChooser(it, "이메일 보내기"));
    }

    /**
     * Initialised as a field, so the listener already exists when onCreateView assigns it to the
     * buttons.
     */
    private View.OnClickListener onBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
                case R.id.info_btn_ab_back:
                    finish();
                    break;

                // These five web cases require the hosting activity to be a MainActivity, which
                // provides openWebviewActivity. Each case opens a different page path on the same
                // server.
                case R.id.info_btn_notice:
                    ((MainActivity) getActivity()).openWebviewActivity("http://203.0.113.1:31000/webview/notice");
                    break;

                case R.id.info_btn_faq:
                    ((MainActivity) getActivity()).openWebviewActivity("http://203.0.113.1:31000/webview/faq");
                    break;

                case R.id.info_btn_tou:
                    ((MainActivity) getActivity()).openWebviewActivity("http://203.0.113.1:31000/webview/tou");
                    break;

                case R.id.info_btn_privacy:
                    ((MainActivity) getActivity()).openWebviewActivity("http://203.0.113.1:31000/webview/privacy");
                    break;

                case R.id.info_btn_lbs:
                    ((MainActivity) getActivity()).openWebviewActivity("http://203.0.113.1:31000/webview/lbs");
                    break;

                case R.id.info_btn_contact:
                    sendEmail();
                    break;
            }
        }
    };

    /**
     * Nothing on this screen is refreshed here; both version fields are only filled during
     * onCreateView.
     */
    @Override
    public void update() {

    }
}
