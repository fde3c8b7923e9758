/*
 * Keeps one shared UninstallManager whose init fields name the context, grid list, adapter and
 * listener that the next uninstall uses. uninstall sends a 64-bit app's removal to the companion
 * package as an activity intent. Any other app has its record dropped through AppConstants and is
 * then uninstalled through the platform. In both cases the tile then leaves the list and the grid
 * is redrawn. init must come before uninstall, because both branches read mContext.
 */
package com.galtenor.kxqp.ui.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galtenor.kxqp.AppConstants;
import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.platforms.BaseGridAdapter;
import com.galtenor.kxqp.platforms.DataChangeListener;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import java.util.List;

/**
 * Uninstalls a cloned app from its virtual user: the record and the platform drop it (a 64-bit
 * app is handed to the .b64 companion, which runs it), its tile leaves the grid's list and the
 * grid is redrawn. init names the grid the next uninstall works on.
 */
public class UninstallManager {
    private static UninstallManager sInstance;

    private Context mContext;
    private BaseGridAdapter mAdapter;
    private List mList;
    private DataChangeListener mListener;

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot each build one.
     * Its fields are shared, so each caller's init replaces the previous caller's grid.
     */
    public static synchronized UninstallManager getInstance() {
        if (sInstance == null) {
            sInstance = new UninstallManager();
        }
        return sInstance;
    }

    public void init(Context context, BaseGridAdapter adapter, List apps, DataChangeListener listener) {
        mContext = context;
        mAdapter = adapter;
        mList = apps;
        mListener = listener;
    }

    /**
     * The list, adapter and listener steps each run only when init gave a non-null value.
     * CustomGridView passes null for the adapter and listener, so for it only the list removal
     * happens here.
     */
    public void uninstall(GaltenorAppInfo info) {
        String pkg = info.getAppPackageName();
        int uid = info.getUid();
        if (info.isArm64()) {
            // Type 3 is the companion's remove request, as type 2/4 are its start/install.
            String b64 = mContext.getPackageName() + ".b64";
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(b64, "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
            intent.setPackage(b64);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", 3);
            intent.putExtra("pkg", pkg);
            intent.putExtra("uid", uid);
            mContext.startActivity(intent);
        } else {
            // The stored record is removed first, then the platform uninstall for this package and
            // uid.
            AppConstants appConstants = AppConstants.getInstance();
            appConstants.init(mContext);
            appConstants.removeApp(pkg, uid, false);
            PlatSdk.getInstance().uninstallApp(mContext, pkg, 0, uid);
        }
        // The list changes at once in both branches, without waiting for the companion's removal
        // to finish.
        if (mList != null) {
            mList.remove(info);
        }
        if (mAdapter != null) {
            mAdapter.notifyData();
        }
        if (mListener != null) {
            mListener.onDataChanged();
        }
    }
}
