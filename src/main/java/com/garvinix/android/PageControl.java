/*
 * Draws one dot per page of a ViewPager in a horizontal row and marks the dot of the current page
 * as selected. setViewPager must be called before the control is used. It stores the pager, builds
 * the dots from the pager adapter's count, and then installs a PageChangeAdapter as the pager's
 * listener. setPosition moves the selection, tracked in selectedIndex, from one dot to another.
 */
package com.garvinix.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PageControl extends LinearLayout {
    ViewPager.OnPageChangeListener pageChangeListener;

    private ViewPager viewPager;
    private ArrayList<View> dots;

    /**
     * -1 means no dot is selected; it is reset whenever the dots are rebuilt.
     */
    private int selectedIndex = -1;

    private int dotSize;
    private int dotMargin;

    public PageControl(Context context) {
        super(context);
        init(context);
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Needs viewPager with an adapter set. The index is reset before rebuilding, so setPosition
     * never deselects a view from the old list.
     */
    private void populateDots() {
        removeAllViews();

        selectedIndex = -1;
        dots = new ArrayList<>();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams(dotSize, dotSize);
            lp.leftMargin = dotMargin;
            lp.rightMargin = dotMargin;
            dot.setLayoutParams(lp);
            dot.setBackground(new PageDotDrawable(this));
            dot.setTag(i);
            addView(dot);
            dots.add(dot);
        }

        // With no pages there is no dot to select.
        if (!dots.isEmpty())
            setPosition(viewPager.getCurrentItem());
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // 8 dp dots with 5 dp on each side, so neighbouring dots sit 10 dp apart.
        dotSize = DisplayUtil.dpToPx(getContext(), 8.0f);
        dotMargin = DisplayUtil.dpToPx(getContext(), 5.0f);
    }

    final void setPosition(int position) {
        // The range check runs only when assertions are enabled; otherwise an out-of-range
        // position throws from dots.get.
        assert(position >= 0 && position < dots.size());
        // Example: with dot 1 selected, setPosition(3) clears dot 1 and selects dot 3. Calling it
        // again with 3 changes nothing.
        if (position != selectedIndex) {
            if (selectedIndex != -1)
                dots.get(selectedIndex).setSelected(false);
            selectedIndex = position;
            if (selectedIndex != -1)
                dots.get(selectedIndex).setSelected(true);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        populateDots();
        // Registered after populateDots, so the dots exist before page changes arrive; it replaces
        // any listener set directly on the pager.
        viewPager.setOnPageChangeListener(new PageChangeAdapter(this));
    }
}
