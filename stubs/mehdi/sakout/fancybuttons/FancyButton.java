/*
 * Stand-in for the FancyButtons library (not served by Maven Central): only the members this
 * app calls. A Button that keeps the theme's look until a colour is set; from then on its
 * background is a fill colour (the focus colour while pressed or focused) inside a 1dp border.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class FancyButton extends Button {

    private int mBackgroundColor = Color.TRANSPARENT;
    private int mFocusBackgroundColor = Color.TRANSPARENT;
    private int mBorderColor = Color.TRANSPARENT;
    private boolean mFocusColorSet;

    public FancyButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        applyColors();
    }

    public void setFocusBackgroundColor(int color) {
        mFocusBackgroundColor = color;
        mFocusColorSet = true;
        applyColors();
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        applyColors();
    }

    private void applyColors() {
        int focus = mFocusColorSet ? mFocusBackgroundColor : mBackgroundColor;
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, shape(focus));
        states.addState(new int[] {android.R.attr.state_focused}, shape(focus));
        states.addState(new int[0], shape(mBackgroundColor));
        // Keeps the padding the button already has.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        setBackground(states);
        setPadding(left, top, right, bottom);
    }

    private GradientDrawable shape(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fill);
        int border = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
        drawable.setStroke(border, mBorderColor);
        return drawable;
    }
}
