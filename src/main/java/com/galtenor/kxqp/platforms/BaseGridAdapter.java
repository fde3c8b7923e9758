package com.galtenor.kxqp.platforms;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the app grids' adapters: a ListAdapter over the tiles of one user, with the data set,
 * the redraw and the uninstall of a tile left to the grid.
 */
public abstract class BaseGridAdapter extends BaseAdapter {

    /** Replaces the data set with the given list of GaltenorAppInfo. */
    public abstract void addList(List list);

    /** Redraws the grid and reports when it has become empty. */
    public abstract void notifyData();

    /** Uninstalls the app of one tile and takes the tile away. */
    public abstract void uninstallApp(GaltenorAppInfo info);
}
