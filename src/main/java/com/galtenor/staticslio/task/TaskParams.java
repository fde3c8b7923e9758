/*
 * Builds the form-encoded query that control requests start with, from the host package name and
 * the static fields StatisticsManager holds; the caller appends its own keys to the returned
 * builder.
 */
package com.galtenor.staticslio.task;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.util.HttpUtil;

/**
 * The query parameters every control request carries.
 */
class TaskParams {
    static StringBuilder common(Context context) {
        StringBuilder sb = new StringBuilder();
        // pkg comes first, so it carries no leading '&'; a null field is left out by HttpUtil.form
        // rather than sent empty.
        HttpUtil.form(sb, "pkg", context.getPackageName());
        HttpUtil.form(sb, "channel", StatisticsManager.sChannel);
        HttpUtil.form(sb, "version_code", StatisticsManager.sVersionCode);
        HttpUtil.form(sb, "os", StatisticsManager.sOSVersionCode);
        HttpUtil.form(sb, "android_id", StatisticsManager.sAndroidId);
        HttpUtil.form(sb, "new_ctrl", StatisticsManager.isNewCtrol);
        return sb;
    }
}
