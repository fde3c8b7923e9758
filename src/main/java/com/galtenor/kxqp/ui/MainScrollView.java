/*
 * A plain ScrollView subclass with the two standard constructors, so it can be created in code or
 * inflated from a layout.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 主界面的滚动容器，承载主网格与分身网格；移动动画以它为坐标参照。
 */
public class MainScrollView extends ScrollView {

    public MainScrollView(Context context) {
        super(context);
    }

    public MainScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
