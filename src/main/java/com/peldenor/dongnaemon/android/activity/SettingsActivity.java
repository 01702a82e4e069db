package com.peldenor.dongnaemon.android.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.peldenor.dongnaemon.android.R;

/**
 * 알림 설정 화면. MessageService 가 읽는 기본 SharedPreferences 값을 저장한다.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
