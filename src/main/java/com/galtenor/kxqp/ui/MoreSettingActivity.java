/*
 * Shows one switch, built in code, that writes the "bg_running" flag of the multi-process
 * "gameCenter_setting" preferences on every change.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * 更多设置：后台常驻开关（gameCenter_setting/bg_running，默认开启），由常驻服务读取。
 */
public class MoreSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences settingPref = getSharedPreferences("gameCenter_setting",
                Context.MODE_MULTI_PROCESS);
        Switch bgRunning = new Switch(this);
        bgRunning.setText(getResources().getIdentifier("setting_bg_running", "string", getPackageName()));
        // A missing key reads as true, so background running stays on until the user turns the
        // switch off.
        bgRunning.setChecked(settingPref.getBoolean("bg_running", true));
        bgRunning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is committed at once, so there is no save button and leaving the
                // screen loses nothing.
                settingPref.edit().putBoolean("bg_running", isChecked).commit();
            }
        });
        setContentView(bgRunning);
    }
}
