/*
 * Spaces RecyclerView rows by offsetting item views; RecyclerView asks getItemOffsets for each
 * child during layout.
 */
package com.dravoro.translationpen.base;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 用于设置RecycleView的ItemDecoration
 */
public class VerticalItemDecoration extends RecyclerView.ItemDecoration {

    // 除第一个Item外每个Item的top间距
    private final int space;

    /**
     * space is in pixels, as outRect offsets are.
     */
    public VerticalItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // A view with no adapter position (-1, e.g. while being removed) is not 0, so it also gets
        // the gap.
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = space;
        }
    }
}
