// Stand-in for Google Play services base (play-services-base): the sign-in button is a plain themed Button with a word on it.
package com.google.android.gms.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
    public static final int SIZE_WIDE = 1;
    public static final int COLOR_DARK = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in");
    }

    /** Wide says more; dark is blue with white words (darker while pressed, grey when disabled). */
    public void setStyle(int buttonSize, int colorScheme) {
        setText(buttonSize == SIZE_WIDE ? "Sign in with Google" : "Sign in");
        if (colorScheme == COLOR_DARK) {
            setBackgroundTintList(new ColorStateList(
                    new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}},
                    new int[]{0xFF9E9E9E, 0xFF2A56C6, 0xFF4285F4}));
            setTextColor(Color.WHITE);
        }
    }
}
