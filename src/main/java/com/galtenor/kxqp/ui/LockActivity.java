/*
 * Builds one of two screens in code, chosen by the intent: with a target package, a PIN field and
 * an unlock button that starts the app on a match; without one, a setup form that lists user 0's
 * entries as checkboxes. Both read and write the multi-process "lock_app" preferences, and every
 * wrong input goes through wrongPin, which clears the first PIN field.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.util.LockAppChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用锁。带"packageName"启动（show_lock_app）时输入PIN，正确则在"uid"用户中启动该应用；
 * 不带目标（主界面的锁按钮）时设置PIN与加锁的应用（需先输入原PIN）。
 * 配置在"lock_app"中："lock_app_package"（以';'分隔的包名）与"lock_app_pin"。
 */
public class LockActivity extends Activity {

    private SharedPreferences lockPrefs;
    /**
     * The first field on both screens: the PIN to unlock with, or during setup the current PIN, or
     * the first PIN when none is set yet.
     */
    private EditText pinText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockPrefs = getSharedPreferences("lock_app", Context.MODE_MULTI_PROCESS);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pinText = newPinField("lock_pin_hint");
        root.addView(pinText);
        final String target = getIntent().getStringExtra("packageName");
        if (target != null) {
            Button unlock = new Button(this);
            unlock.setText(getResources().getIdentifier("lock_unlock", "string", getPackageName()));
            unlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed text must equal the stored PIN exactly; when no PIN is stored the
                    // stored value is null, so every attempt counts as wrong.
                    if (pinText.getText().toString().equals(lockPrefs.getString("lock_app_pin", null))) {
                        if (getIntent().getBooleanExtra("arm64", false)) {
                            // 64位应用经.b64插件启动，同AppShortcutGridAdapter.startGame64
                            startActivity(new Intent().setComponent(new ComponentName(getPackageName() + ".b64",
                                    "com.galtenor.kxqp.sdk.PermissionRequestActivity"))
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("type", 2)
                                    .putExtra("path", getIntent().getStringExtra("path")).putExtra("pkg", target)
                                    .putExtra("uid", getIntent().getIntExtra("uid", 0)));
                        } else {
                            // Other apps start through PlatSdk in user "uid", which defaults to 0
                            // when the extra is missing.
                            PlatSdk.getInstance().startGame(LockActivity.this,
                                    getIntent().getStringExtra("path"), target,
                                    getIntent().getIntExtra("uid", 0));
                        }
                        // The screen closes only after a correct PIN; after a wrong one it stays
                        // open for another try.
                        finish();
                    } else {
                        wrongPin();
                    }
                }
            });
            root.addView(unlock);
        } else {
            buildSetup(root);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);
        setContentView(scrollView);
    }

    private void buildSetup(LinearLayout root) {
        // Whether a PIN exists decides the form: without one, the first field sets it and no
        // second field is added; with one, the first field must match it and the second field
        // holds the replacement.
        final String oldPin = lockPrefs.getString("lock_app_pin", null);
        final EditText newPin = oldPin == null ? null : newPinField("lock_new_pin_hint");
        if (newPin != null) {
            root.addView(newPin);
        }
        final List<CheckBox> boxes = new ArrayList<CheckBox>();
        // Type -1 lists every type, taken from user 0 alone; each box carries its package name as
        // a tag for the save step.
        ArrayList<GaltenorAppInfo> apps = InitialData.getInstance(this).getAppsByTypeAndUid(-1, 0);
        for (int i = 0; apps != null && i < apps.size(); i++) {
            CheckBox box = new CheckBox(this);
            box.setText(apps.get(i).getAppName());
            box.setTag(apps.get(i).getAppPackageName());
            // Boxes start checked for apps that LockAppChecker already reports as locked.
            box.setChecked(LockAppChecker.getInstance().isLocked(this, apps.get(i)));
            boxes.add(box);
            root.addView(box);
        }
        Button save = new Button(this);
        save.setText(getResources().getIdentifier("lock_save", "string", getPackageName()));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinText.getText().toString();
                if (oldPin != null) {
                    // 已有PIN：第一栏为原PIN，第二栏为新PIN（留空则不改）
                    if (!pin.equals(oldPin)) {
                        wrongPin();
                        return;
                    }
                    // newPin is never null here, because it is created whenever oldPin is not
                    // null.
                    pin = TextUtils.isEmpty(newPin.getText()) ? oldPin : newPin.getText().toString();
                }
                // A PIN shorter than four digits, such as "123", is refused and nothing is saved.
                if (pin.length() < 4) {
                    wrongPin();
                    return;
                }
                StringBuilder packages = new StringBuilder();
                for (CheckBox box : boxes) {
                    if (box.isChecked()) {
                        // Checked packages are joined with ';', so two checked boxes give "a;b";
                        // with none checked, an empty string is saved.
                        packages.append(packages.length() > 0 ? ";" : "").append(box.getTag());
                    }
                }
                // PIN and package list are written together with commit, so both are stored before
                // the screen closes.
                lockPrefs.edit().putString("lock_app_pin", pin)
                        .putString("lock_app_package", packages.toString()).commit();
                finish();
            }
        });
        root.addView(save);
    }

    private EditText newPinField(String hint) {
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setHint(getResources().getIdentifier(hint, "string", getPackageName()));
        return field;
    }

    private void wrongPin() {
        // Only the first field is cleared, so the whole PIN has to be typed again.
        pinText.setText("");
        Toast.makeText(this, getResources().getIdentifier("lock_wrong_pin", "string", getPackageName()),
                Toast.LENGTH_SHORT).show();
    }
}
