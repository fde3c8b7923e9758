/*
 * Hosts MainFragment in the ly_main_host layout, loads the platform once per process and keeps the
 * delete-mode flag that the back key reads. The fragment reaches the "extractInfo" preferences and
 * reports delete mode through the two provider interfaces this activity implements.
 */
package com.galtenor.kxqp.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.galtenor.kxqp.GameUtil;
import com.galtenor.kxqp.init.AppInitManager;

/**
 * 启动界面：承载MainFragment，提供"extractInfo"配置，并记录删除模式。
 * 布局中的full_layout、shadow_view、menu_top、add_but由MainFragment通过本界面查找。
 */
public class MainActivity extends FragmentActivity
        implements MainFragment.SharedPreferencesProvider, PrefsProvider {

    /** 首次启动（尚无firstStartTime记录）时不拉闪屏，直接显示主界面 */
    public static boolean firstStart;
    /** 应用网格处于删除模式时为true，此时返回键与点击空白处退出删除模式 */
    public static boolean deleteOnBack;

    private SharedPreferences extractPrefs;
    private MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // MODE_PRIVATE is 0, so the sum is just MODE_MULTI_PROCESS.
        extractPrefs = getSharedPreferences("extractInfo",
                Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
        // Recorded before super.onCreate, so firstStart is already set when any saved fragment is
        // restored; later launches find a nonzero time and see false.
        firstStart = extractPrefs.getLong("firstStartTime", 0) == 0;
        if (firstStart) {
            extractPrefs.edit().putLong("firstStartTime", System.currentTimeMillis()).commit();
        }
        super.onCreate(savedInstanceState);
        loadPlatform(getApplication());
        setContentView(getResources().getIdentifier("ly_main_host", "layout", getPackageName()));
        int containerId = getResources().getIdentifier("main_fragment_container", "id", getPackageName());
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored MainFragment into the
        // container, and adding a new one would stack a second copy.
        mainFragment = (MainFragment) manager.findFragmentById(containerId);
        if (mainFragment == null) {
            mainFragment = new MainFragment();
            manager.beginTransaction().add(containerId, mainFragment).commit();
        }
    }

    /** 本进程首次用到平台时加载它（与ShortCutActivity相同的顺序） */
    public static void loadPlatform(Application application) {
        // The GameUtil flag limits attach and init to one run per process, whichever screen calls
        // first, with attach always before init.
        if (!GameUtil.isPlatformLoaded()) {
            AppInitManager initManager = AppInitManager.getInstance();
            initManager.attach(application, application);
            initManager.init(application);
            GameUtil.setPlatformLoaded(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mainFragment != null && mainFragment.isAdded()) {
            mainFragment.playInstallAnimation();
        }
    }

    @Override
    public void onBackPressed() {
        if (deleteOnBack) {
            // In delete mode, back only broadcasts the ".action.dele" action and never leaves the
            // screen; the flag itself changes through setDeleteMode.
            sendBroadcast(new Intent(getPackageName() + ".action.dele"));
            return;
        }
        if (mainFragment != null && mainFragment.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The flag is static, so it is cleared here to keep a later MainActivity from starting in
        // delete mode.
        deleteOnBack = false;
        super.onDestroy();
    }

    @Override
    public SharedPreferences getExtractInfoPrefs() {
        return extractPrefs;
    }

    @Override
    public void setDeleteMode(boolean deleteMode) {
        deleteOnBack = deleteMode;
    }
}
