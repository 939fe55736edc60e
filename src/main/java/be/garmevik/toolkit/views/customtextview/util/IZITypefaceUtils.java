package be.garmevik.toolkit.views.customtextview.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import be.garmevik.xtra.android.integration.toolkit.R;

/**
 * Applies the typeface that a layout names for an IZI text view with app:iziFont, a font file in
 * the assets; without it the view keeps the theme's typeface.
 */
public class IZITypefaceUtils {

    public static void initView(TextView view, Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.IZITypeface);
        String font = values.getString(R.styleable.IZITypeface_iziFont);
        values.recycle();
        if (font != null) {
            view.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
        }
    }
}
