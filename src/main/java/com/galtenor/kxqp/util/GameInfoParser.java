/*
 * Builds a GaltenorAppInfo from a GameExtra. Each field comes from the payload first and falls
 * back to the installed package's label, icon and apk path when the payload leaves it out.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galtenor.kxqp.AppConstants;
import com.galtenor.kxqp.GameExtra;
import com.galtenor.kxqp.GameUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import java.io.File;

/**
 * Turns the "game" payload of the install broadcast into a grid entry.
 */
public class GameInfoParser {

    /** Null when there is no payload or it names no package. */
    public static GaltenorAppInfo parse(Context context, GameExtra extra) {
        if (extra == null || extra.packageName == null || extra.packageName.length() == 0) {
            return null;
        }
        String pkg = extra.packageName;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            // A package not installed on the device leaves ai null, so every fallback below is
            // skipped.
            ai = pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String name = extra.name;
        if ((name == null || name.length() == 0) && ai != null) {
            name = pm.getApplicationLabel(ai).toString();
        }
        Bitmap icon = null;
        // The payload's icon file is used when it exists and decodes; otherwise the installed
        // app's icon is used.
        if (extra.iconPath != null && new File(extra.iconPath).exists()) {
            icon = BitmapFactory.decodeFile(extra.iconPath);
        }
        if (icon == null && ai != null) {
            icon = GameUtil.drawableToBitmap(pm.getApplicationIcon(ai));
        }
        String path = extra.apkPath;
        if ((path == null || path.length() == 0) && ai != null) {
            path = ai.sourceDir;
        }
        // A missing type and id default to the clone type and to the id AppConstants derives from
        // the package.
        String gameType = extra.gameType != null ? extra.gameType : AppConstants.GAME_TYPE_CLONE;
        String gameId = extra.gameId != null ? extra.gameId : AppConstants.gameIdOf(pkg);
        // With neither a payload name nor a label, the package name serves as the name; a null
        // icon path becomes an empty string.
        GaltenorAppInfo info = new GaltenorAppInfo(context, pkg, name != null ? name : pkg, icon,
                extra.iconPath != null ? extra.iconPath : "", path, String.valueOf(extra.flag), gameType, gameId, 0L);
        info.setUid(extra.uid);
        // The status depends only on whether an apk file exists at the chosen path.
        info.setAppStatus(path != null && new File(path).exists() ? AppConstants.STATUS_INSTALLED : AppConstants.STATUS_NONE);
        return info;
    }
}
