/*
 * Stand-in for the SuperSLiM library (not served by Maven Central): only the members this app
 * calls. GridSLM.ID marks items of a grid section; LayoutManager lays them out in rows of
 * the column count set on their GridSLM.LayoutParams.
 */
package com.tonicartos.superslim;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class GridSLM {

    public static final int ID = 2;

    private GridSLM() {
    }

    /** Row params of a grid section item: adds the section's column count. */
    public static class LayoutParams extends LayoutManager.LayoutParams {
        private int mNumColumns = 1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                mNumColumns = ((LayoutParams) source).mNumColumns;
            }
        }

        /** The given params if they already are grid params, otherwise a grid copy of them. */
        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source == null) {
                return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (source instanceof LayoutParams) {
                return (LayoutParams) source;
            }
            return new LayoutParams(source);
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        int getNumColumns() {
            return mNumColumns;
        }
    }
}
