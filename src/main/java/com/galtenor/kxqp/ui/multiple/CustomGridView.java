/*
 * Shows one clone user's apps as a four-column grid of text tiles with their icons on top, taking
 * the user's uid from the view's tag. A tap goes to onTileClick. In edit mode for this uid it
 * uninstalls through UninstallManager, which shares this grid's own list; otherwise it starts the
 * app or the lock screen. A long press sets GlobalState.editUid and broadcasts the switch action.
 * The tile adapter reads the same list that setList refills, and reads GlobalState.editUid to mark
 * tiles for removal.
 */
package com.galtenor.kxqp.ui.multiple;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.galtenor.kxqp.GlobalState;
import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.manager.UninstallManager;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.LockAppChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个分身用户（tag为其uid）的应用网格。点击启动该用户下的应用；长按进入编辑模式，
 * 编辑模式下点击从该用户中移除应用。
 */
public class CustomGridView extends GridView {

    /** 正在向该网格对应的用户安装应用 */
    public boolean installing = false;
    /**
     * Never replaced: setList copies into it and UninstallManager removes from it in place, so the
     * adapter always reads the current contents.
     */
    private final List<GaltenorAppInfo> list = new ArrayList<GaltenorAppInfo>();
    private final TileAdapter tileAdapter = new TileAdapter();

    public CustomGridView(Context context) {
        this(context, null);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(4);
        setAdapter(tileAdapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onTileClick(list.get(position));
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only one grid can be in edit mode at a time, since editUid is -1 only when none
                // is being edited. A long press is also refused while this grid installs.
                // Returning false leaves the press unhandled.
                if (installing || GlobalState.editUid != -1) {
                    return false;
                }
                GlobalState.editUid = getUid();
                // The broadcast action is prefixed with this package's name, and the uid extra
                // tells receivers which grid entered edit mode.
                Intent intent = new Intent(getContext().getPackageName() + ".action.switch.button");
                intent.putExtra("behavior", 1);
                intent.putExtra("uid", getUid());
                getContext().sendBroadcast(intent);
                return true;
            }
        });
    }

    /**
     * An untagged grid counts as uid 0, and a non-numeric tag makes parseInt throw
     * NumberFormatException. GridviewContainerLayout tags grids with String.valueOf(uid), so the
     * tag "3" gives 3.
     */
    public int getUid() {
        return getTag() == null ? 0 : Integer.parseInt(getTag().toString());
    }

    public List<GaltenorAppInfo> getList() {
        return list;
    }

    /**
     * Copies the given apps instead of keeping the caller's list, so later changes by the caller
     * do not reach the grid; null simply empties it.
     */
    public void setList(List<GaltenorAppInfo> apps) {
        list.clear();
        if (apps != null) {
            list.addAll(apps);
        }
        tileAdapter.notifyDataSetChanged();
    }

    /** 重新读取该用户的应用列表并刷新 */
    public void refreshList() {
        setList(InitialData.getInstance(getContext()).getAppsByTypeAndUid(-1, getUid()));
    }

    private void onTileClick(GaltenorAppInfo info) {
        // Taps are ignored while this grid installs, and a null entry is skipped.
        if (installing || info == null) {
            return;
        }
        Context context = getContext();
        int uid = getUid();
        // In edit mode a tap removes the app. init hands UninstallManager this grid's own list
        // with no adapter or listener, so the entry is removed in place and this adapter's notify
        // redraws the grid.
        if (GlobalState.editUid == uid) {
            UninstallManager.getInstance().init(context, null, list, null);
            UninstallManager.getInstance().uninstall(info);
            tileAdapter.notifyDataSetChanged();
            return;
        }
        // A locked app opens the lock activity with its path, icon, package and uid.
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's context is not an
        // activity.
        if (LockAppChecker.getInstance().isLocked(context, info)) {
            Intent lock = new Intent("show_lock_app");
            lock.setPackage(context.getPackageName());
            lock.putExtra("path", info.getPath());
            lock.putExtra("iconPath", info.getIconPath());
            lock.putExtra("packageName", info.getAppPackageName());
            lock.putExtra("uid", uid);
            lock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lock);
        } else {
            PlatSdk.getInstance().startGame(context, info.getPath(), info.getAppPackageName(), uid);
        }
    }

    /**
     * Integer.MAX_VALUE >> 2 is the AT_MOST bound because a MeasureSpec keeps its size in the
     * lower 30 bits; the full value would spill into the mode bits.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 放在ScrollView中时高度展开到全部行
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    /**
     * Each tile is a single TextView built in code, and convertView is reused whenever it is one,
     * so no layout resource is needed.
     */
    private class TileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            TextView tile = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            GaltenorAppInfo info = list.get(position);
            int size = DensityUtil.dpToPx(context, 40);
            // Icon order: the bitmap stored on the record first. Next comes the package's icon
            // from PackageManager. The app's default_icon drawable is used only when that lookup
            // throws, such as when the package is not installed on the device.
            Drawable icon = null;
            if (info.getAppIcon() != null) {
                icon = new BitmapDrawable(context.getResources(), info.getAppIcon());
            } else {
                try {
                    icon = context.getPackageManager().getApplicationIcon(info.getAppPackageName());
                } catch (Exception e) {
                    icon = context.getResources().getDrawable(context.getResources()
                            .getIdentifier("default_icon", "drawable", context.getPackageName()));
                }
            }
            // setCompoundDrawables draws nothing without bounds, unlike the WithIntrinsicBounds
            // variant, so every icon is made a 40dp square here.
            icon.setBounds(0, 0, size, size);
            tile.setCompoundDrawables(null, icon, null, null);
            // Edit mode is read on every bind, so after editUid changes, notifyDataSetChanged is
            // what adds or drops the leading × mark.
            boolean editing = GlobalState.editUid == getUid();
            tile.setText(editing ? "\u00d7 " + info.getAppName() : info.getAppName());
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setSingleLine(true);
            // 安装未完成的应用半透明显示
            tile.setAlpha(info.getDownloadStatus() == 1 && !info.isPreToList() ? 1f : 0.5f);
            return tile;
        }
    }
}
