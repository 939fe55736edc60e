/*
 * Text view styled as a map callout, with black text on a rounded-corner background and padding of
 * five density-independent pixels on every side.
 */
package com.solmenix.mapping.legacy;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.widget.AppCompatTextView;

import com.solmenix.mapping.R;

/**
 * Class to represent a map callout
 */
public class CalloutLabel extends AppCompatTextView
{
    public CalloutLabel(Context context, String text)
    {
        super(context);

        setText(text);
        // The getColor overload that takes a theme exists only from API 23 (M), so older releases
        // fall back to the single-argument getColor and getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            setTextColor(getResources().getColor(R.color.mapColorBlack, null));
            setBackground(getResources().getDrawable(R.drawable.rounded_corner, null));
        }
        else
        {
            setTextColor(getResources().getColor(R.color.mapColorBlack));
            setBackground(getResources().getDrawable(R.drawable.rounded_corner));
        }

        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to whole pixels, rounded to nearest: density 2.0 gives (int)(10 + 0.5) =
        // 10, and density 1.5 gives (int)(7.5 + 0.5) = 8.
        int dp = (int)(5 * scale + 0.5f);
        this.setPadding(dp, dp, dp, dp);
    }
}
