package com.belnonex.cooljitsu.timers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a header (e.g. the first letter) above the first row of each section of a list. When
 * sticky, the header of the section at the top stays pinned there until the next header pushes
 * it up.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Tells where sections start and what their headers read, by adapter position.
     */
    public interface SectionCallback {
        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }

    private final boolean sticky;
    private final SectionCallback sectionCallback;
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int headerHeight;

    /**
     * @param headerOffset height of a header in dp
     */
    public RecyclerSectionItemDecoration(int headerOffset, boolean sticky, SectionCallback sectionCallback) {
        this.headerHeight = headerOffset;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
        backgroundPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = getHeaderHeight(parent);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int height = getHeaderHeight(parent);
        textPaint.setTextSize(height * 0.7f);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
                drawHeader(c, parent, child.getTop() - height, sectionCallback.getSectionHeader(position));
            }
        }

        if (sticky && parent.getChildCount() > 0) {
            int position = parent.getChildAdapterPosition(parent.getChildAt(0));
            if (position != RecyclerView.NO_POSITION) {
                int top = 0;
                // The next section's header pushes the pinned one up as it arrives.
                if (parent.getChildCount() > 1) {
                    View next = parent.getChildAt(1);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION && sectionCallback.isSection(nextPosition)) {
                        top = Math.min(0, next.getTop() - 2 * height);
                    }
                }
                drawHeader(c, parent, top, sectionCallback.getSectionHeader(position));
            }
        }
    }

    private void drawHeader(Canvas c, RecyclerView parent, int top, CharSequence header) {
        int height = getHeaderHeight(parent);
        c.drawRect(0, top, parent.getWidth(), top + height, backgroundPaint);
        c.drawText(header, 0, header.length(), parent.getPaddingLeft() + height / 2f,
                top + height * 0.8f, textPaint);
    }

    private int getHeaderHeight(RecyclerView parent) {
        return (int) (headerHeight * parent.getResources().getDisplayMetrics().density);
    }
}
