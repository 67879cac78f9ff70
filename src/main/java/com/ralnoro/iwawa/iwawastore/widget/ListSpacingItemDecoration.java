package com.ralnoro.iwawa.iwawastore.widget;

/**
 * The same spacing between the columns and between the rows of a list laid out spanCount items to
 * a row.
 */
public class ListSpacingItemDecoration extends GridSpacingItemDecoration {

    public ListSpacingItemDecoration(int spanCount, int spacing) {
        super(spanCount, spacing, spacing);
    }
}
