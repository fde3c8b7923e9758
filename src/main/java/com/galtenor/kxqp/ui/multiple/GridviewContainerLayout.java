/*
 * Stacks one page per clone user vertically, each a title plus a CustomGridView tagged with the
 * uid. gridViews is kept in the same order as the child pages, so an index names the same page in
 * both. refreshPages rebuilds pages from the platform's max uid and each uid's app list.
 * addGridCount appends empty pages for fresh uids, and updateGridList drops a page whose list
 * becomes empty. The constructor builds the pages at once.
 */
package com.galtenor.kxqp.ui.multiple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;

import java.util.ArrayList;
import java.util.List;

/**
 * 分身用户网格的容器：每个有应用的分身用户（uid 1..最大uid）一页，页头加一个CustomGridView。
 */
public class GridviewContainerLayout extends LinearLayout {

    /**
     * Parallel to the child views: every add or remove touches both, so removeViewAt(index) and
     * gridViews.remove(index) stay aligned.
     */
    private final List<CustomGridView> gridViews = new ArrayList<CustomGridView>();

    public GridviewContainerLayout(Context context) {
        this(context, null);
    }

    public GridviewContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshPages(true);
    }

    public int getGridViewListSize() {
        return gridViews.size();
    }

    public CustomGridView getGridView(int index) {
        return (index >= 0 && index < gridViews.size()) ? gridViews.get(index) : null;
    }

    /** 已在多少个分身网格中存在该应用 */
    public int countInstalled(GaltenorAppInfo info) {
        // Counts grids, not copies. The break stops at the first match in a grid, so a package
        // listed twice in one grid adds only 1. Package names are compared ignoring case.
        int count = 0;
        for (CustomGridView gridView : gridViews) {
            for (GaltenorAppInfo app : gridView.getList()) {
                if (app.getAppPackageName().equalsIgnoreCase(info.getAppPackageName())) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** 追加count个空网格，依次使用下一个空闲uid */
    public void addGridCount(int count) {
        for (int i = 0; i < count; i++) {
            addPage(getNextUid(), null);
        }
    }

    /**
     * Takes the larger of the platform's max uid and every page's uid, so empty pages added
     * earlier are not reused. For example, platform max 3 with pages 1, 3 and 4 gives 5.
     */
    public int getNextUid() {
        int max = PlatSdk.getMaxUid(getContext());
        for (CustomGridView gridView : gridViews) {
            max = Math.max(max, gridView.getUid());
        }
        return max + 1;
    }

    /**
     * reload为true时按平台记录重建各页；为false时只重绘（如退出编辑模式）。
     */
    public void refreshPages(boolean reload) {
        // A copy is passed because setList clears its own list before adding, so passing getList()
        // itself would empty the grid; this path only redraws and rereads nothing.
        if (!reload) {
            for (CustomGridView gridView : gridViews) {
                gridView.setList(new ArrayList<GaltenorAppInfo>(gridView.getList()));
            }
            return;
        }
        removeAllViews();
        gridViews.clear();
        int maxUid = PlatSdk.getMaxUid(getContext());
        // Uids start at 1, so uid 0 never gets a page, and users with no apps are skipped, leaving
        // gaps: page indexes are not uids.
        for (int uid = 1; uid <= maxUid; uid++) {
            ArrayList<GaltenorAppInfo> list = InitialData.getInstance(getContext())
                    .getAppsByTypeAndUid(-1, uid);
            if (list != null && list.size() > 0) {
                addPage(uid, list);
            }
        }
    }

    /**
     * 替换第index个网格的列表；列表为空时移除该页并返回true（其后的下标前移）。
     */
    public boolean updateGridList(ArrayList<GaltenorAppInfo> list, int index) {
        CustomGridView gridView = getGridView(index);
        if (gridView == null) {
            return false;
        }
        // On a true result the following pages shift down one index, so a caller looping by index
        // must not advance past the removed slot.
        if (list == null || list.isEmpty()) {
            removeViewAt(index);
            gridViews.remove(index);
            return true;
        }
        gridView.setList(list);
        return false;
    }

    public void refreshGridView(int index) {
        CustomGridView gridView = getGridView(index);
        if (gridView != null) {
            gridView.refreshList();
        }
    }

    private void addPage(int uid, List<GaltenorAppInfo> list) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(VERTICAL);
        TextView title = new TextView(getContext());
        // The title string is looked up by name at run time and formatted with the uid as its
        // argument.
        int titleId = getResources().getIdentifier("clone_page_title", "string",
                getContext().getPackageName());
        title.setText(getResources().getString(titleId, uid));
        page.addView(title);
        CustomGridView gridView = new CustomGridView(getContext());
        gridView.setTag(String.valueOf(uid));
        gridView.setList(list);
        page.addView(gridView);
        addView(page);
        gridViews.add(gridView);
    }
}
