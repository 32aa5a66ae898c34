// Stand-in for the app's variant of android-viewbadger's BadgeView: a TextView showing a count on
// a small rounded badge, placed over its target by the layout it is put in. The badge is painted
// in the badge colour, or with the custom background drawable once one is set.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Arrays;

public class BadgeView extends TextView {

    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");
    private static final int CORNER_RADIUS_DP = 8;
    private static final int PADDING_H_DP = 5;

    private int badgeColor = DEFAULT_BADGE_COLOR;
    private Drawable customBackground;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            int padding = dp(PADDING_H_DP);
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        }
        setGravity(Gravity.CENTER);
        updateBackGroundColor();
    }

    public void setBadgeBackgroundColor(int color) {
        badgeColor = color;
        updateBackGroundColor();
    }

    /** Paints the badge again: the custom background if one is set, else the badge colour. */
    public void updateBackGroundColor() {
        if (customBackground != null) {
            setBackground(customBackground);
            return;
        }
        float r = dp(CORNER_RADIUS_DP);
        float[] radii = new float[8];
        Arrays.fill(radii, r);
        ShapeDrawable badge = new ShapeDrawable(new RoundRectShape(radii, null, null));
        badge.getPaint().setColor(badgeColor);
        setBackground(badge);
    }

    public void setCustomBackground(Drawable background) {
        customBackground = background;
        updateBackGroundColor();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
