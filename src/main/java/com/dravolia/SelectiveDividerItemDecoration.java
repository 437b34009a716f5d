/*
 * A RecyclerView decoration that draws the theme's list divider at the leading edge of chosen
 * items, in vertical or horizontal lists. A ViewHolder that implements DividerHolder decides for
 * its own item; any other item falls back to drawByDefault. getItemOffsets reserves room for the
 * divider and for extra padding on the first item after the header and on the last item. onDraw
 * paints the divider at each chosen child's leading edge.
 */
package com.dravolia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Adds the capability to control dividers for specific items.
     */
    public interface DividerHolder {
        boolean isDividerEnabled();
    }

    private Drawable divider;

    private int orientation;
    
    private boolean hasHeader;

    /**
     * Never assigned here, so it keeps Java's default of false, and items without DividerHolder
     * get no divider.
     */
    private boolean drawByDefault;
    
    private int dividerInset;
    
    private int padding;

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return holder instanceof DividerHolder ?
                ((DividerHolder) holder).isDividerEnabled() :
                drawByDefault;
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads android.R.attr.listDivider from the context's theme; index 0 matches the single
        // attribute requested.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL &&
                orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation; 
        // Always true, so adapter position 0 is treated as a header.
        this.hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(
    	        R.dimen.material_padding);
        this.dividerInset = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
    	 
    	int leftPadding = 0;
    	int rightPadding = 0;
    	// Example: with the header at position 0, position 1 gets dividerInset as its leading
    	// offset and the last position gets it as its trailing offset. If those are the same item,
    	// only the leading branch applies.
    	int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int headerCount = hasHeader ? 1 : 0;
        
        if( position == headerCount ) {
        	leftPadding = dividerInset;
        } else if( position == parent.getAdapter().getItemCount() - 1) {
        	rightPadding = dividerInset;
        }
    	
        // Position 0 never gets a divider. When an item has one, padding is added on top; for a
        // vertical list with padding 16 and a divider 1 px high, position 1 ends with a top offset
        // of 1 + 16 + 16 = 33.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            leftPadding += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + leftPadding,
                		0, rightPadding);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + leftPadding, 0,
                		rightPadding, 0);
            }
        } 
        
        else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leftPadding, 0, rightPadding);
            } else {
                outRect.set(leftPadding, 0, rightPadding, 0);
            }
        }
    }
		

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left, right, top, bottom, size, childCount;
        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            childCount = parent.getChildCount();
            size = divider.getIntrinsicHeight();
            // The loop starts at child index 1, so the first attached child never gets a divider.
            // That index counts visible children, not adapter positions.
            for (int i = 1; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) 
                    		child.getLayoutParams();
                    // Starts at the child's top edge minus its margin, plus its rounded
                    // translation, so the divider follows item animations.
                    top = child.getTop() - params.topMargin +
                            (int) (child.getTranslationY() + .5f);
                    bottom = top + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            childCount = parent.getChildCount();
            size = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    		child.getLayoutParams();
                    left = child.getLeft() - params.leftMargin +
                            (int) (child.getTranslationX() + .5f);
                    right = left + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
