/*
 * Plain data holder for one carousel page; all fields are public, and the factory, ad and view are
 * attached after construction.
 */
package com.galtenor.kxqp.ui.ads;

import android.util.SparseArray;
import android.view.View;

import com.galtenor.kxqp.ads.AdBaseData;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.NativeAd;

/**
 * One page of the banner carousel: a configured banner slot or the share page. Source, upload
 * flag and bid are shared with its factory through cloneBaseData.
 */
public class AdSlot extends AdBaseData {
    /** Place in the carousel; pages are ordered by it. */
    public int position;
    /** Index of the slot's "bl" keys in "adSwitcher". */
    public int index;
    /** Fallback requests made for this slot. */
    public int retryCount;
    public boolean loading;
    public boolean visible = true;
    public String pref;
    public AdsFactory factory;
    public NativeAd nativeAd;
    /** The page view. */
    public View view;
    /** 0 = title, 1 = button label. */
    public SparseArray<String> texts = new SparseArray<String>();

    public AdSlot(int position) {
        this.position = position;
        // index starts equal to position but is a separate field, so the page order and the "bl"
        // key index can differ later.
        this.index = position;
    }
}
