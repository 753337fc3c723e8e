/*
 * Stand-in for Google's mobile ads SDK, which is not served here: a plain banner placeholder
 * that the layout can hold. It loads no ad and shows a fixed word in place of one.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad banner");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFCFD8DC);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }
}
