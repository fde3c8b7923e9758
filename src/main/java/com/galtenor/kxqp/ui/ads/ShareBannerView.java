/*
 * Inflates the share page by resource name and keeps references to the page, its caption area and
 * its icon for the carousel to fill.
 */
package com.galtenor.kxqp.ui.ads;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

/**
 * The share page of the banner carousel (layout ly_share_banner): button is the page itself,
 * icon its picture, container its caption area.
 */
public class ShareBannerView {
    public View button;
    public View container;
    public ImageView icon;

    public ShareBannerView(Context context) {
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        // Inflated with no parent, so the caller adds the page to its container itself.
        button = LayoutInflater.from(context).inflate(res.getIdentifier("ly_share_banner", "layout", pkg), null);
        container = button.findViewById(res.getIdentifier("share_container", "id", pkg));
        icon = (ImageView) button.findViewById(res.getIdentifier("share_icon", "id", pkg));
    }
}
