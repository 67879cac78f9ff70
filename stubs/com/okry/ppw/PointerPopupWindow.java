/*
 * Stand-in for the PointerPopupWindow library (not served by Maven Central): only the members
 * this app calls. A PopupWindow of a fixed width whose content sits under a pointer image;
 * showAsPointer shows it below an anchor, centred on it as far as the screen allows, with the
 * pointer over the anchor's centre. The background set on it goes behind the content only.
 */
package com.okry.ppw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class PointerPopupWindow extends PopupWindow {

    private LinearLayout mContainer;
    private ImageView mPointer;
    private FrameLayout mContent;

    public PointerPopupWindow(Context context, int width) {
        super(context);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mPointer = new ImageView(context);
        mContent = new FrameLayout(context);
        mContainer.addView(mPointer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContainer.addView(mContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.setContentView(mContainer);
        super.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void setContentView(View contentView) {
        if (mContent == null) {
            // Called by the PopupWindow constructor, before the frame exists.
            super.setContentView(contentView);
            return;
        }
        mContent.removeAllViews();
        if (contentView != null) {
            mContent.addView(contentView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (mContent == null) {
            // Called by the PopupWindow constructor, before the frame exists.
            super.setBackgroundDrawable(background);
            return;
        }
        mContent.setBackground(background);
    }

    public void setPointerImageRes(int resId) {
        mPointer.setImageResource(resId);
    }

    /** Shows the window below the anchor with the pointer under the anchor's centre. */
    public void showAsPointer(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
        int width = getWidth();

        int anchorCenter = location[0] + anchor.getWidth() / 2;
        int left = anchorCenter - width / 2;
        if (left + width > screenWidth) {
            left = screenWidth - width;
        }
        if (left < 0) {
            left = 0;
        }

        mPointer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int pointerLeft = anchorCenter - left - mPointer.getMeasuredWidth() / 2;
        pointerLeft = Math.max(0, Math.min(pointerLeft, width - mPointer.getMeasuredWidth()));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPointer.getLayoutParams();
        lp.leftMargin = pointerLeft;
        mPointer.setLayoutParams(lp);

        showAsDropDown(anchor, left - location[0], 0);
    }
}
