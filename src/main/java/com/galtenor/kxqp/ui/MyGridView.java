/*
 * GridView that measures tall enough to show every row inside a scroll container and, once a line
 * color is set, draws one-pixel lines between its cells after the children are drawn.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 主界面应用网格：在滚动容器内展开全部行，并在格子之间画分隔线。
 */
public class MyGridView extends GridView {

    private final Paint linePaint = new Paint();
    private boolean drawLines = false;

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lines stay off until the first call; from then on they remain on, and the view is redrawn.
     */
    public void setSpliteLineColor(int color) {
        linePaint.setColor(color);
        linePaint.setStrokeWidth(1);
        drawLines = true;
        invalidate();
    }

    /**
     * MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size it can
     * hold; AT_MOST with that size lets the grid take its full content height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 放在ScrollView中时不自带滚动，高度展开到全部行
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!drawLines) {
            return;
        }
        // A count of zero or less falls back to 1, which draws no right lines; with 3 columns,
        // cells 0 and 1 of a row get a right line and cell 2 does not.
        int columns = getNumColumns() > 0 ? getNumColumns() : 1;
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            // 每格画底边，非最后一列再画右边
            canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), linePaint);
            if ((i + 1) % columns != 0) {
                canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), linePaint);
            }
        }
    }
}
