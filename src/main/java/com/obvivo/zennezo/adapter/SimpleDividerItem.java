/*
 * Paints separators over a RecyclerView after its children are drawn. Each separator is a light
 * grey band one density pixel high, running across the width inside the padding.
 */
package com.obvivo.zennezo.adapter;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin grey line under every drawer row but the last.
 */
public class SimpleDividerItem extends RecyclerView.ItemDecoration {
    private Paint mPaint;
    private float mHeight;

    public SimpleDividerItem(Resources resources) {
        // one density-independent pixel thick
        mHeight = resources.getDisplayMetrics().density;
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#dddddd"));
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // The loop stops at childCount - 1, so the last laid-out child gets no line, and with zero
        // or one child nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            float top = child.getBottom() + params.bottomMargin;
            // The band ends at the outer edge of the child's bottom margin; at a density of 2.0 it
            // is 2 pixels high.
            c.drawRect(left, top - mHeight, right, top, mPaint);
        }
    }
}
