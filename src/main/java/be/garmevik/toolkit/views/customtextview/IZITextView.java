/*
 * A TextView that styles itself through IZITypefaceUtils.initView from its XML attributes when
 * created, except in the layout editor preview.
 */
package be.garmevik.toolkit.views.customtextview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import be.garmevik.toolkit.views.customtextview.util.IZITypefaceUtils;

public class IZITextView extends AppCompatTextView {


    public IZITextView(Context context) {
        // Passing null attributes routes through the two-argument constructor, so initView still
        // runs.
        this(context, null);
    }

    public IZITextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            IZITypefaceUtils.initView(this, context, attrs);
        }
    }

    public IZITextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            IZITypefaceUtils.initView(this, context, attrs);
        }
    }
}
