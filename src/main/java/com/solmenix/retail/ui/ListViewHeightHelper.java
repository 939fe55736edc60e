/*
 * Sets a ListView's layout height to the summed measured heights of all its adapter rows plus the
 * dividers between them, so every row is laid out without scrolling inside the list.
 */
package com.solmenix.retail.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Resizes a ListView so that its height fits all of its items.
 */
class ListViewHeightHelper {
    static void fitToContent(ListView list) {

        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        // Rows may take up to the list's current width, which is 0 before the list's first layout
        // pass.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, list);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // Dividers sit only between rows: three rows of 40 px with a 2 px divider give 120 + 2 × 2
        // = 124.
        if (adapter.getCount() == 0)
            params.height = 0;
        else
            params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
        list.requestLayout();
    }
}
